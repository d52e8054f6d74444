package me.melvinor.smsgateway.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import me.melvinor.smsgateway.data.entities.Message

/** A row per message: the recipient with the state, and the text. */
class MessagesAdapter(
    private val listener: OnItemClickListener<Message>,
) : ListAdapter<Message, MessagesAdapter.ViewHolder>(DIFF) {

    interface OnItemClickListener<T> {
        fun onItemClick(item: T)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(android.R.id.text1)!!
        val text = view.findViewById<TextView>(android.R.id.text2)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false),
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = getItem(position)
        holder.title.text = "${message.phoneNumber} · ${message.state}"
        holder.text.text = message.text
        holder.itemView.setOnClickListener { listener.onItemClick(message) }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<Message>() {
            override fun areItemsTheSame(oldItem: Message, newItem: Message) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: Message, newItem: Message) = oldItem == newItem
        }
    }
}
