package androidx.fragment.app

import android.app.SharedElementCallback
import android.graphics.Rect
import android.view.View

/** A fragment; its enter-transition callback maps the shared elements when it enters. */
class Fragment(private val enterTransitionCallback: SharedElementCallback?) {
    fun getEnterTransitionCallback() = enterTransitionCallback
}

/** Holds the [fragment] on one side of a transition. */
class FragmentHolder(val fragment: Fragment)

/** A transition's dispatch: [isPop] is true in a pop; [sharedElements] are its shared elements by name. */
class TransitionDispatch(val isPop: Boolean, val sharedElements: Map<String, View>)

/** An operation that completes once none of its effects is pending. */
class Operation {
    val effects = LinkedHashSet<PendingEffect>()
    var complete = false

    /** Completes [effect], and the operation with its last one. */
    fun completeEffect(effect: PendingEffect) {
        effects.remove(effect)
        if (effects.isEmpty()) complete = true
    }
}

/** Ties an effect to its [operation]. */
class EffectInfo(val operation: Operation)

/** An effect that is pending on its operation from the moment it is made. */
class PendingEffect(val info: EffectInfo) {
    init {
        info.operation.effects.add(this)
    }
}

/** The platform's transition support. */
object TransitionSupport {
    /** Writes [view]'s bounds on screen into [rect]. */
    fun getBoundsOnScreen(view: View, rect: Rect) {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        rect.set(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }
}
