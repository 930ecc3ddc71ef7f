/*
 * Shows a list of food name strings as item_delivery_food rows, one row per string with a fixed
 * quantity label. An optional color resource, when given, is applied to every name. The list is
 * held by reference: callers change it and then call updateRecyclerView to redraw.
 */
package com.fenletor.gobot_temi.scene.delivery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenletor.gobot_temi.R

class FoodsRecyclerViewAdapter(val context: Context, var dataSource: ArrayList<String>, private val foodNameColor: Int? = null) : RecyclerView.Adapter<FoodsRecyclerViewAdapter.FoodListViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FoodListViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_delivery_food, parent, false)
        return FoodListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    override fun onBindViewHolder(holder: FoodListViewHolder, position: Int) {
        val data = dataSource[position]
        holder.name.text = data
        // Each entry always shows one unit, so a repeated food appears as separate rows.
        holder.qty.text = "x 1"
        // A color resource id resolved through ContextCompat. When it is null, the layout's own
        // text color is kept.
        foodNameColor?.let {
            holder.name.setTextColor(ContextCompat.getColor(context, it))
        }
    }

    inner class FoodListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.textView_delivery_food_name)
        val qty: TextView = itemView.findViewById(R.id.textView_delivery_food_qty)
    }

    fun updateRecyclerView() {
        // Redraws every row, because callers replace the whole list at once.
        notifyDataSetChanged()
    }
}
