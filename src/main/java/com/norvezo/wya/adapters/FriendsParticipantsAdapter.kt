/*
 * Adapter for the participant picker. It keeps a paged FriendList and hands each row to a
 * FriendsParticipantViewHolder, along with the check listener and the checkedIds list that every
 * holder shares.
 */
package com.norvezo.wya.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.norvezo.wya.R
import com.norvezo.wya.model.FriendList

class FriendsParticipantsAdapter(
    private val mList: ArrayList<FriendList>,
    var onItemCheckListener: OnItemCheckListener, private val checkedIds: ArrayList<FriendList>
) :
    RecyclerView.Adapter<FriendsParticipantViewHolder>(){

    /**
     * Page 1 replaces the list and later pages append to it. Nothing here notifies the adapter, so
     * the caller must refresh the view.
     */
    fun addItems(items: ArrayList<FriendList>?, currentPage: Int) {
        if (currentPage == 1) {
            mList.clear()
        }
        mList.addAll(ArrayList(items))
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * Each position is its own view type, so onCreateViewHolder receives the position as its
     * second argument, named pos.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(usersViewHolder: FriendsParticipantViewHolder, pos: Int) {
        return usersViewHolder.bind(mList[pos], pos)
    }

    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): FriendsParticipantViewHolder {
        return FriendsParticipantViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_users, parent, false),
            onItemCheckListener, checkedIds
        )
    }

    interface OnItemCheckListener {
        fun onItemChecked(friend: FriendList?, checked: Boolean, position: Int)
    }

    interface OnListItemRemove {
        fun removeItem(list: ArrayList<FriendList>)
    }
}
