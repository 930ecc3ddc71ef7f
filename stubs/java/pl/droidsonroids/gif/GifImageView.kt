// Stand-in for pl.droidsonroids.gif.GifImageView (the served library cannot load on a JVM): an ImageView.
package pl.droidsonroids.gif

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class GifImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs)
