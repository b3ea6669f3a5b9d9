/*
 * Packs a branch selector, an integer argument and two untyped operands into a Runnable that
 * delivers progress updates, error replies, listener events and activity results on whichever
 * thread runs it. Unlike FlutterChatTask, target chooses the branch and state carries the integer,
 * such as a progress value, an error code, a flag or a request code. run casts value and extra to
 * the types that branch expects. Branches 0 to 7 talk to Flutter through a MethodChannel or a
 * stored Result, 8 fans an event out to listeners, 9 and 10 feed a ComponentResultRegistry, and
 * the rest store a value by index.
 */
package app.chat.bridge

import activityresult.contract.ImmediateResult
import activityresult.host.ComponentResultRegistry
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import app.store.IndexedValueHolder
import com.hyphenate.chat.EMMessage
import com.hyphenate.util.EMLog
import media.util.ListenerEvent
import media.util.Registration
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Runnable that performs one of several queued tasks, selected by [target];
 * [state] carries the integer argument of the task.
 */
class FlutterEventTask(
    val state: Int,
    val target: Int,
    val value: Any?,
    val extra: Any?
) : Runnable {
    override fun run() {
        when (target) {
            0 -> {
                val holder = value as MessageHolder
                val imported = extra as String?
                val arguments = HashMap<String, Any?>()
                // Branches 0 and 1 send the caller's local id, while 2 to 5 take localId from the
                // message's msgId instead.
                arguments["progress"] = state
                arguments["localId"] = imported
                holder.host.channel.invokeMethod("onMessageProgressUpdate", arguments)
            }
            1 -> {
                val holder = value as ChatMessageHolder
                val imported = extra as String?
                val arguments = HashMap<String, Any?>()
                arguments["progress"] = state
                arguments["localId"] = imported
                holder.host.channel.invokeMethod("onMessageProgressUpdate", arguments)
            }
            2 -> {
                val holder = value as FileMessageHolder
                val message = extra as EMMessage
                val arguments = HashMap<String, Any?>()
                arguments["progress"] = state
                arguments["localId"] = message.msgId
                holder.plugin.channel.invokeMethod("onMessageProgressUpdate", arguments)
            }
            3 -> {
                val holder = value as ImageMessageHolder
                val message = extra as EMMessage
                val arguments = HashMap<String, Any?>()
                arguments["progress"] = state
                arguments["localId"] = message.msgId
                holder.plugin.channel.invokeMethod("onMessageProgressUpdate", arguments)
            }
            4 -> {
                val holder = value as VideoMessageHolder
                val message = extra as EMMessage
                val arguments = HashMap<String, Any?>()
                arguments["progress"] = state
                arguments["localId"] = message.msgId
                holder.plugin.channel.invokeMethod("onMessageProgressUpdate", arguments)
            }
            5 -> {
                val holder = value as VoiceMessageHolder
                val message = extra as EMMessage
                val arguments = HashMap<String, Any?>()
                arguments["progress"] = state
                arguments["localId"] = message.msgId
                holder.plugin.channel.invokeMethod("onMessageProgressUpdate", arguments)
            }
            6 -> {
                val result = value as SimpleResultHolder
                val message = extra as String?
                val payload = HashMap<String, Any?>()
                val error = HashMap<String, Any?>()
                // The error is delivered as a successful reply whose map holds code and
                // description, so the Dart side must inspect the payload rather than catch an
                // exception.
                error["code"] = state
                error["description"] = message
                payload["error"] = error
                EMLog.e("callback", "onError")
                result.result.success(payload)
            }
            7 -> {
                val result = value as ErrorResultHolder
                val message = extra as String?
                val payload = HashMap<String, Any?>()
                val error = HashMap<String, Any?>()
                error["code"] = state
                error["description"] = message
                payload["error"] = error
                // Unlike branch 6, the log line carries the message text itself.
                EMLog.e("callback", message)
                result.result.success(payload)
            }
            8 -> {
                val registrations = value as CopyOnWriteArraySet<Registration>
                val outerConsumer = extra as ListenerEvent?
                for (registration in registrations) {
                    // Iteration covers a snapshot of the set, so additions or removals during the
                    // loop don't affect it, while the released flag is read live.
                    if (!registration.released) {
                        val flag = state
                        // -1 means no flag is recorded for this event
                        if (flag != -1) {
                            registration.flags.add(flag)
                        }
                        registration.invoked = true
                        // outerConsumer must be non-null whenever a live registration exists, and
                        // it is called once per live registration with that registration's
                        // listener.
                        outerConsumer!!.invoke(registration.listener)
                    }
                }
            }
            9 -> {
                val holder = value as ComponentResultRegistry
                val resultValue = (extra as ImmediateResult).value
                // state is the request code; an unknown code maps to no key, and the result is
                // dropped.
                val key = holder.requestCodeToKey[state]
                when {
                    key != null -> {
                        val pendingCallback = holder.keyToEntry[key]?.callback
                        // With no callback, the result is kept in parsedResults and pending extras
                        // are dropped; with one, removing the key from launchedKeys allows at most
                        // one delivery.
                        if (pendingCallback == null) {
                            holder.pendingExtras.remove(key)
                            holder.parsedResults.put(key, resultValue)
                        } else {
                            val stored = holder.launchedKeys.remove(key)
                            when {
                                stored -> pendingCallback.onResult(resultValue)
                                else -> Unit
                            }
                        }
                    }
                }
            }
            10 -> {
                val holder = value as ComponentResultRegistry
                val capture = extra as IntentSender.SendIntentException?
                val intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", capture)
                // The send failure becomes a result Intent carrying the exception, dispatched
                // under the request code with result code 0, Android's RESULT_CANCELED.
                holder.dispatchResult(state, Activity.RESULT_CANCELED, intent)
            }
            else -> {
                val holder = value as IndexedValueHolder
                // The integer argument serves as the index, and extra is stored as given, even
                // when null.
                holder.store.put(state, extra)
            }
        }
    }
}
