package activityresult.registry

fun interface ResultCallback {
    fun onResult(result: Any?)
}

/** What a registered key delivers to; a null callback keeps results until one is set. */
class CallbackEntry(val callback: ResultCallback?)
