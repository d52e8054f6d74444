package me.melvinor.smsgateway.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import me.melvinor.smsgateway.data.entities.Message

class MessagesAdapter(
    private val listener: OnItemClickListener<Message>,
) : ListAdapter<Message, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<Message>() {
    override fun areItemsTheSame(oldItem: Message, newItem: Message) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: Message, newItem: Message) = oldItem == newItem
}) {
    interface OnItemClickListener<T> {
        fun onItemClick(item: T)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false),
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = getItem(position)
        holder.itemView.findViewById<TextView>(android.R.id.text1)!!.text = "${message.phoneNumber} · ${message.state}"
        holder.itemView.findViewById<TextView>(android.R.id.text2)!!.text = message.text
        holder.itemView.setOnClickListener { listener.onItemClick(message) }
    }
}
