/*
 * Shows the loaded networks as one-line text rows and hands the tapped network back to the
 * activity that owns the list. The list is fixed when the adapter is built; showing other networks
 * needs a new adapter.
 */
package com.vallelix.controller.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.ui.activities.SelectNetworkActivity

class NetworkListAdapter(
    private val activity: SelectNetworkActivity,
    private val networks: List<NetworkResponse>
) : RecyclerView.Adapter<NetworkListAdapter.ViewHolder>() {

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    /**
     * The framework layout simple_list_item_1 has a TextView as its root, which is why the cast
     * holds.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val network = networks[position]
        holder.textView.text = network.name
        /**
         * The listener captures this row's network, so a recycled holder gets a new listener with
         * the right item on each bind.
         */
        holder.textView.setOnClickListener { activity.onNetworkSelected(network) }
    }

    override fun getItemCount() = networks.size
}
