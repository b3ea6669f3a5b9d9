package media.source

/** Identifies a media period by the uid that the player's timeline gives it. */
class RequestParams(val periodUid: Any)
