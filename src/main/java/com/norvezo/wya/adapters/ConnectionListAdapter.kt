/*
 * Shows a RecyclerView list of connections: each row has a name, a profile picture loaded with
 * Glide and accept and reject buttons. The list is held by reference, so changes made through it
 * or through addItems also reach the caller's list. Taps pass the row's ConnectionList to the
 * OnRespond callback, which must be set through setOnRespond before any button is tapped.
 */
package com.norvezo.wya.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.norvezo.wya.R
import com.norvezo.wya.model.ConnectionList

@Suppress("DEPRECATION")
class ConnectionListAdapter(var context: Context, private var mItems: ArrayList<ConnectionList>) :
    RecyclerView.Adapter<ConnectionListAdapter.ViewHolder>() {

    /**
     * Null until setOnRespond is called, and the click handlers dereference it with !!, so a tap
     * before that throws.
     */
    private var onRespond: OnRespond? = null

    /**
     * Appends to the list the adapter was built with, which is also the caller's list. It does not
     * notify the RecyclerView, so the caller must do that for new rows to appear.
     */
    fun addItems(items: ArrayList<ConnectionList>) {
        mItems.addAll(ArrayList(items))
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(b: ViewHolder?, position: Int) {
        b?.let {
            // A null name makes binding throw. A null userImage counts as empty and gets the
            // default picture.
            val name = mItems[position].name!!
            val userImage = mItems[position].userImage ?: ""
            b.tvFriendName.text = name
            // Users without a picture get the default profile image
            val url = if (userImage.isEmpty()) "https://images.example/profile-pic/default" else userImage
            // Switches between the two image views: a successful load shows ivFriendImage and
            // hides the fallback view. Returning false lets Glide still draw the image into its
            // target.
            Glide.with(context).load(url).listener(object : RequestListener<String, GlideDrawable> {
                override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                    b.ivFriendImage.visibility = View.VISIBLE
                    b.tvFriendImage.visibility = View.GONE
                    return false
                }

                // When the load fails, the default picture goes into tvFriendImage, which is then
                // shown in place of ivFriendImage.
                override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                    Glide.with(context).load("https://images.example/profile-pic/default").into(b.tvFriendImage)
                    b.ivFriendImage.visibility = View.GONE
                    b.tvFriendImage.visibility = View.VISIBLE
                    return false
                }

            }).dontTransform().into(b.ivFriendImage)

            b.btnAccept.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The position is read at click time. The checks drop clicks on a row that
                    // is no longer in the list.
                    val pos = b.adapterPosition
                    if (pos >= 0 && mItems.size > pos)
                        onRespond!!.onAccept(mItems[pos])
                }
            })

            b.btnReject.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val pos = b.adapterPosition
                    if (pos >= 0 && mItems.size > pos)
                        onRespond!!.onReject(mItems[pos])
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // Assumes a non-null parent. The attach flag is false because RecyclerView attaches row
        // views itself.
        val view = LayoutInflater.from(parent!!.context).inflate(com.norvezo.wya.R.layout.item_connections_list, parent, false)
        return ViewHolder(view)
    }

    fun setOnRespond(onRespond: OnRespond) {
        this.onRespond = onRespond
    }

    /**
     * Each lookup uses !!, so building a holder throws if the row layout lacks any of these ids.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvFriendName = view.findViewById<TextView>(R.id.tvFriendName)!!
        val ivFriendImage = view.findViewById<ImageView>(R.id.ivFriendImage)!!
        val tvFriendImage = view.findViewById<ImageView>(R.id.tvFriendImage)!!
        val btnAccept = view.findViewById<ImageView>(R.id.btnAccept)!!
        val btnReject = view.findViewById<ImageView>(R.id.btnReject)!!
    }

    /**
     * Each method gets the item of the tapped row, looked up at the time of the click.
     */
    interface OnRespond {
        fun onAccept(connectionData: ConnectionList)
        fun onReject(connectionData: ConnectionList)
    }
}
