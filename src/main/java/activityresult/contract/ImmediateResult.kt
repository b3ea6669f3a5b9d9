package activityresult.contract

/** A result that a contract gives at once, with no activity launched. */
class ImmediateResult(val value: Any?)
