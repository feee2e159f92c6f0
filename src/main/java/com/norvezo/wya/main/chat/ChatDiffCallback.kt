package com.norvezo.wya.main.chat

import android.support.v7.util.DiffUtil

import com.quickblox.chat.model.QBChatDialog

/**
 * Compares old and new chat dialog lists for DiffUtil. Sizes come straight from the two lists.
 */
class ChatDiffCallback(private val mOldChatList: List<QBChatDialog>,
                       private val mNewChatList: List<QBChatDialog>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return mOldChatList.size
    }

    override fun getNewListSize(): Int {
        return mNewChatList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return mOldChatList[oldItemPosition].dialogId == mNewChatList[newItemPosition].dialogId
    }

    /**
     * Rows count as unchanged when both the last message and the unread count are equal; other
     * dialog fields are not compared. The same dialog object in both lists may have been changed
     * in place, so its row is always bound again.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldChatDialog = mOldChatList[oldItemPosition]
        val newChatDialog = mNewChatList[newItemPosition]
        return (oldChatDialog !== newChatDialog
                && oldChatDialog.lastMessage == newChatDialog.lastMessage
                && oldChatDialog.unreadMessageCount == newChatDialog.unreadMessageCount)
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        return super.getChangePayload(oldItemPosition, newItemPosition)
    }
}
