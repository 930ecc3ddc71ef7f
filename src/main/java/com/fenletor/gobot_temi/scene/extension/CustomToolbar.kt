/*
 * A toolbar view with a settings button and a battery readout. Each constructor only inflates the
 * layout into this view; the four battery drawables load as properties before that.
 * setOnClickListener wires the settings image to a weakly held listener. setBatteryInfo shows the
 * percentage text and picks an icon. hiddenBattery makes both battery views invisible again.
 */
package com.fenletor.gobot_temi.scene.extension

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.fenletor.gobot_temi.R
import java.lang.ref.WeakReference

class CustomToolbar : ConstraintLayout {

    private val batteryIconRecharge = ContextCompat.getDrawable(context, R.drawable.ico_battery_recharge)
    private val batteryIcon1 = ContextCompat.getDrawable(context, R.drawable.ico_battery_1)
    private val batteryIcon2 = ContextCompat.getDrawable(context, R.drawable.ico_battery_2)
    private val batteryIcon3 = ContextCompat.getDrawable(context, R.drawable.ico_battery_3)

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context)
            .inflate(R.layout.viewgroup_toolbar, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater.from(context)
            .inflate(R.layout.viewgroup_toolbar, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrSet,
        defStyleAttr
    ) {
        LayoutInflater.from(context)
            .inflate(R.layout.viewgroup_toolbar, this, true)
    }

    /**
     * Callback fired when the settings image is tapped.
     */
    interface Listener {
        fun onClickSetting()
    }

    fun setOnClickListener(listener: CustomToolbar.Listener) {
        // The listener is held weakly, so the toolbar does not keep it alive; if it has been
        // collected, a click does nothing.
        val weakReference = WeakReference(listener)

        findViewById<ImageView>(R.id.imageView_toolbar_setting).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The listener is released after the first click
                weakReference.get()?.onClickSetting()
                // After the clear, later clicks reach nothing until setOnClickListener is called
                // again.
                weakReference.clear()
            }
        })
    }

    /**
     * Both battery views are made visible first, so this undoes an earlier hiddenBattery.
     */
    fun setBatteryInfo(batteryPercentage: Int, isCharging: Boolean) {
        findViewById<TextView>(R.id.textView_toolbar_battery).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.imageView_toolbar_battery).visibility = View.VISIBLE

        // The number is shown as given, with no clamping; for example, 85 becomes "85%".
        findViewById<TextView>(R.id.textView_toolbar_battery).text = "$batteryPercentage%"

        // Charging overrides the level icon. Otherwise 70 and above picks icon 3, 30 to 69 picks
        // icon 2, and anything lower, negatives included, picks icon 1. For example, 45 while not
        // charging gives batteryIcon2.
        val icon = if (isCharging) {
            batteryIconRecharge
        } else {
            if (batteryPercentage >= 70) {
                batteryIcon3
            } else if (batteryPercentage >= 30) {
                batteryIcon2
            } else {
                batteryIcon1
            }
        }
        findViewById<ImageView>(R.id.imageView_toolbar_battery).setImageDrawable(icon)

    }

    /**
     * INVISIBLE keeps the views' space in the layout, unlike GONE.
     */
    fun hiddenBattery() {
        findViewById<TextView>(R.id.textView_toolbar_battery).visibility =
            View.INVISIBLE
        findViewById<ImageView>(R.id.imageView_toolbar_battery).visibility =
            View.INVISIBLE
    }

}
