/*
 * Adds two things to the chat library's message adapter: day headers for a sticky-header list, and
 * a sender label on incoming messages. The base class binds each row first, then the sender name
 * is put in front of its time text. The header id and the header text both come from the message's
 * dateSent, so consecutive rows with equal ids sit under one header.
 */
package com.norvezo.wya.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.norvezo.wya.utils.Utility
import com.norvezo.wya.utils.qb.QbUsersHolder
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.ui.kit.chatmessage.adapter.QBMessagesAdapter
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

/**
 * The conversation's messages, grouped under sticky day headers; an incoming message shows who
 * sent it (the sender's name when known, else chatterName).
 */
class CustomMessageAdapter(context: Context, chatMessages: ArrayList<QBChatMessage>) :
        QBMessagesAdapter<QBChatMessage>(context, chatMessages),
        StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * Label used when the user cache has no entry for the sender; while it is null, such incoming
     * rows get no label.
     */
    var chatterName: String? = null

    override fun onBindViewHolder(holder: QBMessagesAdapter.QBMessageViewHolder, position: Int) {
        // Runs before the prefix below, so the sender is added in front of whatever the base bind
        // left in timeTextView.
        super.onBindViewHolder(holder, position)
        val message = getItem(position)
        if (isIncoming(message)) {
            // A null senderId is looked up as id 0, and an unknown user falls back to chatterName.
            // For example, sender "Ann" and time "10:30" become "Ann  10:30", joined by two
            // spaces.
            val sender = QbUsersHolder.getUserById(message.senderId ?: 0)?.fullName ?: chatterName
            if (sender != null) holder.timeTextView.text = sender + "  " + holder.timeTextView.text
        }
    }

    /**
     * Messages whose sent times give the same short-date value share an id, and so share one
     * header.
     */
    override fun getHeaderId(position: Int): Long = Utility.toShortDateLong(getItem(position).dateSent)

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val header = TextView(parent.context)
        header.gravity = Gravity.CENTER
        val padding = (8 * parent.resources.displayMetrics.density).toInt()
        header.setPadding(padding, padding, padding, padding)
        header.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(header) {}
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = Utility.toTodayYesterdayFullMonthDate(getItem(position).dateSent)
    }
}
