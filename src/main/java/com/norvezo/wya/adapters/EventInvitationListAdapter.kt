/*
 * Shows event invitations as rows with the event name, its creation date and Accept and Reject
 * buttons, and passes each tap to the OnRespond listener set through setOnRespond. It also acts as
 * a SectionIndexer: getSections scans the list and records the first row for each initial letter
 * in mSectionPositions, and getPositionForSection reads that record, so getSections must run
 * first. mItems is force-unwrapped throughout and must not be null.
 */
package com.norvezo.wya.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SectionIndexer
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.model.EventInvitationModel
import com.norvezo.wya.utils.Utility

class EventInvitationListAdapter(context : Context, private var mItems: ArrayList<EventInvitationModel.Event>?) : RecyclerView.Adapter<EventInvitationListAdapter.ViewHolder>(), SectionIndexer {

    private var onrespond: OnRespond? = null
    private var mSectionPositions: ArrayList<Int>? = null
    var context: Context = context

    fun setOnRespond(onrespond: OnRespond) {
        this.onrespond = onrespond
    }

    fun addItems(items: ArrayList<EventInvitationModel.Event>?){
        // Appends a copy of the given items without notifying the RecyclerView, so the caller must
        // trigger a refresh for the new rows to appear.
        this.mItems!!.addAll(ArrayList(items))
    }

    override fun getItemCount(): Int {
        return mItems!!.size
    }

    override fun getSectionForPosition(position: Int): Int {
        return 0
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        // The index comes from the positions that getSections recorded, for example names "Alpha",
        // "Apple", "Beta" give sections ["A", "B"] and positions [0, 2], so section 1 maps to row
        // 2.
        return this.mSectionPositions!!.get(sectionIndex)
    }

    // Index sections by the upper-cased first letter of each event name.
    override fun getSections(): Array<String> {
        val sections = ArrayList<String>(26)
        this.mSectionPositions = ArrayList(26)
        var i = 0
        val size = this.mItems!!.size
        while (i < size) {
            // Every name must be non-null and non-empty because its first character is read
            // directly, and the contains check keeps only the first row for each letter.
            val section = mItems!![i]!!.name!![0].toString().toUpperCase()
            if (!sections.contains(section)) {
                sections.add(section)
                (this.mSectionPositions as ArrayList<Int>).add(i)
            }
            i++
        }
        return sections.toTypedArray()
    }

    override fun onBindViewHolder(holder: EventInvitationListAdapter.ViewHolder?, position: Int) {
        if(holder != null)
        {
            val name = this.mItems!![position]?.name!!
            holder.tvFriendName.text = name

            // The trailing "Z" is removed so that the value matches the input pattern, which has
            // milliseconds and no zone, and the result is shown as day, short month name and year.
            holder.tvDate.text = Utility.formatInputDateToOutputDate(this.mItems!![position]?.createdAt!!.replace("Z",""), "yyyy-MM-dd'T'HH:mm:ss.SSS", "dd MMM yyyy")
        }

        // Position is read from the holder when the row is tapped, and must lie within the list.
        holder!!.btnAccept.setOnClickListener(object :  View.OnClickListener {
            override fun onClick(view: View?) {
                val pos = holder.adapterPosition
                // adapterPosition is NO_POSITION while the row is detached or an adapter update is
                // still pending.
                if(pos != RecyclerView.NO_POSITION && pos < mItems!!.size)
                {
                    // setOnRespond must have been called before any tap, because the listener is
                    // force-unwrapped.
                    onrespond!!.onAccept(
                        mItems!!.get(pos)
                    )
                }
            }
        })
        holder!!.btnReject.setOnClickListener(object :  View.OnClickListener {
            override fun onClick(view: View?) {
                val pos = holder.adapterPosition
                if(pos != RecyclerView.NO_POSITION && pos < mItems!!.size)
                {
                    onrespond!!.onReject(
                        mItems!!.get(pos)
                    )
                }
            }
        })

    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): EventInvitationListAdapter.ViewHolder {
        val ret: ViewHolder?
        val inflater = LayoutInflater.from(parent!!.context)
        val view = inflater.inflate(R.layout.item_event_invitation_list, parent, false)
        ret = ViewHolder(view)
        return ret
    }

    /**
     * Finds the row's views once when the holder is created, so binding only sets text and
     * listeners.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvFriendName: TextView = view.findViewById(R.id.tvFriendName)
        val btnAccept: Button = view.findViewById(R.id.btnAccept)
        val btnReject: Button = view.findViewById(R.id.btnReject)
        val tvDate: TextView = view.findViewById(com.norvezo.wya.production.R.id.tvDate)
    }

    /**
     * Receives the event of the row whose Accept or Reject button was tapped.
     */
    interface OnRespond {
        fun onAccept(eventInvitation: EventInvitationModel.Event?)
        fun onReject(eventInvitation: EventInvitationModel.Event?)
    }
}
