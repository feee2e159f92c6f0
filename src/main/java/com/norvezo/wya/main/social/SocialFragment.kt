/*
 * Shows a paged feed of social posts in a RecyclerView and sends each action on a post (like,
 * share, comment, delete, report, image preview, profile) either to the presenter or to another
 * screen. initViews2 attaches the fragment to its presenter and then calls onResumeTask, which
 * asks for page 1 and installs a scroll listener that asks for later pages. Results come back
 * through the showUpdatedData overloads, postReported and error. The scroll listener, the result
 * callbacks and error all share the paging state (currentPage, totalPages, mIsLoading), and
 * selectedPosition records which row a pending like, share or report belongs to. Sharing uses a
 * bottom sheet that is rebuilt on every onResume, and a post id returned by the create-post screen
 * reloads the feed.
 */
package com.norvezo.wya.main.social

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.norvezo.wya.R
import com.norvezo.wya.adapters.SocialPostAdapter
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.base.FragmentState
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.social.comment.CommentActivity
import com.norvezo.wya.main.social.createpost.CreatePostActivity
import com.norvezo.wya.main.user_profile.UserProfileActivity
import com.norvezo.wya.main.view.TouchImageView
import com.norvezo.wya.model.GetFamilyModeResponse
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.socialmedia.DeletePostRequest
import com.norvezo.wya.model.socialmedia.GetPostResponse
import com.norvezo.wya.model.socialmedia.LikePostModel
import com.norvezo.wya.model.socialmedia.LikeUnlikePostRequest
import com.norvezo.wya.model.socialmedia.PostsItem
import com.norvezo.wya.model.socialmedia.ReportRequest
import com.norvezo.wya.model.socialmedia.SharePostRequest
import com.norvezo.wya.model.socialmedia.SharePostResponse
import com.norvezo.wya.utils.LockableBottomSheetBehavior
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.TabTypeEnum
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import com.norvezo.wya.utils.widget.SegmentedTab

import de.hdodenhof.circleimageview.CircleImageView

/**
 * [SocialFragment] shows the social feed
 */

class SocialFragment : BaseFragment<Social.View, Social.Presenter>(), View.OnClickListener,
    SocialPostAdapter.OnClickListener, Social.View {

    /**
     * Tag for the log call in showPreviewDialog.
     */
    private val TAG = SocialFragment::class.java.simpleName
    /**
     * Created with the fragment and attached to mView in initViews2, before any request is made.
     */
    private var mPresenter: Social.Presenter = SocialPresenter()
    private var mView: Social.View = this
    /**
     * Set by initBottomSheet on every onResume; until then it is null.
     */
    private var behaviour: BottomSheetBehavior<LinearLayout>? = null

    /**
     * Assigned in initViews2; the scroll listener reads child and item counts from it, so no
     * listener may be added before that assignment.
     */
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Page count reported by the server in showUpdatedData; starting at 1 means no further page is
     * requested before the first response arrives.
     */
    private var totalPages = 1
    /**
     * 1-based number of the last page requested: onResumeTask resets it to 1, scrolling increments
     * it, later responses overwrite it with the server's page, and error rolls it back.
     */
    private var currentPage = 1
    private var isScroll: Boolean = false
    /**
     * Blocks overlapping page requests: it is set before each getSocialPosts call and cleared when
     * posts arrive or when error runs.
     */
    var mIsLoading: Boolean = false
    /**
     * Adapter row that a pending like, share or report applies to; it stays -1 until one of those
     * clicks sets it.
     */
    private var selectedPosition = -1
    /**
     * Request code that onActivityResult matches to recognise a return from CreatePostActivity.
     */
    private val REQUEST_CREATE_POST = 202

    /**
     * Built in initViews2; addItem always receives the whole accumulated socialPostList, not just
     * the newest page.
     */
    private var socialPostAdapter: SocialPostAdapter? = null

    /**
     * Listener added by the last onResumeTask call, kept so the next call can remove it first;
     * without that, every refresh would add another listener and each scroll would request pages
     * more than once.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null

    /**
     * Set by popupWindowsort; dismissPopup does nothing while it is null.
     */
    private var popupWindow: PopupWindow? = null

    private fun dismissPopup() {
        popupWindow?.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked; the feed reloads only when the returned intent carries a
        // non-empty "post_id" extra.
        if (requestCode == REQUEST_CREATE_POST) {
            if (data != null && data.extras != null) {
                val id = data.extras!!.getString("post_id")
                if (!id.isNullOrEmpty()) {
                    currentPage = 1
                    onResumeTask()
                }
            }
        }
    }

    /**
     * init bottom sheet behaviour
     */
    private fun initBottomSheet() {
        // Takes the behaviour attached to llBottomshare and sets isLocked when the layout declares
        // a LockableBottomSheetBehavior. A peek height of 0 plus the collapsed state hide the
        // sheet completely until onShareClickListener expands it.
        behaviour = BottomSheetBehavior.from(view.findViewById(R.id.llBottomshare))
        if (behaviour is LockableBottomSheetBehavior<*>) {
            (behaviour as LockableBottomSheetBehavior<*>).isLocked = true
        }
        behaviour?.peekHeight = 0
        behaviour?.state = BottomSheetBehavior.STATE_COLLAPSED
        behaviour?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // When expanded, the viewBottom overlay appears (clicking it collapses the sheet
                // in onClick) and the create-post card is dimmed to 0.4 alpha. Every other state
                // restores the card and hides the overlay, and resets the peek height to 0 so the
                // 150 set by onShareClickListener does not leave the sheet peeking.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    view.findViewById<View>(R.id.viewBottom).visibility = View.VISIBLE
                    view.findViewById<CardView>(R.id.cvCreatePost).alpha = 0.4f
                } else {
                    view.findViewById<CardView>(R.id.cvCreatePost).alpha = 1.0f
                    behaviour?.peekHeight = 0
                    view.findViewById<View>(R.id.viewBottom).visibility = View.GONE
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })
    }

    /**
     * A null or empty path falls back to a fixed default profile image URL; otherwise Glide loads
     * the given path into the view.
     */
    private fun loadImage(imagepath: String?, imageView: ImageView) {
        if (imagepath.isNullOrEmpty()) {
            Glide.with(activity)
                .load("https://cdn.example/profile-pic/57292ce0-04ec-11e9-8661-17bcacc67027")
                .into(imageView)
        } else {
            Glide.with(activity)
                .load(imagepath)
                .into(imageView)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_social
    }


    /**
     * Does nothing but show a snackbar when offline. Otherwise it shows progress and sends the
     * post id with the share text; success returns through showUpdatedData(SharePostResponse) and
     * failure through error, which dismisses the progress.
     */
    private fun onShareClick(post: PostsItem, shareText: String) {
        if (Utility.isNetworkAvailable(activity)) {
            ProgressUtil.show(activity, activity.getString(R.string.sharing))
            val mPostIdRequest = SharePostRequest(post.id, shareText)
            mPresenter.sharePost(activity!!, mPostIdRequest)
        } else {
            (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
    }

    /**
     * Builds, but does not show, a popup whose action label depends on isOwner, which must be
     * non-null. It is stored in popupWindow so that dismissPopup, which error and the image
     * preview also call, can close it. For the owner, the action sends the delete request
     * directly, without the confirmation in showDeletePostAlert.
     */
    private fun popupWindowsort(b: PostsItem): PopupWindow {
        val layoutInflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view =
            layoutInflater.inflate(R.layout.popup_dialog, null, false)

        popupWindow = PopupWindow(
            view, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT, false
        )


        val txtDo = view.findViewById<View>(R.id.txtChooseAction) as TextView
        val txtCancel = view.findViewById<View>(R.id.txtCancel) as TextView

        // A focusable popup takes input focus, so key events such as back go to it.
        popupWindow?.isFocusable = true
        txtDo.text = if (b.isOwner!!) "Delete post" else "Report a Spam"
        txtCancel.text = "Cancel"
        txtCancel.setOnClickListener {
            dismissPopup()
        }
        txtDo.setOnClickListener {
            if (b.isOwner!!) {
                if (Utility.isNetworkAvailable(activity)) {
                    ProgressUtil.show(activity, R.string.loading)
                    mPresenter.deleteSocialPost(
                        activity!!,
                        DeletePostRequest(b.id)
                    )
                } else {
                    (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection)
                    )
                }
            } else {
                showMessage("feature is pending")
            }

        }

        return popupWindow as PopupWindow
    }


    /**
     * Reads the "name" and "user_image" preferences; the same image is loaded into the
     * bottom-sheet avatar and into imgUser. The btnShare listener is registered here, so it exists
     * before any share can start.
     */
    private fun setCurrentUser() {
        view.findViewById<TextView>(R.id.tvBottomUserName).text =
            PrefrenceHelper(activity).getValueString("name")

        val image = PrefrenceHelper(activity).getValueString("user_image")
        loadImage(image, view.findViewById<CircleImageView>(R.id.imgBottomUser))

        val imageTop = PrefrenceHelper(activity).getValueString("user_image")
        loadImage(imageTop, view.findViewById<CircleImageView>(R.id.imgUser))

        view.findViewById<Button>(R.id.btnShare).setOnClickListener(this)
    }

    private fun showDeletePostAlert(b: DeletePostRequest) {
        // The network check runs when the positive button is clicked, not when the dialog opens,
        // so it reflects connectivity at that moment.
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.app_name))
            .setMessage(getString(R.string.lbl_delete_post))
            .setPositiveButton(R.string.action_delete) { _, _ ->
                // continue with delete
                if (Utility.isNetworkAvailable(activity)) {
                    ProgressUtil.show(activity, R.string.loading)
                    mPresenter.deleteSocialPost(activity!!, b)
                } else {
                    (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection)
                    )
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    private fun showReportPostAlert(b: ReportRequest) {
        // action true means report and false means unreport, and both the message and the button
        // label follow it. postReported later flips the flag on the row at selectedPosition, which
        // the caller sets before this is shown.
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.app_name))
            .setMessage(if (b.action!!) getString(R.string.lbl_report_confirmation) else getString(R.string.lbl_unreport_confirmation))
            .setPositiveButton(if (b.action!!) getString(R.string.lbl_report) else getString(R.string.lbl_unreport)) { _, _ ->
                // continue with report/unreport
                if (Utility.isNetworkAvailable(activity)) {
                    ProgressUtil.show(activity, R.string.loading)
                    mPresenter.reportSocialPost(activity!!, b)
                } else {
                    (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    override fun bindToolbarViews(
        title: TextView,
        imvToolBackIcon: TextView?,
        ivNotification: ImageView,
        ivSearch: ImageView,
        ivAdd: ImageView,
        rlInvitation: RelativeLayout?,
        imvProfileImage: CircleImageView?,
        tvCount: TextView?
    ) {
        // The toolbar views passed in are not used; this only hides the activity's segmented tab
        // and then re-applies the social toolbar.
        activity!!.findViewById<SegmentedTab>(com.norvezo.wya.production.R.id.segmentedTab).visibility =
            View.GONE
        updateToolBar()
    }

    private fun updateToolBar() {
        // Does nothing once the fragment is detached; otherwise it always clears the home-as-up
        // indicator before the tab and settings checks.
        if (activity != null) {
            (activity as MainActivity).supportActionBar!!.setHomeAsUpIndicator(null)
            // The toolbar is reset to the social header only on the social tab and only when no
            // settings fragment exists, so a settings header is not overwritten.
            if ((activity as MainActivity).lastSelectedTab === TabTypeEnum.TAB_SOCIAL) {
                val settingsFragment: Fragment? =
                    (activity as MainActivity).appFragmentManager?.getFragment(FragmentState.F_SETTINGS)
                if (settingsFragment == null) {
                    // Sets the social title and icons, then shows ivTittleWYANow and hides
                    // relToolbarItems, the notification, search and add icons, the invitation area
                    // and tvUpdateProfile.
                    activity?.findViewById<TextView>(R.id.txtToolbarTitle)?.text =
                        resources.getString(R.string.lbl_social)
                    activity?.findViewById<ImageView>(R.id.ivNotification)
                        ?.setImageResource(R.drawable.ic_notifications)
                    activity?.findViewById<ImageView>(R.id.ivSearch)
                        ?.setImageResource(R.drawable.ic_search)
                    activity?.findViewById<ImageView>(R.id.ivAdd)
                        ?.setImageResource(R.drawable.ic_add)
                    activity?.findViewById<ImageView>(R.id.ivTittleWYANow)
                        ?.setVisibility(View.VISIBLE)
                    activity?.findViewById<RelativeLayout>(R.id.relToolbarItems)
                        ?.setVisibility(View.GONE)
                    activity?.findViewById<ImageView>(R.id.ivNotification)
                        ?.setVisibility(View.GONE)
                    activity?.findViewById<ImageView>(R.id.ivSearch)?.setVisibility(View.GONE)
                    activity?.findViewById<ImageView>(R.id.ivAdd)?.setVisibility(View.GONE)
                    activity?.findViewById<RelativeLayout>(R.id.rlInvitation)
                        ?.setVisibility(View.GONE)
                    activity?.findViewById<TextView>(R.id.tvUpdateProfile)?.setVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * Sets up the post list, its adapter and the click listeners
     */
    override fun initViews2(savedInstanceState: Bundle?, view: View) {
        // Must come before onResumeTask below, because that call makes the presenter's first
        // request.
        mPresenter.attachView(mView)

        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)

        setCurrentUser()
        layoutManager = LinearLayoutManager(activity)
        socialPostAdapter = SocialPostAdapter(activity)
        socialPostAdapter?.setClickListener(this)

        // Clicking the overlay behind the expanded share sheet collapses the sheet (see onClick).
        this.view.findViewById<View>(R.id.viewBottom).setOnClickListener(this)
        this.view.findViewById<RecyclerView>(R.id.rvSocialList).layoutManager = layoutManager
        this.view.findViewById<RecyclerView>(R.id.rvSocialList).itemAnimator =
            DefaultItemAnimator()
        this.view.findViewById<RecyclerView>(R.id.rvSocialList).adapter = socialPostAdapter

        this.view.findViewById<ImageView>(R.id.imgCreatePost).setOnClickListener(this)
        this.view.findViewById<TextView>(R.id.tvCreatePost).setOnClickListener(this)

        this.view.findViewById<ConstraintLayout>(R.id.clCreatePost).setOnClickListener(this)
        // Runs after layoutManager and the adapter are set, because the scroll listener it
        // installs depends on them.
        onResumeTask()
        // Pull-to-refresh reloads from page 1; showUpdatedData turns the spinner off when posts
        // return.
        this.view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener {
                this.view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                    true
                onResumeTask()
            }
    }

    /**
     * Loads the first page of posts and loads further pages on scroll
     */
    fun onResumeTask() {
        // Called from initViews2, pull-to-refresh, onActivityResult and after share and
        // family-mode responses. It always restarts at page 1 when online. When offline it sends
        // no request but still replaces the scroll listener.
        Utility.hideKeyboard(activity)
        if (Utility.isNetworkAvailable(activity)) {
            currentPage = 1
            ProgressUtil.show(activity, activity.getString(R.string.creating))
            mIsLoading = true
            mPresenter.getSocialPosts(activity, currentPage)
        } else {
            (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }

        // Removes the previous listener so only one is ever attached to the list.
        scrollListener?.let { view.findViewById<RecyclerView>(R.id.rvSocialList).removeOnScrollListener(it) }
        view.findViewById<RecyclerView>(R.id.rvSocialList)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }

                // Example: 10 items loaded, 4 on screen and the first visible at 6 gives 4 + 6 >=
                // 10, so with totalPages 3 and currentPage 1, page 2 is requested.
                // pastVisibleItems >= 0 skips the -1 returned when no item is visible, and
                // mIsLoading keeps further scrolls from asking again before the page arrives.
                override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                    if (!mIsLoading) {
                        if (totalPages > currentPage && (visibleItemCount + pastVisibleItems) >= totalItemCount && pastVisibleItems >= 0) {
                            // Incremented before the request, so error can roll it back and a
                            // later scroll retries the same page.
                            currentPage = currentPage.inc()
                            isScroll = true
                            mIsLoading = true
                            mPresenter.getSocialPosts(activity, currentPage)
                        }
                    }
                }
            }.also { scrollListener = it })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate; a retained instance keeps its page counters and post list
        // when the activity is recreated.
        retainInstance = true
        super.onCreate(savedInstanceState)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Each time the fragment is shown again, the tab layout is made visible and the social
        // toolbar is re-applied.
        if (!hidden) {
            (activity as MainActivity).tabLayout?.visibility = View.VISIBLE
            updateToolBar()
        }
    }

    override fun onClick(view: View?) {
        // view must be non-null; only the ids below are handled and any other click is ignored.
        when (view!!.id) {
            com.norvezo.wya.production.R.id.viewBottom -> {
                behaviour!!.peekHeight = 0
                behaviour?.state = BottomSheetBehavior.STATE_COLLAPSED
            }

            com.norvezo.wya.production.R.id.imgCreatePost,
            com.norvezo.wya.production.R.id.clCreatePost,
            com.norvezo.wya.production.R.id.tvCreatePost -> {

                // Create-post opens only while the share sheet is collapsed; if the sheet is open,
                // the same tap just collapses it. It is launched for a result so that
                // onActivityResult can reload the feed.
                if (behaviour != null && behaviour!!.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    Utility.hideKeyboard(activity!!)
                    startActivityForResult(
                        Intent(activity, CreatePostActivity::class.java),
                        REQUEST_CREATE_POST
                    )
                } else {
                    behaviour!!.peekHeight = 0
                    behaviour?.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }

            com.norvezo.wya.production.R.id.btnShare -> {
                Utility.hideKeyboard(activity!!)
                // Empty share text is rejected with a message and the sheet stays open.
                if (this.view.findViewById<EditText>(R.id.edtSharetext).text == null || this.view.findViewById<EditText>(
                        R.id.edtSharetext
                    ).text.isEmpty()
                ) {
                    showMessage(getString(R.string.err_empty_dec))
                } else {
                    behaviour?.peekHeight = 0
                    behaviour?.state = BottomSheetBehavior.STATE_COLLAPSED
                    // The post is taken from selectedPosition, which onShareClickListener set when
                    // it opened the sheet.
                    if (socialPostAdapter != null) {
                        dismissPopup()
                        onShareClick(
                            socialPostAdapter?.getPostData(selectedPosition)!!, this.view.findViewById<EditText>(
                                R.id.edtSharetext
                            ).text.toString().trim()
                        )
                    }
                }
            }
        }
    }


    /**
     * Get post list data
     */
    override fun showUpdatedData(getPostResponse: GetPostResponse) {
        // The spinner stops before the detached check, so it is cleared even when the rest is
        // skipped.
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        if (activity == null) return

        // paginationDetail and its pages must be non-null; this value limits how far the scroll
        // listener pages.
        totalPages = getPostResponse.paginationDetail!!.pages!!


        if (getPostResponse.posts != null && getPostResponse.posts!!.size > 0) {
            // Page 1 clears the accumulated list and re-sets the adapter. For later pages,
            // currentPage takes the server's page string (parsed with toInt) when one is present.
            if (currentPage == 1) {
                socialPostList.clear()
                view.findViewById<RecyclerView>(R.id.rvSocialList).adapter =
                    socialPostAdapter
            } else {
                if (getPostResponse.paginationDetail!!.page != null && getPostResponse.paginationDetail!!.page!!.isNotEmpty()) {
                    currentPage = getPostResponse.paginationDetail!!.page!!.toInt()
                }
            }
            // New posts are appended, and the whole list is passed to the adapter.
            socialPostList.addAll(getPostResponse.posts!!)
            mIsLoading = false
            socialPostAdapter?.addItem(socialPostList)
            view.findViewById<SwipeRefreshLayout>((R.id.swipeRefreshLayout)).visibility =
                View.VISIBLE
            view.findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
        } else {
            // When a response has no posts, tvNoData is shown and the list container is hidden.
            view.findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
            view.findViewById<SwipeRefreshLayout>((R.id.swipeRefreshLayout)).visibility =
                View.GONE
        }
    }

    /**
     * Example: page 3 fails while loading, so currentPage goes from 3 to 2 and the next scroll
     * asks for page 3 again. A page-1 failure goes from 1 to 0 and is clamped back to 1. message
     * must be non-null.
     */
    override fun error(message: String?) {
        if (mIsLoading) {
            currentPage -= 1
        }
        mIsLoading = false
        if (currentPage < 1) {
            currentPage = 1
        }
        ProgressUtil.dismiss()
        dismissPopup()
        showMessage(message!!)
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    /**
     * Shows the response message, then reloads the feed from page 1.
     */
    override fun showUpdatedData(getFamilyModeResponse: GetFamilyModeResponse) {
        dismissPopup()
        showMessage(getFamilyModeResponse.message!!)
        onResumeTask()
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {

    }

    /**
     * Besides the toast, it redraws the row at selectedPosition so the row shows its current
     * state; any exception from that is printed rather than thrown.
     */
    override fun showMessage(msg: String) {
        Toaster.shortToast(msg)
        try {
            if (selectedPosition < socialPostList.size) {
                socialPostAdapter?.notifyItemChanged(selectedPosition)
            }


        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts from every loaded page, in order; page 1 clears it, and postReported edits items in
     * place by index.
     */
    private var socialPostList: ArrayList<PostsItem> = ArrayList()

    /**
     * The like state is flipped locally rather than read back, and the count comes from the
     * server; isLiked must be non-null. The row is then written back through updateData.
     */
    override fun showUpdatedData(likePostModel: LikePostModel) {
        var post = socialPostAdapter?.getPostData(selectedPosition)
        if (post != null) {
            post.isLiked = !post.isLiked!!
            post.likeCount = likePostModel.likeCount
        }
        socialPostAdapter?.updateData(selectedPosition, post)
    }

    /**
     * Shows the share result, then reloads the feed from page 1.
     */
    override fun showUpdatedData(sharePostResponse: SharePostResponse) {
        showMessage(sharePostResponse.message!!)
        this.onResumeTask()
    }

    /**
     * Flips isReported on the row that onPostActionClickListener recorded, which matches the
     * report or unreport action that was sent.
     */
    override fun postReported(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
        socialPostList[selectedPosition].apply {
            isReported = !isReported!!
        }
        socialPostAdapter?.notifyItemChanged(selectedPosition)
    }

    override fun onPostClickListener(postPosition: Int) {

    }

    /**
     * selectedPosition is recorded only when a request is actually sent;
     * showUpdatedData(LikePostModel) later uses it. isLiked is passed through unchanged as the
     * requested action.
     */
    override fun onLikeClickListner(item: PostsItem?, isLiked: Boolean, adapterPosition: Int) {
        if (Utility.isNetworkAvailable(activity)) {
            selectedPosition = adapterPosition
            ProgressUtil.show(activity, R.string.loading)
            mPresenter.likeUnlikePost(
                activity!!,
                LikeUnlikePostRequest(action = isLiked, postId = item!!.id)
            )
        } else {
            (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
    }

    /**
     * Clears any earlier text and expands the sheet; the peek height of 150 is reset to 0 by the
     * sheet callback once it leaves the expanded state. btnShare then sends the share for this
     * row.
     */
    override fun onShareClickListener(postPosition: Int, postsItem: PostsItem) {
        selectedPosition = postPosition
        view.findViewById<EditText>(R.id.edtSharetext).text.clear()
        behaviour?.state = BottomSheetBehavior.STATE_EXPANDED
        behaviour?.peekHeight = 150
    }

    /**
     * Opens the comment screen with the post id and the creator's id. It is not started for a
     * result, so returning from it does not reload the feed.
     */
    override fun onCommentClickListener(postPosition: Int, postsItem: PostsItem) {
        val intent = Intent(context, CommentActivity::class.java)
        intent.putExtra("postId", postsItem.id)
        intent.putExtra("createdUserId", postsItem.userId)
        context.startActivity(intent)
    }


    /**
     * The owner gets a delete confirmation; anyone else gets the opposite of the post's current
     * isReported. Only the report path records selectedPosition, because only postReported reads
     * it.
     */
    override fun onPostActionClickListener(postPosition: Int, postsItem: PostsItem, view: View) {
        if (postsItem.isOwner!!) {
            showDeletePostAlert(
                DeletePostRequest(postsItem.id)

            )
        } else {
            selectedPosition = postPosition
            showReportPostAlert(
                ReportRequest(
                    action = !postsItem.isReported!!,
                    postId = postsItem.id!!
                )
            )
        }
    }

    /**
     * Opens the poster's profile, passing the post's userId as the "_id" extra.
     */
    override fun goToUSer(postsItem: PostsItem) {
        val intent = Intent(activity, UserProfileActivity::class.java)
        intent.putExtra("_id", postsItem.userId)
        startActivity(intent)
    }

    /**
     * Hides the keyboard and closes any popup before opening the full-screen preview.
     */
    override fun onPostImageClickListener(path: String) {
        Utility.hideKeyboard(activity)
        dismissPopup()
        showPreviewDialog(activity, path)
    }

    /**
     * Hides the invitation, event and invite items and shows notifications, chat and settings.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        menu?.findItem(R.id.action_invitation)?.isVisible = false
        menu?.findItem(R.id.action_event)?.isVisible = false
        menu?.findItem(R.id.action_invite)?.isVisible = false
        menu?.findItem(R.id.action_notifications)?.isVisible = true
        menu?.findItem(R.id.action_chat)?.isVisible = true
        menu?.findItem(R.id.action_invite)?.isVisible = false
        menu?.findItem(R.id.action_settings)?.isVisible = true
    }

    override fun onResume() {
        super.onResume()
        // The bottom sheet is rebuilt on every resume, which also collapses it and resets its peek
        // height.
        initBottomSheet()
    }

    fun showPreviewDialog(context: Context, url: String) {
        Log.i(TAG, url)
        // An empty URL shows nothing. Otherwise a dialog with no title is made full screen, and
        // Glide loads the image as a bitmap capped at 1600 x 1600, showing R.drawable.icon while
        // it loads.
        if (url.isNotEmpty()) {
            val previewDialog = Dialog(
                context,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth
            )
            previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            previewDialog.setContentView(R.layout.image_preview)
            val lp = WindowManager.LayoutParams()
            // The window's current attributes are copied so that only width and height change.
            lp.copyFrom(previewDialog.window!!.attributes)
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.MATCH_PARENT
            previewDialog.window!!.attributes = lp
            val pbLoader = previewDialog.findViewById<ProgressBar>(com.norvezo.wya.production.R.id.pbSettingsImage)
            val closePreview = previewDialog.findViewById<ImageView>(R.id.image_preview_close)
            val imageDocumentPreview =
                previewDialog.findViewById<TouchImageView>(R.id.image_preview_document)
            Glide.with(context)
                .load(url)
                .asBitmap().placeholder(R.drawable.icon).override(1600, 1600).into(imageDocumentPreview
                )
            // The close icon only dismisses the dialog.
            closePreview.setOnClickListener { previewDialog.dismiss() }
            previewDialog.show()
        }
    }
}
