package activityresult.host

import android.app.Instrumentation.ActivityResult
import android.content.Intent
import activityresult.registry.CallbackEntry

/** Routes activity results by request code to the callbacks registered under their keys. */
class ComponentResultRegistry {
    val requestCodeToKey = HashMap<Int, String>()
    val keyToEntry = HashMap<String, CallbackEntry>()
    val pendingExtras = HashMap<String, ActivityResult>()
    val parsedResults = HashMap<String, Any?>()
    val launchedKeys = HashSet<String>()

    /** Delivers a raw result once to a launched key's callback, else keeps it as pending. */
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val key = requestCodeToKey[requestCode] ?: return
        val callback = keyToEntry[key]?.callback
        if (callback != null && launchedKeys.remove(key)) {
            callback.onResult(ActivityResult(resultCode, data))
        } else {
            parsedResults.remove(key)
            pendingExtras[key] = ActivityResult(resultCode, data)
        }
    }
}
