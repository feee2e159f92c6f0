/*
 * Binds one event row, showing its title, its formatted date or date range, and its description,
 * and lets a long press start a contextual action mode for deleting events. Selection state is
 * held in a list owned by this holder, toggled by long presses and drawn as a light gray
 * background. Click, long-press and delete actions are forwarded to the adapter's OnEventClick.
 * While the action mode is open, the shared preference flag "isEventDelete" is true; closing the
 * mode clears the list and resets the background.
 */
package com.norvezo.wya.main.events

import android.graphics.Color
import android.os.SystemClock
import android.support.v7.view.ActionMode
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.model.EventListModel
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.Utility

class EventsViewHolder internal constructor(itemView: View, private var onEventClick: EventListAdapter.OnEventClick)

    : RecyclerView.ViewHolder(itemView) {

    private val tvEventTitle: TextView = itemView.findViewById(R.id.tvEventTitle)
    private val tvEventDate: TextView = itemView.findViewById(R.id.tvEventDate)
    private val tvEventDescription: TextView = itemView.findViewById(R.id.tvEventDescription)
    private val llEvent: LinearLayout = itemView.findViewById(R.id.llEvent)
    /**
     * Belongs to this holder alone, so it only ever holds events this row was bound to.
     */
    private val selectedItem = ArrayList<EventListModel.Event>()
    private var mLastClickTime: Long = 0

    /**
     * Toggles membership: a second long press on the same event removes it and restores the white
     * background.
     */
    private fun selectItem(itemDialog: EventListModel.Event) {
        if (selectedItem.contains(itemDialog)) {
            selectedItem.remove(itemDialog)
            llEvent.setBackgroundColor(Color.WHITE)
        } else {
            selectedItem.add(itemDialog)
            llEvent.setBackgroundColor(Color.LTGRAY)
        }
    }

    fun bind(b : EventListModel.Event?) {
        if (b != null) tvEventTitle.setText(b.name)

        // Events of type "multiple" show both dates joined by " to ", and any other type shows
        // only fromDate; any "Z" is stripped from each date string before it is passed to the
        // formatter with the patterns given here.
        if(b!!.type == "multiple"){
            tvEventDate.setText(Utility.formatInputDateToOutputDate(b.fromDate!!.replace("Z", ""), "dd-MM-yyyy", "MMM dd yyyy") + " to " + Utility.formatInputDateToOutputDate(b.toDate!!.replace("Z", ""), "dd-MM-yyyy", "MMM dd yyyy"))
        } else {
            tvEventDate.setText(Utility.formatInputDateToOutputDate(b.fromDate!!.replace("Z", ""), "dd-MM-yyyy", "MMM dd yyyy"))
        }

        tvEventDescription.setText(b.description)

        // Rebinding sets the color from the selection list, because a reused row view otherwise
        // keeps the background of its previous item.
        llEvent.setBackgroundColor(if (selectedItem.contains(b)) Color.LTGRAY else Color.WHITE)

        llEvent.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onEventClick.onClick(b)
            }
        })

        llEvent.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // The adapter receives the callbacks before the item is toggled; returning true
                // consumes the long press so no ordinary click follows.
                onEventClick.onLongClick(actionModeCallbacks)
                selectItem(b)
                return true
            }
        })
    }

    private val actionModeCallbacks: ActionMode.Callback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // Taps within 1000 ms of the previous handled tap are ignored; for example a second
            // tap 400 ms later returns false without calling onDelete again.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return false
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            if (item.itemId == R.id.menu_dialogs_action_delete) {
                // The current selection list is passed to the delete callback, and then the mode
                // is finished.
                onEventClick.onDelete(selectedItem)
                mode.finish()
                return true
            }
            return false
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.action_mode_dialogs, menu)
            SharedPreferenceUtil.putValue("isEventDelete", true)
            return true
        }

        // Runs when the mode ends, whether through the delete action or because the user dismissed
        // it.
        override fun onDestroyActionMode(mode: ActionMode) {
            selectedItem.clear()
            llEvent.setBackgroundColor(Color.WHITE)
            SharedPreferenceUtil.putValue("isEventDelete", false)
        }

        // Returning false tells the framework the menu was not changed after creation.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }
    }

}
