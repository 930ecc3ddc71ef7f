/*
 * Compound view that inflates the delivery arrow layout into itself and shows up and down scroll
 * hints beside a list. The caller passes whether the list can scroll, its last item index and the
 * visible range to showArrow. When nothing scrolls, showArrow hides the whole view; otherwise it
 * enables both arrows and then dims the one that points past the edge already reached. arrowState
 * sets each arrow's enabled flag and image alpha together, so a disabled arrow is also drawn
 * faint.
 */
package com.fenletor.gobot_temi.scene.delivery

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.fenletor.gobot_temi.R

class ArrowButton : ConstraintLayout {
    /**
     * Each of the three constructors inflates the same layout with attachToRoot true, so the arrow
     * images become children of this layout whether the view is built in code or from XML.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_delivery_arrow, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_delivery_arrow, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(context, attrSet, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_delivery_arrow, this, true)
    }

    /**
     * lastIndex, firstVisible and lastVisible are adapter positions; only exact matches with 0 and
     * lastIndex count as reaching an edge.
     */
    fun showArrow(canScroll: Boolean, lastIndex: Int, firstVisible: Int, lastVisible: Int) {

        if (canScroll) {

            visibility = View.VISIBLE

            // Both arrows are reset to enabled first, so a state left from an earlier call never
            // remains once neither edge is reached.
            arrowState(up = true, down = true)

            if (firstVisible == 0) {
                arrowState(up = false, down = true)
            }

            // This check runs after the top check, so its call wins when both match: with items
            // 0..4 all visible, the up arrow ends enabled and the down arrow disabled.
            if (lastVisible == lastIndex) {
                arrowState(up = true, down = false)
            }

        } else {
            visibility = View.GONE
        }
    }

    private fun arrowState(up: Boolean, down: Boolean) {

        findViewById<ImageView>(R.id.imageView_delivery_arrow_up).let {
            it.isEnabled = up
        }

        findViewById<ImageView>(R.id.imageView_delivery_arrow_down).let {
            it.isEnabled = down
        }

        // An alpha of 255 draws the image fully opaque; 51 is 51/255, or 20% opacity.
        if (up) {
            findViewById<ImageView>(R.id.imageView_delivery_arrow_up).let {
                it.imageAlpha = 255
            }
        } else {
            findViewById<ImageView>(R.id.imageView_delivery_arrow_up).let {
                it.imageAlpha = 51
            }
        }

        if (down) {
            findViewById<ImageView>(R.id.imageView_delivery_arrow_down).let {
                it.imageAlpha = 255
            }
        } else {
            findViewById<ImageView>(R.id.imageView_delivery_arrow_down).let {
                it.imageAlpha = 51
            }
        }
    }
}
