package androidx.fragment.app

import android.app.SharedElementCallback
import android.graphics.Rect
import android.view.View

/** A fragment; its enter-transition callback maps the shared elements when it enters. */
class a0_2(private val enterTransitionCallback: SharedElementCallback?) {
    fun getEnterTransitionCallback() = enterTransitionCallback
}

/** Wraps the fragment [c] on one side of a transition. */
class w0_2(val c: a0_2)

/** A transition's dispatch: [o] is true in a pop, [n] holds the shared elements by name. */
class n_2(val o: Boolean, val n: Map<String, View>)

/** An operation that completes once none of its effects is pending. */
class x0_2 {
    val effects = LinkedHashSet<f_2>()
    var complete = false

    /** Completes [effect], and the operation with its last one. */
    fun c(effect: f_2) {
        effects.remove(effect)
        if (effects.isEmpty()) complete = true
    }
}

/** Ties an effect to its operation [a_4]. */
class h_2(val a_4: x0_2)

/** An effect that is pending on its operation from the moment it is made. */
class f_2(val c: h_2) {
    init {
        c.a_4.effects.add(this)
    }
}

/** The platform's transition support. */
class r0_2 {
    companion object {
        /** Writes [view]'s bounds on screen into [rect]. */
        fun g(view: View, rect: Rect) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            rect.set(location[0], location[1], location[0] + view.width, location[1] + view.height)
        }
    }
}

object k0_2 {
    val a = r0_2()
}
