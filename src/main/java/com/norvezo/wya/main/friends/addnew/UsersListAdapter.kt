/*
 * Lists users in a RecyclerView, with each row bound by UsersListViewHolder, which reports
 * checkbox changes through OnItemCheckListener. setSelectedAll sets every user's isChecked and
 * rebinds all rows.
 */
package com.norvezo.wya.main.friends.addnew

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.norvezo.wya.R
import com.norvezo.wya.model.GetUsersModel

class UsersListAdapter(private val mUsersList: ArrayList<GetUsersModel.User>, var onItemCheckListener: OnItemCheckListener) : RecyclerView.Adapter<UsersListViewHolder>() {
    var isSelectedAllClicked: Boolean = false

    interface OnItemCheckListener {
        fun onItemChecked(userId: String?, added: Boolean, position: Int)
    }

    override fun getItemViewType(position: Int): Int {
        // Each position gets its own view type, so onCreateViewHolder receives the position as pos
        // and holders are reused only for the same position.
        return position
    }

    override fun getItemCount(): Int {
        return mUsersList.size
    }

    override fun onBindViewHolder(usersViewHolder: UsersListViewHolder, pos: Int) {
        val product = mUsersList[usersViewHolder.adapterPosition]
        usersViewHolder.bind(product, pos, isSelectedAllClicked)
    }

    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): UsersListViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_users, parent, false)

        return UsersListViewHolder(v, onItemCheckListener)
    }

    /**
     * Adds the given items to the users list
     */
    fun addItems(items: ArrayList<GetUsersModel.User>) {
        this.mUsersList.addAll(ArrayList<GetUsersModel.User>(items))
    }

    fun setSelectedAll(isSelectToggle: Boolean) {
        // The flag becomes true for either toggle value and stays true. For example,
        // setSelectedAll(false) unchecks every user yet still passes true to each bind.
        isSelectedAllClicked = true
        for (user in mUsersList) {
            user.isChecked = isSelectToggle
        }
        notifyDataSetChanged()
    }
}
