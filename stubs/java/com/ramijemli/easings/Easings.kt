// Replacement for the easing library com.ramijemli.easings (not served by any registry here):
// the one curve the app uses, computed.
package com.ramijemli.easings

import android.view.animation.Interpolator
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

enum class Easings {
    ELASTIC_OUT
}

/** An interpolator of the given easing: elastic out runs from 0 at 0 to 1 at 1, overshooting between */
class Interpolators(private val easing: Easings) : Interpolator {
    override fun getInterpolation(input: Float): Float = when (easing) {
        Easings.ELASTIC_OUT -> when {
            input <= 0f -> 0f
            input >= 1f -> 1f
            else -> (2.0.pow(-10.0 * input) * sin((input * 10 - 0.75) * (2 * PI / 3)) + 1).toFloat()
        }
    }
}
