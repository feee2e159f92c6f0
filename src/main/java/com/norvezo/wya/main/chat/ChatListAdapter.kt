/*
 * Displays chat dialogs in a RecyclerView from two lists: the full list, and a filtered list that
 * drives the visible rows. updateList replaces both with new data. The filter builds a subset of
 * the full list and swaps it in as the visible list. Both paths animate the change with DiffUtil
 * and then pass the visible list to the listener. Each view holder receives the same listener.
 */
package com.norvezo.wya.main.chat

import android.support.v7.util.DiffUtil
import android.support.v7.view.ActionMode
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import com.quickblox.chat.model.QBChatDialog
import com.norvezo.wya.R

class ChatListAdapter(private var mChatList: ArrayList<QBChatDialog>, private var onItemListener: OnItemListener) : RecyclerView.Adapter<ChatListViewHolder>(), Filterable {

    /**
     * Separate copy, so filtering changes only what is shown and never the full list; it starts
     * with the same items.
     */
    private var mChatListFiltered = ArrayList(mChatList)

    interface OnItemListener {
        fun onDialogsUpdated(mChatList: ArrayList<QBChatDialog>)
        fun onItemLongClick(actionModeCallbacks: ActionMode.Callback)
        fun onDialogDeleted()
        fun onItemChecked(selectedDialog: QBChatDialog, position: Int)
    }


    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): ChatListViewHolder {
        val listItemView: View = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_list, parent, false)
        return ChatListViewHolder(listItemView, onItemListener)
    }

    override fun getItemCount(): Int {
        return mChatListFiltered.size
    }

    override fun onBindViewHolder(chatListViewHolder: ChatListViewHolder, pos: Int) {
        // Takes the dialog by the holder's adapterPosition but still passes the bound position
        // along to the holder.
        chatListViewHolder.bind(mChatListFiltered[chatListViewHolder.adapterPosition], pos)

    }

    /**
     * Each position becomes its own view type, so RecyclerView only reuses a holder for the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    fun updateList(arrayList: ArrayList<QBChatDialog>) {
        // The diff is computed against the visible list before it is cleared, so the old rows are
        // still available for comparison.
        val result = DiffUtil.calculateDiff(ChatDiffCallback(mChatListFiltered, ArrayList(arrayList)))
        mChatList.clear()
        mChatList.addAll(arrayList)
        mChatListFiltered.clear()
        mChatListFiltered.addAll(arrayList)
        // Dispatched after both lists hold the new data, so getItemCount matches the diff's final
        // size.
        result.dispatchUpdatesTo(this)
        onItemListener.onDialogsUpdated(mChatListFiltered)
    }

    // Matches dialogs whose last message or name contains the query, ignoring case
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                Log.i("ChatListAdapter", "performFiltering: charSequence$charSequence")
                val charString = charSequence.toString()
                val shownList: ArrayList<QBChatDialog>
                // An empty query shows a copy of the whole full list.
                if (charString.length == 0) {
                    shownList = ArrayList(mChatList)
                } else {
                    val filteredList = ArrayList<QBChatDialog>()
                    for (qbChatDialog in mChatList) {
                        // A null last message counts as empty, so the dialog can still match by
                        // name; query "an" matches a dialog named "Anna" that has no messages.
                        val lastMessage = if (qbChatDialog.lastMessage == null) "" else qbChatDialog.lastMessage
                        if (lastMessage.toLowerCase().contains(charString.toLowerCase()) ||
                                qbChatDialog.getName().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            filteredList.add(qbChatDialog)
                        }
                    }
                    shownList = filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = shownList
                Log.i("ChatListAdapter", "filterResults: " + filterResults.values + "mChatListFiltered" + shownList.toString())
                return filterResults
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Holds the previous list; the filter swaps in a new list rather than editing the
                // old one, so this stays intact for the diff.
                val oldList = mChatListFiltered
                // With null values the visible list stays as it is, and the diff finds no change.
                if (filterResults.values != null) {
                    mChatListFiltered = filterResults.values as ArrayList<QBChatDialog>
                }
                val diffResult = DiffUtil.calculateDiff(ChatDiffCallback(oldList, mChatListFiltered))
                diffResult.dispatchUpdatesTo(this@ChatListAdapter)
                onItemListener.onDialogsUpdated(mChatListFiltered)

            }
        }

    }

    fun getMChatList(): ArrayList<QBChatDialog> {
        return mChatList
    }

    /**
     * Swaps the full list without notifying the adapter; later filtering reads from the new list.
     */
    fun setMChatList(mChatList: ArrayList<QBChatDialog>) {
        this.mChatList = mChatList
    }

    fun getMChatListFiltered(): ArrayList<QBChatDialog> {
        return mChatListFiltered
    }

    /**
     * Replaces the visible list with no adapter notification, though getItemCount follows it from
     * then on.
     */
    fun setMChatListFiltered(mChatListFiltered: ArrayList<QBChatDialog>) {
        this.mChatListFiltered = mChatListFiltered
    }
}
