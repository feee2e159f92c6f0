/*
 * Shows a list of observees as rows with a name, a profile picture or a generated letter image,
 * and a live countdown of their remaining time. Binding a row starts a per-holder CountDownTimer
 * that decrements the observee's own remainingTime each second, and when it runs out the adapter
 * sends an observerId payload through TimerInterface. addLocationPoints merges server JSON into
 * the items by invite id and refreshes the list, which restarts timers from the new values.
 * getSections must run before getPositionForSection, because it builds the section positions that
 * the latter reads.
 */
package com.norvezo.wya.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SectionIndexer
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norvezo.wya.R
import com.norvezo.wya.model.InvitesModel.AllInvites
import com.norvezo.wya.utils.CustomTypeface
import com.norvezo.wya.utils.Utility

import de.hdodenhof.circleimageview.CircleImageView

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HomeObserveeListAdapter(var context: Context, private var mItems: ArrayList<AllInvites.Observee>?, private var isHome: Boolean, private val timerInterface: TimerInterface? = null) : RecyclerView.Adapter<HomeObserveeListAdapter.ViewHolder>(), SectionIndexer {

    /**
     * First list index for each section letter; it stays null until getSections has run.
     */
    private var mSectionPositions: ArrayList<Int>? = null
    private var onItemClickListener: OnItemClickListener? = null

    private var row_index: Int = 0

    /**
     * Every holder bound so far, kept so detaching can cancel all running timers; entries are only
     * removed on detach.
     */
    private val boundHolders = HashSet<ViewHolder>()

    /**
     * Each position is its own view type, so a holder is only reused for the same position it was
     * created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {

        val inflater = LayoutInflater.from(parent!!.context)
        val holder = ViewHolder(inflater.inflate(R.layout.item_home_observee, parent, false))
        CustomTypeface.setCustomTypeface(context, holder.tvFriendName, context.getString(R.string.san_francisco_medium))
        return holder
    }

    fun setItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun getItemCount(): Int = mItems!!.size

    interface OnItemClickListener {
        fun onItemClick(observee: AllInvites.Observee?)
    }

    /**
     * The holder owns its countdown so a rebind can cancel the old timer before starting a new
     * one.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

         val linearObserveeItem: RelativeLayout = view.findViewById(R.id.linearObserveeItem)
         val tvFriendName: TextView = view.findViewById(R.id.tvFriendName)
         val tvRemainingTime: TextView = view.findViewById(R.id.tvRemainingTime)
         val tvFriendImage: ImageView = view.findViewById(R.id.tvFriendImage)
         val ivFriendImage: CircleImageView = view.findViewById(R.id.ivFriendImage)

         var timer: CountDownTimer? = null
    }

    override fun onBindViewHolder(b: ViewHolder?, @SuppressLint("RecyclerView") position: Int) {
        if (b != null) {
            val c = mItems!![position]

            // Cancelling first keeps two timers from writing to the same TextView after a rebind.
            if (b.timer != null) b.timer?.cancel()
            boundHolders.add(b)


            // Items with no time left just show zero here, and no socket call is made from this
            // path.
            if (c!!.remainingTime > 0) {

                Log.d("remainingTime", "" + c.remainingTime)

                // onTick shows the current value and then decrements the model, so a later rebind
                // resumes from the decremented count. For remainingTime 90 the timer runs 90000 ms
                // in 1000 ms steps.
                b.timer = object : CountDownTimer((c.remainingTime.times(1000)).toLong(), 1000) {
                    override fun onFinish() {
                        b.timer?.cancel()
                        // Passing 0 makes updateTime show "00:00 min" and send the observerId
                        // event through timerInterface.
                        updateTime(b.tvRemainingTime, 0, c._id!!)
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        updateTime(b.tvRemainingTime, c.remainingTime, c._id!!)
                        c.remainingTime = c.remainingTime.minus(1)
                    }
                }.start()
            } else b.tvRemainingTime.text = "00:00 min"

            // Home rows use black text and all other rows use white.
            b.tvFriendName.setTextColor(ContextCompat.getColor(context, if (isHome) R.color.black else R.color.white))

            val name = mItems!![position]?.name!!
            b.tvFriendName.text = name
            // Fall back to a default profile picture when the observee has none
            if (mItems!![position]?.userImage == null || mItems!![position]?.userImage?.length ?: 0 == 0) {
                mItems!![position]?.userImage = "https://cdn.example/profile-pic/default-avatar"
            }

            // Both listener methods return false, so Glide still handles the result on its own. A
            // loaded image shows the circle view, and a failed load falls back to the generated
            // letter image.
            if (mItems!![position]?.userImage != null) Glide.with(context).load(mItems!![position]?.userImage).listener(object : RequestListener<String, GlideDrawable> {
                override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                    b.ivFriendImage.visibility = View.VISIBLE
                    b.tvFriendImage.visibility = View.GONE
                    return false
                }

                override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                    showPlaceHolder(b, name)
                    return false
                }

            }).dontTransform().into(b.ivFriendImage) else showPlaceHolder(b, name)

            // Clicks act only on the home list: the row index is stored, every row is rebound, and
            // the listener gets the item. A listener must be set beforehand.
            b.linearObserveeItem.setOnClickListener {
                if (isHome) {
                    row_index = position
                    notifyDataSetChanged()
                    onItemClickListener!!.onItemClick(mItems!![position])
                }
            }

            if (isHome) {

            } else {

            }

        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView?) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Stops every timer so no ticks update views after the adapter leaves the RecyclerView.
        for (h in boundHolders) h.timer?.cancel()
        boundHolders.clear()
    }

    /**
     * Formats seconds as "MM:SS min" for positive values. Zero or less shows "00:00 min" and sends
     * {"observerId": _id} to timerInterface; if timerInterface is null, nothing is sent.
     */
    private fun updateTime(tvRemainingTime: TextView, remainingTime: Int, _id: String) {

        var t: String

        if (remainingTime > 0) {

            // Under a minute the minutes part is fixed at "00", so 7 becomes "00:07 min".
            if (remainingTime < 60) t = "00:" + if (remainingTime < 10) "0$remainingTime" else "$remainingTime"
            else {
                // For 125 seconds: minutes 2, wholeMinutes 120, seconds 5, giving "02:05 min".
                val minutes = remainingTime / 60
                val wholeMinutes = (minutes * 60)

                val seconds = remainingTime - wholeMinutes

                t = if (minutes < 10) {
                    if (seconds >= 10) "0${minutes}:$seconds" else "0${minutes}:0${seconds}"

                } else {
                    // At 10 minutes or more there is no leading zero, so 605 becomes "10:05 min".
                    if (seconds >= 10) "${minutes}:$seconds" else "${minutes}:0${seconds}"
                }
            }
            t = "$t min"
        } else {
            val data = JSONObject()
            data.put("observerId", _id)
            timerInterface?.callSocket(data)
            t = "00:00 min"
        }
        tvRemainingTime.text = t
    }

    /**
     * Builds a letter image from the name and swaps it in place of the circle image view.
     */
    private fun showPlaceHolder(b: ViewHolder?, name: String) {
        val generator = Utility.getDrawableWithText(name)
        b!!.tvFriendImage.setImageDrawable(generator)
        b.ivFriendImage.visibility = View.GONE
        b.tvFriendImage.visibility = View.VISIBLE
    }

    fun addItems(items: ArrayList<AllInvites.Observee>?) {
        // Appends a copy of the given items without notifying the adapter, so the caller has to
        // refresh the list.
        mItems!!.addAll(ArrayList(items))
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        return mSectionPositions!![sectionIndex]
    }

    override fun getSectionForPosition(position: Int): Int {
        // Every position reports section 0.
        return 0
    }

    override fun getSections(): Array<String> {
        val sections = ArrayList<String>(26)
        mSectionPositions = ArrayList(26)
        val size = mItems!!.size
        var i = 0
        while (i < size) {
            // The section key is the upper-cased first character of the name, so each name must be
            // non-empty. For "amy", "Bob", "alex" the sections are A and B at positions 0 and 1,
            // and "alex" adds nothing.
            val section = mItems!![i]!!.name!![0].toString().toUpperCase()
            if (!sections.contains(section)) {
                sections.add(section)
                (mSectionPositions as ArrayList<Int>).add(i)
            }
            i++
        }
        return sections.toTypedArray()
    }

    fun addLocationPoints(arrLocationPoint: JSONArray, activity: Activity?) {

        val gson = Gson()
        val listType = object : TypeToken<List<AllInvites.Observee.LatLong>>() {

        }.type
        // Each JSON object is matched by its "_id" against the observee's inviteId.
        for (i in 0 until arrLocationPoint.length()) {
            val jsonObject = arrLocationPoint.getJSONObject(i)
            for (observee in mItems!!) {

                if (jsonObject.optString("_id", "") == observee!!.inviteId) {
                    try {
                        // Gson turns the "data" array into LatLong objects. A missing "data" array
                        // throws before either field is assigned, so that observee keeps its old
                        // values.
                        observee.data = gson.fromJson<ArrayList<AllInvites.Observee.LatLong>>(jsonObject.getJSONArray("data").toString(), listType)
                        // A missing remainingTime becomes 0, which shows zero on the next bind.
                        observee.remainingTime = jsonObject.optInt("remainingTime", 0)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }

        }
        // The refresh runs on the UI thread, and a null activity means no refresh happens.
        activity?.runOnUiThread { notifyDataSetChanged() }
    }

    fun addCurrentLocationToSelfUser(location: Location) {
    }

    /**
     * Receives the payload built in updateTime when a countdown reaches zero.
     */
    interface TimerInterface{
        fun callSocket(data: JSONObject)
    }


}
