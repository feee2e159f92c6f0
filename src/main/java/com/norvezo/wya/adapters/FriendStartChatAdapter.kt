/*
 * Lists friends to start a chat with, and each row is bound by FriendStartChatViewHolder, which
 * reports radio-button taps to the OnItemCheckListener given at construction. addItems replaces
 * the contents and addItemsWithoutClear appends to them, and neither one notifies the
 * RecyclerView.
 */
package com.norvezo.wya.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvezo.wya.R
import com.norvezo.wya.model.FriendList

class FriendStartChatAdapter(private val mList: ArrayList<FriendList>, var onItemCheckListener: OnItemCheckListener) : RecyclerView.Adapter<FriendStartChatViewHolder>() {

    fun addItems(items: ArrayList<FriendList>?){
        mList.clear()
        mList.addAll(ArrayList(items))
    }

    fun addItemsWithoutClear(items: ArrayList<FriendList>?){
        mList.addAll(ArrayList(items))
    }
    override fun getItemCount(): Int {
        return mList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Giving every position its own view type stops RecyclerView from reusing a holder from
        // one row in another row.
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendStartChatViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_friend_start_chat, parent, false)
        return FriendStartChatViewHolder(view,onItemCheckListener)
    }

    override fun onBindViewHolder(holder: FriendStartChatViewHolder, position: Int) {
        holder.bind(mList[position], position)
    }

    interface OnItemCheckListener {
        /**
         * checked is the button state read after the tap, and position is the index captured when
         * the row was bound.
         */
        fun onItemChecked(friend: FriendList?, checked: Boolean, position: Int)
    }
}
