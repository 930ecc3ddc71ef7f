package kotlinx.android.synthetic.main.fragment_walker.view

import android.view.View
import android.widget.Button
import com.fenletor.gobot_temi.R
import pl.droidsonroids.gif.GifImageView

// The views of layout fragment_walker, looked up by id under the names WalkerFragment uses
val View.imageView_walker_eye_emotion: GifImageView get() = findViewById(R.id.imageView_walker_eye_emotion)
val View.button_walker_walk: Button get() = findViewById(R.id.button_walker_walk)
val View.button_walker_left_eye: Button get() = findViewById(R.id.button_walker_left_eye)
val View.button_walker_right_eye: Button get() = findViewById(R.id.button_walker_right_eye)
