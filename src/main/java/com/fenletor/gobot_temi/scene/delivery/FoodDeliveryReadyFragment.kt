/*
 * Shows the delivery ready screen: a scrolling list of foods waiting to go out, a Go button, a
 * table label and up/down arrows. On view creation it connects the RecyclerView to the shared
 * foods list through FoodsRecyclerViewAdapter, picks ready or delivery mode from whether that list
 * is empty, and publishes READY over MQTT unless the device is charging. While resumed it listens
 * on EventBus for food delivery updates. Updates arrive on a background thread and are applied on
 * the UI thread by refilling the same list the adapter holds.
 */
package com.fenletor.gobot_temi.scene.delivery

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.logger.Logger
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.mqtt.MQTTManager
import com.fenletor.gobot_temi.other.DataHelper
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.sound.SoundPlayer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FoodDeliveryReadyFragment : Fragment() {

    // Food List
    var foods: ArrayList<String> = arrayListOf()
    /**
     * Rows treated as one page. The arrow is shown only when there are more foods than this, and
     * the arrow clicks jump by this many positions.
     */
    private var displayedRow = 4

    /**
     * Set only in onViewCreated when a context exists. onMessageEvent uses it without a check, so
     * it relies on registration in onResume coming after view creation.
     */
    private lateinit var foodsRecyclerViewAdapter: FoodsRecyclerViewAdapter
    private lateinit var linearLayoutManager: CustomLinearLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_food_delivery_ready, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let {
            linearLayoutManager = CustomLinearLayoutManager(it)
            linearLayoutManager.orientation = RecyclerView.VERTICAL
            linearLayoutManager.reverseLayout = false

            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView_delivery_food_list)
            recyclerView.layoutManager = linearLayoutManager

            // The adapter keeps this same foods list, so later clear/addAll calls on foods change
            // what it shows once it is notified.
            foodsRecyclerViewAdapter = FoodsRecyclerViewAdapter(it, foods)

            requireView().findViewById<RecyclerView>(R.id.recyclerView_delivery_food_list).apply {
                adapter = foodsRecyclerViewAdapter
            }
        }

        // At creation the list starts empty unless it was filled beforehand, so the screen
        // normally opens with the waiting text shown and Go disabled.
        readyMode(foods.isEmpty()) // Set Ready mode when there are no foods waiting to deliver.

        // Publish the ready state unless the robot is charging
        if (!Device.isCharging) {
            MQTTManager.shared.publishCurrentState(MQTTManager.RobotState.READY)
        }

        // Go FoodDeliveryFragment button
        requireView().findViewById<Button>(R.id.button_delivery_go).setOnClickListener {
            (activity as FoodDeliveryActivity).navigateToFragment(FoodDeliveryActivity.FragmentId.FOOD_DELIVERY_FRAGMENT.id)
        }

        // Foods List
        requireView().findViewById<RecyclerView>(R.id.recyclerView_delivery_food_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Recomputed on every scroll so the arrow state follows the fully visible range.
                // For example, 6 foods with rows 0 to 3 fully visible gives (true, 5, 0, 3).
                requireView().findViewById<ArrowButton>(R.id.button_delivery_arrow).showArrow(
                    foods.size > displayedRow, // Scrollable: Show_arrow if foods_size > displayedRow
                    foods.lastIndex,
                    linearLayoutManager.findFirstCompletelyVisibleItemPosition(),
                    linearLayoutManager.findLastCompletelyVisibleItemPosition()
                )
            }
        })

        // Arrow button down
        requireView().findViewById<ImageView>(R.id.imageView_delivery_arrow_down).setOnClickListener {
            // Example: if the last fully visible row is 3, the target index is 7. foods.lastIndex
            // is passed with it even when the target runs past the end.
            linearLayoutManager.scrollToIndex(
                requireView().findViewById(R.id.recyclerView_delivery_food_list),
                linearLayoutManager.findLastCompletelyVisibleItemPosition() + (displayedRow),
                foods.lastIndex
            )
        }

        // Arrow button up
        requireView().findViewById<ImageView>(R.id.imageView_delivery_arrow_up).setOnClickListener {
            // Example: if the first fully visible row is 5, the target index is 1. If it is 2, the
            // target is -2, and that value is passed on unchanged.
            linearLayoutManager.scrollToIndex(
                requireView().findViewById(R.id.recyclerView_delivery_food_list),
                linearLayoutManager.findFirstCompletelyVisibleItemPosition() - (displayedRow),
                foods.lastIndex
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the waiting prompt is spoken again each time the screen returns,
        // using the flush queue mode.
        SoundPlayer.shared.speak(getString(R.string.deliveryFragment_waiting), TextToSpeech.QUEUE_FLUSH, null)
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause. Updates posted while the fragment is paused are
        // not received here.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Ready mode clears the table label, shows the waiting text and greys out Go. Delivery mode
     * re-enables them but leaves the table label for the caller to set. The else-if branch covers
     * every case left by the first branch.
     */
    private fun readyMode(ready: Boolean) {
        if (ready) {
            requireView().findViewById<ConstraintLayout>(R.id.viewGroup_delivery_robot_name).isEnabled = false
            requireView().findViewById<TextView>(R.id.textView_delivery_waiting).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textView_delivery_table).text = ""
            requireView().findViewById<Button>(R.id.button_delivery_go).isEnabled = false
            context?.let { ctx ->
                requireView().findViewById<Button>(R.id.button_delivery_go)
                    .setTextColor(ContextCompat.getColor(ctx, R.color.colorDeliveryTextDisable))
            }
        } else if (!ready) {
            requireView().findViewById<ConstraintLayout>(R.id.viewGroup_delivery_robot_name).isEnabled = true
            requireView().findViewById<TextView>(R.id.textView_delivery_waiting).visibility = View.GONE
            requireView().findViewById<Button>(R.id.button_delivery_go).isEnabled = true
            context?.let { ctx ->
                requireView().findViewById<Button>(R.id.button_delivery_go)
                    .setTextColor(ContextCompat.getColor(ctx, R.color.colorDeliveryTextWhite))
            }
        }
    }

    /**
     * Delivered on a background thread, so all view work is handed to runOnUiThread. If the
     * activity is gone, the update is dropped.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.FoodDeliverHaveBeenUpdated) {
        // An update with no foods is ignored, so this path never switches the screen back to ready
        // mode.
        if (event.deliverFoodResponse.foods.isNullOrEmpty()) return

        activity?.runOnUiThread {
            // The screen may have been left since the event was posted.
            if (view == null) return@runOnUiThread
            // The list is applied only at the last index, after every earlier location has passed
            // the check. Example: with three actions and an unknown location in the second, the
            // return fires at index 1 and nothing on screen changes.
            event.deliverFoodResponse.actions.forEachIndexed { index, delivery ->
                // Make sure the destination exists in the location list
                val location = DataHelper.locationList.find { it == delivery.location.toLowerCase() }
                if (location == null) {
                    Logger.i("No ${delivery.location} Location")
                    return@runOnUiThread
                }

                // Update status at the last action
                if (event.deliverFoodResponse.actions.lastIndex == index) {
                    // Refilled in place rather than reassigned, so the adapter keeps seeing the
                    // same list.
                    foods.clear()
                    foods.addAll(event.deliverFoodResponse.foods)
                    readyMode(foods.isEmpty())                           // Has foods ? (Delivery mode or Ready mode)

                    // Arrow button
                    requireView().findViewById<ArrowButton>(R.id.button_delivery_arrow)
                        .showArrow(foods.size > displayedRow, // Scrollable: Show_arrow if foods_size > displayedRow
                            foods.lastIndex,
                            linearLayoutManager.findFirstCompletelyVisibleItemPosition(),
                            linearLayoutManager.findLastCompletelyVisibleItemPosition()
                        )

                    requireView().findViewById<TextView>(R.id.textView_delivery_table).text = event.deliverFoodResponse.tableNumber
                    foodsRecyclerViewAdapter.updateRecyclerView()                   // Update foods list
                    // Stored only after a fully applied update. Skipped or aborted updates leave
                    // the previous response in place.
                    DataHelper.deliverFoodResponse = event.deliverFoodResponse    // Store last deliver food response
                }
            }
        }
    }
}
