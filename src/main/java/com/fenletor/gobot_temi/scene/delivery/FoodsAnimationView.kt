/*
 * A ConstraintLayout that plays a reveal sequence for a list of foods: a middle line stretches
 * sideways, then the title drops into place with an elastic ease while the food list, arrow, hint
 * and get button fade in. After that, a countdown runs on the get button before the button becomes
 * clickable and reports back to the caller. Callers fill the content with setInformation and run
 * startAnimation with a Listener. cancelAnimation stops every animator and the timer, and reset
 * puts the views back at their start values. Because the animators move views toward fixed end
 * values, reset is what makes a replay visible. The foods list is shared with the adapter, and
 * displayedRow serves as both the visible-row count and the scroll step.
 */
package com.fenletor.gobot_temi.scene.delivery

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.ramijemli.easings.Easings
import com.ramijemli.easings.Interpolators
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.other.AnimatorListener

import java.lang.ref.WeakReference

class FoodsAnimationView : ConstraintLayout {

    /**
     * Holding time in milliseconds, counted down on the button in whole seconds; stays 0 until
     * setInformation sets it.
     */
    private var holdingDuration = 0L
    /**
     * lineDuration is also used as the start delay of the fade-in set and the title drop, so both
     * begin once the line has finished.
     */
    private val lineDuration: Long = 500
    private val titleDuration: Long = 1800
    private val recyclerViewDuration: Long = 1000
    var lineAnimator: ObjectAnimator? = null
    var animatorSet: AnimatorSet? = null
    var titleAnimator: ObjectAnimator? = null
    var timer: CountDownTimer? = null
    /**
     * The adapter receives this exact list instance in init, so setInformation refills it in place
     * instead of assigning a new list.
     */
    var foods = arrayListOf<String>()
    /**
     * Rows treated as one screen: more foods than this shows the arrow, and each arrow tap moves
     * this many rows.
     */
    private var displayedRow = 3
    private lateinit var linearLayoutManager: CustomLinearLayoutManager
    private lateinit var foodsRecyclerViewAdapter: FoodsRecyclerViewAdapter


    /**
     * Fired only when the get button is clicked after the countdown, not when the animators
     * finish.
     */
    interface Listener {
        fun onAnimationEnd()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet)

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrSet,
        defStyleAttr
    )

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.viewgroup_foods_animation, this, true)

        // Hidden start state that startAnimation animates from; reset restores the same values.
        findViewById<TextView>(R.id.textView_delivery_title).translationY = 130f
        findViewById<RecyclerView>(R.id.recyclerView_delivery_foods_animation).alpha = 0f
        findViewById<ArrowButton>(R.id.button_delivery_foods_animation_arrow).alpha = 0f
        findViewById<TextView>(R.id.textView_delivery_get_hints).alpha = 0f
        findViewById<Button>(R.id.button_delivery_foods_get).alpha = 0f

        linearLayoutManager = CustomLinearLayoutManager(context).apply {
            orientation = RecyclerView.VERTICAL
            reverseLayout = false
        }
        findViewById<RecyclerView>(R.id.recyclerView_delivery_foods_animation).apply {
            layoutManager = linearLayoutManager
        }
        foodsRecyclerViewAdapter =
            FoodsRecyclerViewAdapter(context, foods, R.color.colorDeliveryTextBlue)
        findViewById<RecyclerView>(R.id.recyclerView_delivery_foods_animation).apply {
            adapter = foodsRecyclerViewAdapter
        }
        findViewById<RecyclerView>(R.id.recyclerView_delivery_foods_animation).apply {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Recomputes arrow visibility on every scroll from the first and last fully
                // visible rows, so the arrows follow the list position.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    this@FoodsAnimationView.findViewById<ArrowButton>(R.id.button_delivery_foods_animation_arrow).showArrow(
                        foods.size > displayedRow,
                        foods.lastIndex,
                        linearLayoutManager.findFirstCompletelyVisibleItemPosition(),
                        linearLayoutManager.findLastCompletelyVisibleItemPosition()
                    )
                }
            })
        }
        findViewById<ImageView>(R.id.imageView_delivery_arrow_down).apply {
            setOnClickListener {
                // Next page target: with the last fully visible row at 2 and displayedRow 3, it
                // asks for index 5, with foods.lastIndex passed along.
                linearLayoutManager.scrollToIndex(
                    this@FoodsAnimationView.findViewById<RecyclerView>(R.id.recyclerView_delivery_foods_animation),
                    linearLayoutManager.findLastCompletelyVisibleItemPosition()
                            + displayedRow,
                    foods.lastIndex
                )
            }
        }

        findViewById<ImageView>(R.id.imageView_delivery_arrow_up).apply {
            setOnClickListener {
                // Previous page target: a first visible row of 4 gives 1, but a first row of 1
                // gives -2, which is passed unchanged to scrollToIndex.
                linearLayoutManager.scrollToIndex(
                    this@FoodsAnimationView.findViewById<RecyclerView>(R.id.recyclerView_delivery_foods_animation),
                    linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                            - displayedRow,
                    foods.lastIndex
                )
            }
        }
    }


    /**
     * The label shows whole seconds by integer division, so the default 1000 shows (1) and 2500
     * shows (2).
     */
    fun setInformation(title: String, foodList: ArrayList<String>, duration: Long = 1000) {
        holdingDuration = duration
        findViewById<TextView>(R.id.textView_delivery_title).text = title
        findViewById<Button>(R.id.button_delivery_foods_get).text =
            context.getString(R.string.deliveryFragment_taking_get_button) + " " + "(${holdingDuration / 1000})"

        foods.clear()
        foods.addAll(foodList)
        // Positions come from the current layout, read before the adapter is told about the new
        // list.
        findViewById<ArrowButton>(R.id.button_delivery_foods_animation_arrow).showArrow(
            foods.size > displayedRow,
            foods.lastIndex,
            linearLayoutManager.findFirstCompletelyVisibleItemPosition(),
            linearLayoutManager.findLastCompletelyVisibleItemPosition()
        )
        foodsRecyclerViewAdapter.updateRecyclerView()
    }

    /**
     * Restores only view properties. It does not stop animators or the timer, and it leaves the
     * button text and click listener as they are.
     */
    fun reset() {
        findViewById<View>(R.id.view_delivery_middle_line).scaleX = 1f
        findViewById<TextView>(R.id.textView_delivery_title).translationY = 130f
        findViewById<RecyclerView>(R.id.recyclerView_delivery_foods_animation).alpha = 0f
        findViewById<ArrowButton>(R.id.button_delivery_foods_animation_arrow).alpha = 0f
        findViewById<TextView>(R.id.textView_delivery_get_hints).alpha = 0f
        findViewById<Button>(R.id.button_delivery_foods_get).alpha = 0f
    }

    fun startAnimation(listener: Listener) {
        // The listener is held weakly and cleared after the first click or on title cancel, so it
        // is notified at most once.
        val reference = WeakReference(listener)
        // Used as the scaleX target, so the line grows to that many times its own width; a 600 px
        // container gives scale 600.
        val horizontalDistance =
            findViewById<ConstraintLayout>(R.id.viewGroup_delivery_middle_line).width.toFloat()
        lineAnimator = ObjectAnimator.ofFloat(
            findViewById(R.id.view_delivery_middle_line),
            View.SCALE_X,
            horizontalDistance
        )?.also {
            it.duration = lineDuration
            it.start()
        }
        // If any view is missing, only the line animation has started: nothing fades in, the title
        // stays put and the listener is never called.
        if (findViewById<RecyclerView>(R.id.recyclerView_delivery_foods_animation) == null
            || findViewById<ArrowButton>(R.id.button_delivery_foods_animation_arrow) == null
            || findViewById<TextView>(R.id.textView_delivery_get_hints) == null
            || findViewById<Button>(R.id.button_delivery_foods_get) == null
        ) return

        val foodsRecyclerViewAppearAnimation = ObjectAnimator.ofFloat(
            findViewById<RecyclerView>(R.id.recyclerView_delivery_foods_animation),
            View.ALPHA, 1f
        )
        val foodsArrowAppearAnimation = ObjectAnimator.ofFloat(
            findViewById<ArrowButton>(R.id.button_delivery_foods_animation_arrow),
            View.ALPHA,
            1f
        )
        val foodsHintAppearAnimation = ObjectAnimator.ofFloat(
            findViewById<TextView>(R.id.textView_delivery_get_hints),
            View.ALPHA,
            1f
        )
        val foodsButtonAppearAnimation = ObjectAnimator.ofFloat(
            findViewById<Button>(R.id.button_delivery_foods_get),
            View.ALPHA,
            1f
        )

        // Four alpha fades run together for 1000 ms after a 500 ms delay, ending at the same time.
        animatorSet = AnimatorSet().apply {
            duration = recyclerViewDuration
            startDelay = lineDuration
            playTogether(
                foodsRecyclerViewAppearAnimation,
                foodsArrowAppearAnimation,
                foodsHintAppearAnimation,
                foodsButtonAppearAnimation
            )
            start()
        }

        val verticalDistance = 0f
        // Title moves from translationY 130 to 0 over 1800 ms after the 500 ms delay, so it
        // settles about 2300 ms after the start.
        titleAnimator = ObjectAnimator.ofFloat(
            findViewById<TextView>(R.id.textView_delivery_title),
            View.TRANSLATION_Y,
            verticalDistance
        )?.also {
            it.duration = titleDuration
            it.interpolator = Interpolators(Easings.ELASTIC_OUT)
            it.startDelay = lineDuration
            it.start()
            // Added after start(), which is fine because the end event comes later on the main
            // thread.
            it.addListener(object : AnimatorListener() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    // Cancelling the title fires this end callback while titleAnimator still
                    // refers to it, so a timer is also created during cancelAnimation. That timer
                    // is then stopped by the last step there.
                    if (animation == titleAnimator) {
                        // Count down the holding time on the button, then let it confirm pickup
                        timer = object : CountDownTimer(holdingDuration, 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                findViewById<Button>(R.id.button_delivery_foods_get).text =
                                    (context.getString(R.string.deliveryFragment_taking_get_button) + " " + "(${millisUntilFinished / 1000})")
                            }

                            // The click listener is installed only here, so the button does
                            // nothing for callers until the countdown ends.
                            override fun onFinish() {
                                findViewById<Button>(R.id.button_delivery_foods_get).text =
                                    context.getString(R.string.deliveryFragment_taking_get_button)
                                // Inside the handler, `it` is the title animator from the
                                // enclosing also block, because the click parameter is named `_`.
                                // Clearing the reference makes any later click a no-op.
                                findViewById<Button>(R.id.button_delivery_foods_get).setOnClickListener { _ ->
                                    val target = reference.get()
                                    target?.onAnimationEnd()
                                    it.removeAllListeners()
                                    reference.clear()
                                }
                            }
                        }
                        timer?.start()

                    }
                }

                // After a cancel, a later click on the get button cannot reach the listener.
                override fun onAnimationCancel(animation: Animator?) {
                    super.onAnimationCancel(animation)
                    reference.clear()
                }
            })
        }

    }

    /**
     * Each animator is cancelled, ended and stripped of listeners, then dropped. The timer must be
     * cancelled last, because cancelling the title animator can start a new one.
     */
    fun cancelAnimation() {
        lineAnimator?.cancel()
        lineAnimator?.end()
        lineAnimator?.removeAllListeners()
        lineAnimator = null

        animatorSet?.cancel()
        animatorSet?.end()
        animatorSet?.removeAllListeners()
        animatorSet = null

        titleAnimator?.cancel()
        titleAnimator?.end()
        titleAnimator?.removeAllListeners()
        titleAnimator = null

        timer?.cancel()
        timer = null
    }

}
