/*
 * Checks the tasks that finish fragment transitions and deliver activity results, under
 * Robolectric with a real Activity to host views. Each test has a ComponentResultRegistry that
 * maps request code 1 to the key pick. Result tasks run against that registry, and the test then
 * reads its callbacks, pending extras and parsed results.
 */
package app.chat.bridge

import activityresult.contract.ImmediateResult
import activityresult.host.ComponentResultRegistry
import activityresult.registry.CallbackEntry
import android.app.Activity
import android.app.Instrumentation.ActivityResult
import android.app.SharedElementCallback
import android.content.IntentSender
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.EffectInfo
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentHolder
import androidx.fragment.app.Operation
import androidx.fragment.app.PendingEffect
import androidx.fragment.app.TransitionDispatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentResultJobsTest {
    /**
     * Built only when a test first uses it, so tests without views never create an activity.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    /**
     * Request code 1 maps to pick; any other code, such as 2, finds no key and is dropped.
     */
    private val registry = ComponentResultRegistry().apply { requestCodeToKey[1] = "pick" }
    private val got = ArrayList<Any?>()

    @Test fun endingTheTransitionCompletesThePendingEffect() {
        val parent = FrameLayout(activity)
        val view = View(activity)
        parent.addView(view)
        // startViewTransition keeps the removed view as a disappearing child, so its parent stays
        // set until the transition ends.
        parent.startViewTransition(view)
        parent.removeView(view)
        val operation = Operation()
        // Making the effect registers it on the operation, so the operation stays incomplete until
        // the effect is completed.
        val effect = PendingEffect(EffectInfo(operation))
        assertFalse(operation.complete)
        // 13 with the parent, the view and the effect ends the view's transition, which detaches
        // it, and completes the effect; that was the operation's last one.
        FlutterChatTask(parent, view, effect, 13).run()
        assertNull(view.parent)
        assertTrue(operation.complete)
    }

    @Test fun popTellsTheExitingFragmentsCallbackThatSharedElementsEnded() {
        val avatar = View(activity)
        val ended = ArrayList<Any>()
        // Builds a holder whose fragment's enter callback records its side's name, followed by the
        // names and views it receives.
        fun side(name: String) = FragmentHolder(Fragment(object : SharedElementCallback() {
            override fun onSharedElementEnd(names: List<String>, elements: List<View>, snapshots: List<View>?) {
                ended.addAll(listOf(name, names, elements))
            }
        }))
        // In a pop, the exiting side's callback hears onSharedElementEnd; otherwise the entering
        // side's does. Either way it gets the dispatch's names and views in matching order.
        FlutterChatTask(side("entering"), side("exiting"), TransitionDispatch(true, mapOf("avatar" to avatar)), 14).run()
        FlutterChatTask(side("entering"), side("exiting"), TransitionDispatch(false, mapOf("avatar" to avatar)), 14).run()
        assertEquals(listOf("exiting", listOf("avatar"), listOf(avatar), "entering", listOf("avatar"), listOf(avatar)), ended)
    }

    @Test fun boundsOnScreenFillTheRect() {
        // Padding of 10 left and 20 top places the 100 by 50 child at (10, 20) inside the parent.
        val parent = FrameLayout(activity).apply { setPadding(10, 20, 0, 0) }
        val view = View(activity)
        parent.addView(view, FrameLayout.LayoutParams(100, 50))
        activity.setContentView(parent)
        // Measuring and laying out by hand at 400 by 400 gives the child real bounds without
        // waiting for a frame.
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 400, 400)
        val origin = IntArray(2).also { parent.getLocationOnScreen(it) }
        val rect = Rect()
        FlutterChatTask(null, view, rect, 15).run()
        // Expected: the parent's screen origin plus (10, 20), then 100 wider and 50 taller, so the
        // right edge is origin+110 and the bottom origin+70.
        assertEquals(Rect(origin[0] + 10, origin[1] + 20, origin[0] + 110, origin[1] + 70), rect)
    }

    @Test fun immediateResultReachesTheLaunchedCallbackOnce() {
        registry.keyToEntry["pick"] = CallbackEntry { got.add(it) }
        // A callback plus a launched mark lets the first result through; dispatching unmarks the
        // key, so the repeat is not delivered.
        registry.launchedKeys.add("pick")
        FlutterEventTask(1, 9, registry, ImmediateResult("photo")).run()
        FlutterEventTask(1, 9, registry, ImmediateResult("again")).run()
        // Request code 2 has no key and is ignored.
        FlutterEventTask(2, 9, registry, ImmediateResult("stray")).run()
        assertEquals(listOf("photo"), got)
        // Neither the delivered result nor the repeat is left in parsedResults.
        assertTrue(registry.parsedResults.isEmpty())
    }

    @Test fun immediateResultWithoutCallbackIsKept() {
        // With a null callback, nothing can take the result now.
        registry.keyToEntry["pick"] = CallbackEntry(null)
        registry.pendingExtras["pick"] = ActivityResult(Activity.RESULT_OK, null)
        FlutterEventTask(1, 9, registry, ImmediateResult("photo")).run()
        // The value is kept parsed under the key and the stale raw result is dropped, the reverse
        // of what dispatchResult does with a raw result.
        assertEquals(mapOf("pick" to "photo"), registry.parsedResults)
        assertTrue(registry.pendingExtras.isEmpty())
    }

    @Test fun intentSenderFailureIsDispatchedAsCancelled() {
        registry.keyToEntry["pick"] = CallbackEntry { got.add(it) }
        registry.launchedKeys.add("pick")
        val failure = IntentSender.SendIntentException("gone")
        // 10 turns a send failure into a cancelled result carrying the exception in an intent
        // extra; the first one reaches the launched callback.
        FlutterEventTask(1, 10, registry, failure).run()
        // The key is no longer launched, so the repeat is kept in pendingExtras, as dispatchResult
        // does.
        FlutterEventTask(1, 10, registry, failure).run()
        val delivered = got.single() as ActivityResult
        assertEquals(Activity.RESULT_CANCELED, delivered.resultCode)
        assertSame(failure, delivered.resultData.getSerializableExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", Exception::class.java))
        assertEquals(Activity.RESULT_CANCELED, registry.pendingExtras["pick"]!!.resultCode)
    }
}
