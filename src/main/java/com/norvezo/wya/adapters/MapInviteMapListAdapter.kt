/*
 * Drives a RecyclerView that mixes map rows, one per observee, with an ads row whose item is a
 * list of ads. Each map row owns a MapFragment, added into a container whose id comes from the
 * observee, and shows the observee's latest location with a picture marker drawn from an inflated
 * view. The ads row shows one ad at a time, and a CountDownTimer advances adsCount after each ad's
 * duration. After a full pass through the ads, if there are six or more items, the hidden last
 * item may be swapped into view. StopAdsTimer and StartAdsTimer events on the default EventBus
 * stop and resume the rotation, and the add methods update location data in mItems in place.
 */
package com.norvezo.wya.adapters

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norvezo.wya.R
import com.norvezo.wya.main.chat.AttachmentImageActivity
import com.norvezo.wya.main.event_bus.FinishImageAdsActivity
import com.norvezo.wya.main.event_bus.StartAdsTimer
import com.norvezo.wya.main.event_bus.StopAdsTimer
import com.norvezo.wya.main.invite.InviteActivity
import com.norvezo.wya.main.invite.InviteDetailActivity
import com.norvezo.wya.main.invite.VideoAdsPlayerActivity
import com.norvezo.wya.model.AdsModel
import com.norvezo.wya.model.InvitesModel
import com.norvezo.wya.utils.Utility

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Collections
import java.util.Random
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * mItems is kept as the same list object the caller passed in, and both this adapter and the
 * caller change it. viewHeight is the total height that the visible rows share.
 */
class MapInviteMapListAdapter(var context: Context, private var mItems: ArrayList<Any>,
                              private var viewHeight: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TAG = MapInviteMapListAdapter::class.java.simpleName
    private var onClickListener: OnClickListener? = null
    /**
     * Slot of the held-out item, set in init and again before each swap in onFinish, since the
     * activity changes mItems directly.
     */
    private var outSiteIndex: Int = 0
    /**
     * Slot that takes the held-out item at the next swap in onFinish. It starts at 0, becomes the
     * last swapped-in index, and is reset to 0 once it reaches outSiteIndex.
     */
    private var oldIndex: Int = 0
    /**
     * Used for every camera move in this adapter, whether on first bind, on rebind or after a
     * marker is added.
     */
    val ZOOM_LEVEL = 19f
    private val eventBus: EventBus = EventBus.getDefault()
    val handler = Handler()
    /**
     * Index in ads of the ad now on screen. It is shared by the bind, the timer's onFinish and the
     * video click, and each of them wraps it back to 0 at the end of the list.
     */
    private var adsCount = 0
    /**
     * Holds the one timer of the ad rotation. stopCountDownTimer and StopAdsTimer cancel it and
     * set it to null.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Ads list taken from the last bound ads row, kept so that StartAdsTimer can resume without a
     * bind.
     */
    private var ads: ArrayList<AdsModel.Ads>? = null
    /**
     * Holder that last bound the ads row, which the timer, StartAdsTimer and releasePlayer work
     * on.
     */
    private var adsViewHolder: AdsViewHolder?= null
    /**
     * Last value returned by getItemCount, read by setMapFragmentSize and setAdsLayoutSize to pick
     * row heights.
     */
    private var actualItemSize = 0


    init {

        // The last item is kept outside the reported item count
        outSiteIndex = mItems.size-1


    }

    interface OnClickListener {
        fun onVideoFullScreen(videoUri: Uri, toggle: Int, currentWindow: Long)
        fun onVideoClose()
    }

    /**
     * An observee gives type 1 and an ads list gives type 2. onCreateViewHolder and
     * onBindViewHolder branch on these codes.
     */
    override fun getItemViewType(position: Int): Int {
        val viewType: Int
        val item = getItem(position)
        viewType = when (item) {
            is InvitesModel.AllInvites.Observee -> {
                1
            }
            is ArrayList<*> -> {
                2
            }
            else -> {
                position
            }
        }
        return viewType
    }

    fun getItem(position: Int): Any {
        return mItems.get(position)
    }

    override fun getItemCount(): Int {
        // From six items on, the last item is left out of the count
        if(mItems.size>=6){
            // Example: with 7 items the count is 6, so only indexes 0 to 5 are shown and index 6
            // waits to be swapped in.
            actualItemSize = mItems.size -1
            return mItems.size -1}
        else {
            actualItemSize = mItems.size
            return mItems.size
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // Registers lazily on the first holder creation, and again after a StopAdsTimer event has
        // unregistered the adapter.
        if (!eventBus.isRegistered(this))
            eventBus.register(this)

        val inflater = LayoutInflater.from(parent!!.context)
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            1 -> {
                val view = inflater.inflate(R.layout.item_invite_map, parent, false)
                viewHolder = MapViewHolder(view)
            }
            2 -> {
                val view = inflater.inflate(R.layout.item_invite_ads, parent, false)
                viewHolder = AdsViewHolder(view)

            }
            else -> {
                val view = inflater.inflate(R.layout.item_invite_map, parent, false)
                viewHolder = MapViewHolder(view)
            }
        }
        return viewHolder
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        when (getItemViewType(position)) {

            1 -> {
                Log.i(TAG, "onBindViewHolder MAP")

                val observee = mItems[position] as InvitesModel.AllInvites.Observee
                // The last point in data is the newest, because addUpdatedLocationPoint appends to
                // the end.
                if (observee.data.size > 0) {
                    val lp = observee.data[observee.data.size - 1]
                    // Points store latitude and longitude as strings, so each must be non-null and
                    // numeric or this line throws.
                    val latitude = lp.latitude!!.toDouble()
                    val longitude = lp.longitude!!.toDouble()
                    setLocation(LatLng(latitude, longitude), holder as MapViewHolder, position)
                } else
                    setLocation(LatLng(0.0, 0.0), holder as MapViewHolder, position)
            }

            2 -> {

                Log.i(TAG, "onBindViewHolder ADS adsCount:$adsCount")
                // The ads row is set up and its timer restarted while the rotation is on its
                // first ad or when a new holder shows the row; rebinding the same holder later in
                // the cycle leaves the running timer alone.
                if (adsCount == 0 || holder !== adsViewHolder) {
                    adsViewHolder = holder as AdsViewHolder
                    ads = mItems[position] as ArrayList<AdsModel.Ads>
                    setAdsLayoutSize(holder)
                    // Cancels the earlier timer before a new one is made, so the rotation has a
                    // single timer.
                    stopCountDownTimer()
                    if(ads!!.size>0){
                    // Keeps adsCount inside the list, e.g. adsCount 3 on a list that is now 2 long
                    // restarts at 0.
                    if (adsCount >= ads!!.size) adsCount = 0
                    startCountDownTimer(holder, ads!!)}
                }
            }

        }
    }


    @Subscribe
    fun onEvent(`object`: Any) {

        // Stops the rotation fully: it releases the player, unregisters from the bus and cancels
        // the timer. onCreateViewHolder registers the adapter again later.
        if (`object` is StopAdsTimer) {
            Log.i(TAG, "onEvent StopAdsTimer")
            releasePlayer()
            eventBus.unregister(this)
            if (countDownTimer != null) {
                countDownTimer!!.cancel()
                countDownTimer = null
            }
        } else if (`object` is StartAdsTimer) {

            // Resumes at the current adsCount with the stored holder and list. It does nothing
            // until an ads row has been bound.
            Log.i(TAG, "onEvent StartAdsTimer")
            if(adsViewHolder!=null && ads!=null)
                startCountDownTimer(adsViewHolder!!,ads!!)

        }

    }

    /**
     * Does nothing until an ads row has been bound.
     */
    private fun releasePlayer() {

        // The field is set to null after release, so a second call does nothing.
        if (adsViewHolder?.player != null) {
            adsViewHolder!!.player!!.release()
            adsViewHolder!!.player = null
        }
    }


    /**
     * Holds a map row. googleMapItem stays null until getMapAsync delivers the map for this
     * holder.
     */
    class MapViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val mainLayout: FrameLayout = view.findViewById(com.norvezo.wya.production.R.id.mainLayout)
        /**
         * Each holder creates its own fragment, so recycled holders keep their map and do not
         * build a new one.
         */
        val mapFragment: MapFragment = MapFragment.newInstance()
        var googleMapItem: GoogleMap? = null
        /**
         * Guards the fragment transaction so the same fragment is added only once per holder.
         */
        var isMapFragmentAdded = false
    }

    class AdsViewHolder(view: View)  : RecyclerView.ViewHolder(view){
        val adsLayout: CardView = view.findViewById(R.id.adsLayout)
        val imgAds: ImageView = view.findViewById(R.id.imgAds)
        val rlVideoAds: RelativeLayout = view.findViewById(R.id.rlVideoAds)
        val rlImageAds: RelativeLayout = view.findViewById(R.id.rlImageAds)
        val videoViewAds: VideoView = view.findViewById(com.norvezo.wya.production.R.id.videoViewAds)
        val webAds: WebView = view.findViewById(R.id.webAds)
        val pbImageAds: ProgressBar = view.findViewById(R.id.pbImageAds)
        val pbVideoAds: ProgressBar = view.findViewById(com.norvezo.wya.production.R.id.pbVideoAds)
        var textureView: TextureView? =null
        var player: SimpleExoPlayer? = null
    }


    /**
     * On the first bind it adds the fragment and waits for the map. On later binds it reuses the
     * map, clearing and redrawing the camera and the marker.
     */
    private fun setLocation(latLng: LatLng, holder: MapViewHolder, position: Int) {

        if (mItems[position] is InvitesModel.AllInvites.Observee) {

            val item = mItems[position] as InvitesModel.AllInvites.Observee
            // The container gets the observee's qbId as its view id, so qbId must parse as an Int.
            // The callback check below compares against this id to see which bind is current.
            holder.mainLayout.id = item.qbId.toInt()
            setMapFragmentSize(holder)
            if (holder.googleMapItem == null) {

                if (!holder.isMapFragmentAdded) {
                    (context as Activity).fragmentManager.beginTransaction()
                            .add(holder.mainLayout.id, holder.mapFragment).commit()
                    holder.isMapFragmentAdded = true
                }
                // A rebind can queue getMapAsync again before the map is ready, so only a callback
                // from the holder's latest bind sets up the camera and the marker.
                holder.mapFragment.getMapAsync { googleMap ->
                    if (holder.googleMapItem == null && holder.mainLayout.id == item.qbId.toInt()) {
                        val uiSettings = googleMap.uiSettings
                        // Removes the Open with Google Map option on the map
                        uiSettings.isMapToolbarEnabled = false
                        holder.googleMapItem = googleMap
                        holder.googleMapItem!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_LEVEL))
                        showPictureAsMarker(holder, latLng, position)
                    }

                    // adapterPosition is read when the map is tapped, so the click opens whatever
                    // item the holder shows at that moment.
                    holder.googleMapItem?.setOnMapClickListener { startMapDetailActivity(holder.adapterPosition) }
                }
            } else {
                // Removes markers from the previous item this holder showed.
                holder.googleMapItem!!.clear()
                // A point of 0.0 latitude is the fallback for no data, so here the map is left
                // cleared with no marker.
                if (latLng.latitude != 0.0) {
                    holder.googleMapItem!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_LEVEL))
                    showPictureAsMarker(holder, latLng, position)
                }
            }
        }
    }

    /**
     * Example: with 5 visible items each map row gets viewHeight/3. With 6 or more, the row keeps
     * its layout height.
     */
    private fun setMapFragmentSize(holder: MapViewHolder) {
        Log.e(TAG, "MapFragment mItems size:$actualItemSize")
        val layoutParams = holder.mainLayout.layoutParams
         when(actualItemSize){
             1->{layoutParams.height = viewHeight }
             2,3,4->{layoutParams.height = viewHeight/2}
             5->{layoutParams.height = viewHeight/3}
             else->{return}
         }
        holder.mainLayout.layoutParams = layoutParams
    }

    /**
     * Uses the same height rules as setMapFragmentSize, so the ads row matches the map rows.
     */
    private fun setAdsLayoutSize(holder: AdsViewHolder) {
        Log.e(TAG, "AdLayout mItems size:$actualItemSize")
        val layoutParams = holder.adsLayout.layoutParams
        when(actualItemSize){
            1->{layoutParams.height = viewHeight }
            2,3,4->{layoutParams.height = viewHeight/2}
            5->{layoutParams.height = viewHeight/3}
            else->{return}
        }
        holder.adsLayout.layoutParams = layoutParams
    }

    /**
     * Builds a marker whose icon is an inflated view holding the observee's picture, or a lettered
     * placeholder if loading the picture fails.
     */
    private fun showPictureAsMarker(holder: MapViewHolder, latLng: LatLng, position: Int) {

        if (mItems[position] is InvitesModel.AllInvites.Observee) {
            val item = mItems[position] as InvitesModel.AllInvites.Observee
            val inflater = context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The view is inflated with no parent and is never attached. getMarkerBitmapFromView
            // measures it and draws it into a bitmap.
            val customMarkerView = inflater.inflate(R.layout.view_custom_marker, null)
            val markerImageView = customMarkerView.findViewById<CircleImageView>(R.id.ivInvitee)
            val txtFirstLetter = customMarkerView.findViewById<TextView>(com.norvezo.wya.production.R.id.txtFirstLetter)
            // A missing or empty picture is replaced on the item itself with a default image
            // address, so later binds load that address.
            if (item.userImage == null || item.userImage!!.isEmpty()) {
                item.userImage = "https://media-host.example/profile-pic/default-avatar"
            }
            if (item.userImage!!.isNotEmpty()) {
                // Glide loads into markerImageView, and the listener builds the marker only after
                // the image is set, so the bitmap includes it.
                Glide.with(context).load(item.userImage).diskCacheStrategy(DiskCacheStrategy.ALL).listener(object : RequestListener<String, GlideDrawable> {
                    override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                        // Returning false lets Glide continue with its own failure handling after
                        // the placeholder is shown.
                        showPlaceHolder(holder, position, markerImageView, latLng, txtFirstLetter, customMarkerView)
                        return false
                    }

                    override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                        markerImageView.setImageDrawable(resource)
                        // Clear markers left from an earlier bind of this holder
                        holder.googleMapItem!!.clear()
                        // The icon is a snapshot of the view at this moment, and later changes to
                        // the view do not update the marker.
                        holder.googleMapItem!!.addMarker(MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(customMarkerView))))
                        holder.googleMapItem!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_LEVEL))
                        // Returning false lets the map also run its default marker-click behaviour
                        // after the detail screen opens.
                        holder.googleMapItem!!.setOnMarkerClickListener {
                            startMapDetailActivity(holder.adapterPosition)
                            false
                        }

                        return false
                    }

                }).dontTransform().into(markerImageView)
            } else {
                showPlaceHolder(holder, position, markerImageView, latLng, txtFirstLetter, customMarkerView)
            }
        }

    }

    /**
     * Draws a coloured circle with the first letter of the observee's name and uses it as the
     * marker icon.
     */
    private fun showPlaceHolder(holder: MapViewHolder, position: Int, markerImageView: CircleImageView,
                                latLng: LatLng, txtFirstLetter: TextView, customMarkerView: View) {
        if (mItems[position] is InvitesModel.AllInvites.Observee
                ) {
            val `object` = mItems[position]
            val name = (`object` as InvitesModel.AllInvites.Observee).name

            // name must be non-null here, or the !! throws.
            Utility.setRandomBackgroundToImageContact56dp(markerImageView, name!!)
            txtFirstLetter.visibility = View.VISIBLE
            // An empty name leaves the letter text as it was in the inflated layout.
            if (name.isNotEmpty()) {
                txtFirstLetter.text = name.substring(0, 1).toUpperCase()
            }
            markerImageView.setImageResource(R.drawable.tags_rounded_corners56dp)

            // Clear markers left from an earlier bind of this holder

            holder.googleMapItem!!.clear()
            holder.googleMapItem!!.addMarker(MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(customMarkerView))))
            holder.googleMapItem!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_LEVEL))
            // Returning true consumes the click, so the map's default marker-click behaviour does
            // not run.
            holder.googleMapItem!!.setOnMarkerClickListener {
                startMapDetailActivity(holder.adapterPosition)
                true
            }

        }
    }

    /**
     * Renders a view that was never attached into an ARGB_8888 bitmap at its natural size.
     */
    private fun getMarkerBitmapFromView(customMarkerView: View): Bitmap {

        // UNSPECIFIED lets the view take its wrap-content size, which then sets the layout bounds
        // and the bitmap size.
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        customMarkerView.layout(0, 0, customMarkerView.measuredWidth, customMarkerView.measuredHeight)
        customMarkerView.buildDrawingCache()
        val returnedBitmap = Bitmap.createBitmap(customMarkerView.measuredWidth, customMarkerView.measuredHeight,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val drawable = customMarkerView.background
        drawable?.draw(canvas)
        customMarkerView.draw(canvas)
        return returnedBitmap
    }

    /**
     * Shows the ad at adsCount by turning on the layout for its type and hiding the others. Type
     * names are compared exactly, so an unknown type changes no view.
     */
    private fun setUpcomingAds(adsList: ArrayList<AdsModel.Ads>, adsViewHolder: AdsViewHolder): Boolean

    {
        if (adsList[adsCount].type == "Image") {

            Log.e(TAG, "ADS_TYPE_IMAGE")
            adsViewHolder.rlImageAds.visibility = View.VISIBLE
            adsViewHolder.rlVideoAds.visibility = View.GONE
            adsViewHolder.webAds.visibility = View.GONE
            // adsCount is read when the image is tapped, so the full-screen screen opens whatever
            // ad index is current then.
            adsViewHolder.imgAds.setOnClickListener {
                val intent = Intent(context, AttachmentImageActivity::class.java)
                intent.putExtra("extra_url", adsList[adsCount].content)
                context.startActivity(intent)
            }
            adsViewHolder.pbImageAds.visibility = View.VISIBLE
            Glide.with(context.applicationContext)
                    .load(adsList[adsCount].content)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(object : RequestListener<String, GlideDrawable> {
                        override fun onException(e: Exception, model: String, target: Target<GlideDrawable>, isFirstResource: Boolean): Boolean {
                            Log.i(TAG, "Error:${e.printStackTrace()}")
                            adsViewHolder.pbImageAds.visibility = View.GONE
                            return false
                        }

                        override fun onResourceReady(resource: GlideDrawable, model: String, target: Target<GlideDrawable>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                            adsViewHolder.pbImageAds.visibility = View.GONE
                            return false
                        }
                    })
                    .into(adsViewHolder.imgAds)
            return false

        } else if (adsList[adsCount].type == "Text") {

            Log.e(TAG, "ADS_TYPE_TEXT")
            adsViewHolder.rlVideoAds.visibility = View.GONE
            adsViewHolder.rlImageAds.visibility = View.GONE
            adsViewHolder.webAds.visibility = View.VISIBLE
            // Text ads hold HTML, which the WebView renders from the string directly.
            adsViewHolder.webAds.loadData(adsList[adsCount].content, "text/html; charset=utf-8",
                    "UTF-8")
            return false

        } else if (adsList[adsCount].type == "Video") {

            Log.e(TAG, "ADS_TYPE_VIDEO")
            // Cancels whatever timer countDownTimer holds at this moment.
            if (countDownTimer != null) {
                countDownTimer?.cancel()
                countDownTimer = null
            }
            adsViewHolder.webAds.visibility = View.GONE
            adsViewHolder.rlVideoAds.visibility = View.VISIBLE
            adsViewHolder.rlImageAds.visibility = View.GONE
            adsViewHolder.videoViewAds.visibility = View.VISIBLE
            adsViewHolder.pbVideoAds.visibility = View.VISIBLE
            // Playback starts right away, and the progress bar stays until the prepared player
            // reports a video size.
            adsViewHolder.videoViewAds.setVideoURI(Uri.parse(adsList[adsCount].content))
            adsViewHolder.videoViewAds.start()
            adsViewHolder.videoViewAds.setOnPreparedListener { mp ->
                mp.setOnVideoSizeChangedListener { _, _, _ -> adsViewHolder.pbVideoAds.visibility = View.GONE }
                // The progress bar follows buffering, showing while data loads and hiding when it
                // resumes.
                mp.setOnInfoListener { _, what, _ ->
                    when (what) {
                        MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                            adsViewHolder.pbVideoAds.visibility = View.VISIBLE; false
                        }
                        MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                            adsViewHolder.pbVideoAds.visibility = View.GONE; false
                        }
                        else -> false
                    }
                }
            }
            // A tap stops the rotation, hands the video to a full-screen screen, and moves
            // adsCount on, e.g. from 2 to 0 with 3 ads, so the next start shows the following ad.
            adsViewHolder.rlVideoAds.setOnClickListener {
                stopCountDownTimer()
                adsViewHolder.videoViewAds.visibility = View.GONE
                adsViewHolder.videoViewAds.setVideoURI(null)
                val intent = Intent(context, VideoAdsPlayerActivity::class.java)
                intent.putExtra("video_uri", Uri.parse(adsList[adsCount].content))
                context.startActivity(intent)
                adsCount++
                if (adsCount >= adsList.size) adsCount = 0
                return@setOnClickListener
            }
            // When playback ends the view is toggled and its URI is cleared, so the video does not
            // replay.
            adsViewHolder.videoViewAds.setOnCompletionListener {
                adsViewHolder.videoViewAds.visibility = View.GONE
                adsViewHolder.videoViewAds.visibility = View.VISIBLE
                adsViewHolder.videoViewAds.setVideoURI(null)
            }

        }
        return true
    }


    /**
     * Shows the current ad, then runs a timer for that ad's duration. onFinish moves to the next
     * ad and calls this method again, so the rotation is a chain of one-shot timers.
     */
    private fun startCountDownTimer(holder: AdsViewHolder, adsList: ArrayList<AdsModel.Ads>) {

        Log.i(TAG, "mItems.size" + mItems.size)
        (context as Activity).runOnUiThread { setUpcomingAds(adsList, holder) }
        // duration is in seconds, e.g. 10 gives a 10000 ms timer that ticks every 1000 ms. A
        // duration of 0 finishes at once.
        countDownTimer = object : CountDownTimer( adsList[adsCount].duration.toLong() * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Seconds left within the current minute, e.g. 75000 ms gives 75 - 60 = 15.
                val remainSeconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                Log.e(TAG, "remainSeconds:$remainSeconds")
            }

            override fun onFinish() {
                stopCountDownTimer()
                // The type is checked before adsCount moves on, so it is the type of the ad that
                // just ended.
                if (adsList[adsCount].type == "Image") {
                    eventBus.post(FinishImageAdsActivity())
                }
                // Wraps to 0 after the last ad, e.g. 3 ads go 0, 1, 2, 0. A reordering of rows is
                // tried only on that wrap.
                adsCount++
                if (adsCount >= adsList.size) {
                    adsCount = 0
                    // Only with six or more items, the same limit as in getItemCount, is there a
                    // hidden last item to bring in.
                    if(mItems.size>0 && mItems.size>5) {
                        outSiteIndex = mItems.size-1
                        if (oldIndex >= outSiteIndex) oldIndex = 0
                val rnd = Random()
                // nextInt(size-1) gives 0 to size-2, so the hidden slot itself is never picked.
                val newIndex = rnd.nextInt(mItems.size-1)
                        // The ads row is never chosen to leave, and picking oldIndex again skips
                        // the swap for this round.
                        if (oldIndex != newIndex && mItems[newIndex] !is ArrayList<*>) {
                            // Example with 7 items: oldIndex 0, newIndex 3. The first swap puts
                            // item 3 at 0 and item 0 at 3, and the second puts the hidden item at
                            // 0 and item 3 at 6. Now item 3 is hidden.
                            Collections.swap(mItems, oldIndex, newIndex)
                            Collections.swap(mItems, oldIndex, outSiteIndex)
                            // Only the two visible slots that changed are redrawn. Slot 6 is
                            // outside the count.
                            notifyItemChanged(oldIndex)
                            notifyItemChanged(newIndex)
                            Log.e(TAG, "oldIndex: $oldIndex newIndex:$newIndex outSiteIndex:$outSiteIndex")
                            oldIndex = newIndex
                        }
                    }
                }
                // Starts the next ad's timer, which also shows that ad.
                startCountDownTimer(holder, adsList)
            }
        }
        countDownTimer?.start()
    }


    /**
     * Cancels and clears the timer. It can be called more than once.
     */
    private fun stopCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer?.cancel()
            countDownTimer = null
        }
    }

    /**
     * Opens the detail screen for the item at adapterPosition with request code 102. The context
     * must be an InviteActivity and the item must be an observee, or the casts throw.
     */
    private fun startMapDetailActivity(adapterPosition: Int) {
        Log.i(TAG, "Map Clicked: Item:${mItems[adapterPosition].toString()}")
        val intent = Intent(context, InviteDetailActivity::class.java)
        intent.putExtra("inviteItem", mItems[adapterPosition] as InvitesModel.AllInvites.Observee)
        (context as InviteActivity).startActivityForResult(intent, 102)
    }


    /**
     * Appends to the shared list without a notify call and without changing outSiteIndex.
     */
    fun addItems(items: ArrayList<InvitesModel.AllInvites.Observee>?) {
        mItems.addAll(ArrayList(items))
    }

    fun setOnclickListener(onClickListener: OnClickListener) {
        this.onClickListener = onClickListener
    }

    /**
     * Replaces the location history of each observee whose inviteId matches an entry's _id. It
     * makes no notify call.
     */
    fun addLocationPoints(arrLocationPoint: JSONArray) {
        val gson = Gson()
        val listType = object : TypeToken<List<InvitesModel.AllInvites.Observee.LatLong>>() {

        }.type
        for (i in 0 until arrLocationPoint.length()) {
            val jsonObject = arrLocationPoint.getJSONObject(i)
            for (s in mItems) {
                if (s is InvitesModel.AllInvites.Observee) {
                    // Every observee with a matching inviteId is updated. If the array has the
                    // same _id twice, the later entry wins.
                    if (jsonObject.getString("_id") == s.inviteId) {
                        val listlatlong = gson.fromJson<ArrayList<InvitesModel.AllInvites.Observee.LatLong>>(jsonObject.getJSONArray("data").toString(), listType)
                        s.data = listlatlong
                    }
                }
            }
        }
    }

    /**
     * Appends one live point to each observee whose _id equals userId and redraws that row on the
     * UI thread. It throws JSONException if a key is missing.
     */
    @Throws(JSONException::class)
    fun addUpdatedLocationPoint(location: JSONObject) {
        Log.e(TAG, "addUpdatedLocationPoint")
        var position = 0
        for (s in mItems) {
            if (s is InvitesModel.AllInvites.Observee) {
                // This matches on _id, while addLocationPoints matches on inviteId.
                if (location.getString("userId") == s._id) {
                    val latlng = InvitesModel.AllInvites.Observee.LatLong()
                    latlng.latitude = location.getDouble("latitude").toString()
                    latlng.longitude = location.getDouble("longitude").toString()
                    // The new point becomes the last in data, which is the point onBindViewHolder
                    // shows.
                    s.data.add(latlng)
                    // position counts every item, ads rows included, so it is the item's index in
                    // mItems and its adapter position.
                    val finalI = position
                    (context as Activity).runOnUiThread { notifyItemChanged(finalI) }
                }
            }
            position++
        }
    }
    // Returns true when this app's process runs in the foreground
    fun appInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // If the list of running processes is null, the app is reported as not in the foreground.
        val appProcesses = activityManager.runningAppProcesses ?: return false
        return appProcesses.any { appProcess -> appProcess.processName == context.packageName && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
    }

}
