/*
 * A status view that swaps one ImageView between a server-reachable drawable and a
 * server-unavailable drawable only when connection() is called. Each constructor only inflates the
 * layout, so the image shows whatever the layout defines until the first call.
 */
package com.fenletor.gobot_temi.scene.extension

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.fenletor.gobot_temi.R

class ServerConnectionIcon : RelativeLayout {

    /**
     * Both drawables load during property initialization, which runs before each constructor body.
     */
    private val connectionSucceededIcon = ContextCompat.getDrawable(context, R.drawable.ico_server)
    private val connectionFailedIcon = ContextCompat.getDrawable(context, R.drawable.ico_server_unavailable)


    constructor(context: Context) : super(context) {
        LayoutInflater
            .from(context)
            .inflate(R.layout.viewgroup_server_connection_status, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater
            .from(context)
            .inflate(R.layout.viewgroup_server_connection_status, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrSet,
        defStyleAttr
    ) {
        LayoutInflater
            .from(context)
            .inflate(R.layout.viewgroup_server_connection_status, this, true)
    }

    /**
     * This view has no monitoring of its own; callers push the state. true shows the reachable
     * drawable and false the unavailable one, and the ImageView is looked up in the inflated
     * layout on each call.
     */
    fun connection(succeeded: Boolean) {
        val icon = if (succeeded) connectionSucceededIcon else connectionFailedIcon
        findViewById<ImageView>(R.id.imageView_server_connection_status).setImageDrawable(icon)
    }
}
