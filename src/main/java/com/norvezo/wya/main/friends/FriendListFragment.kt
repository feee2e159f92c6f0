/*
 * Shows a paged list of friends in a RecyclerView and opens a profile screen when an entry is
 * tapped. Each resume asks the presenter for page 1, and a scroll listener asks for the next page
 * once the last row is visible. Replies come back through showUpdatedData, which rebuilds the
 * adapter for page 1 and appends later pages. Failures come back through showMessage or error,
 * which roll the page counter back. The scroll listener and these callbacks share mIsLoading and
 * currentPage, so no new page is requested while one is pending.
 */
package com.norvezo.wya.main.friends

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.norvezo.wya.R
import com.norvezo.wya.adapters.FriendsListAdapter
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.main.user_profile.UserProfileActivity
import com.norvezo.wya.model.FriendList
import com.norvezo.wya.model.FriendListModel
import com.norvezo.wya.model.GroupListModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import de.hdodenhof.circleimageview.CircleImageView

class FriendListFragment : BaseFragment<FriendLists.View, FriendLists.Presenter>(), FriendsListAdapter.OnClickListener,
    FriendLists.View {
    
    private var isScroll: Boolean = false
    lateinit var layoutManager: LinearLayoutManager
    /**
     * True from the moment a page request is sent until showUpdatedData, showMessage or error
     * runs.
     */
    var mIsLoading: Boolean = false
    private var friendList: ArrayList<FriendList> = ArrayList()
    /**
     * Starts at 1, so no further page is requested until the first reply brings the server's real
     * count.
     */
    private var totalPages = 1
    /**
     * Page most recently requested, counted from 1.
     */
    private var currentPage = 1
    /**
     * Assigned only when page 1 arrives with friends, so any earlier access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var friendListAdapter: FriendsListAdapter
    var mPresenter: FriendLists.Presenter = FriendListPresenter()
    var mView: FriendLists.View = this
    override fun getLayoutId(): Int {
        return R.layout.fragment_friends
    }

    override fun initViews2(bundle: Bundle?, view: View) {
        // The presenter gets this fragment as its view here, before onResume issues the first
        // load.
        mPresenter.attachView(mView)
        
        setHasOptionsMenu(true)
        
        
        // Kept in a field because the scroll listener reads its child and item counts to find the
        // end of the list.
        layoutManager = LinearLayoutManager(getActivity())
        getView().findViewById<RecyclerView>(R.id.rvFriends).setLayoutManager(layoutManager)
        getView().findViewById<RecyclerView>(R.id.rvFriends).setItemAnimator(DefaultItemAnimator())
    }

    override fun bindToolbarViews(
        title: TextView,
        tvRightAction: TextView?,
        ivNotification: ImageView,
        ivSearch: ImageView,
        ivAdd: ImageView,
        rlCenterLayout: RelativeLayout?,
        ivProfile: CircleImageView?,
        tvName: TextView?
    ) {
        title.text=resources.getString(R.string.lbl_friends)
        rlCenterLayout!!.setVisibility(View.GONE)
    }

    
    
    
    private fun addAlphaIndex() {
    }
    
    private fun setListener() {
        // Must follow the adapter's creation; showUpdatedData calls it right after building the
        // page-1 adapter, so taps reach onFriendItemClick.
        friendListAdapter.setClickListener(this)
    }
    
    
    override fun onFriendItemClick(_id: String) {
        val userIntent = Intent(getActivity(), UserProfileActivity::class.java)
        userIntent.putExtra("_id", _id)
        startActivity(userIntent)
        getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }
    
    
    override fun onResume() {
        super.onResume()
        onResumeTasks()
        Log.i("FriendListFragment", "onResume called")
    }
    
    /**
     * Resets to page 1 on every resume, so the page-1 reply replaces the list instead of appending
     * to it. Without a network only a snackbar is shown, and the list and page counter stay as
     * they were.
     */
    fun onResumeTasks() {
        if (Utility.isNetworkAvailable(getActivity())) {
            ProgressUtil.show(getActivity(), R.string.loading)
            mIsLoading = true
            currentPage = 1
            mPresenter.loadUpdatedData(getActivity(), "", currentPage)
        } else {
            (getActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
        
        // Loads the next page once the list is scrolled to its end
        getView().findViewById<RecyclerView>(R.id.rvFriends).clearOnScrollListeners()
        // Earlier listeners are cleared first because this runs on every resume; otherwise
        // listeners would stack up and a single scroll could request several pages.
        getView().findViewById<RecyclerView>(R.id.rvFriends)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItemPosition: Int = layoutManager.findFirstVisibleItemPosition()
                    if (!mIsLoading) {
                        
                        if (totalPages > currentPage) {
                            
                            // Example: with 8 rows visible from position 12 in a list of 20 items,
                            // 8 + 12 >= 20, so the next page loads. An empty list reports position
                            // -1, which the second check rejects.
                            if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0
                            ) {
                                // The page is raised before the reply arrives; showMessage and
                                // error lower it again, so the same page is tried on the next
                                // scroll.
                                currentPage++
                                isScroll = true
                                mIsLoading = true
                                mPresenter.loadUpdatedData(getActivity(), "", currentPage)
                            }
                        }
                    }
                }
                
                override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }
            })
    }
    
    override fun error(message: String?) {
        this.mIsLoading = false
        // Undoes the scroll listener's increment, clamped at 1. A failed load of page 3 leaves
        // currentPage at 2, and a failure on page 1 leaves it at 1.
        currentPage -= 1
        if (currentPage < 1) {
            currentPage = 1
        }
        ProgressUtil.dismiss()
    }

    override fun showUpdatedData(friendListModel: FriendListModel) {
        if (getActivity() == null) {
            return
        }
        // Refreshed from every reply, so the scroll listener stops at the server's latest page
        // count.
        this.totalPages = friendListModel.pagination!!.totalPages!!
        if (friendListModel.friends != null && friendListModel.friends.size > 0) {
            // Page 1 builds a new adapter and drops rows loaded before a resume; later pages go to
            // the existing adapter.
            if (currentPage == 1) {
                friendList = friendListModel.friends
                friendListAdapter = FriendsListAdapter(getActivity(),  friendList)
                getView().findViewById<RecyclerView>(R.id.rvFriends).setAdapter(friendListAdapter)
                getView().findViewById<RecyclerView>(R.id.rvFriends).setVisibility(View.VISIBLE)
                getView().findViewById<TextView>(R.id.tvNoData).setVisibility(View.GONE)
                setListener()
            } else {
                friendListAdapter.addItems(friendListModel.friends)
                friendListAdapter.notifyDataSetChanged()
            }
        } else if (currentPage == 1) {
            // A null or empty friends array on page 1 shows the no-data view.
            getView().findViewById<RecyclerView>(R.id.rvFriends).setVisibility(View.GONE)
            getView().findViewById<TextView>(R.id.tvNoData).setVisibility(View.VISIBLE)
        }
        // Also reached for an empty later page, which changes no rows; clearing the flag lets the
        // scroll listener request again.
        mIsLoading = false
        ProgressUtil.dismiss()
    }
    
    override fun showUpdatedData(groupListModel: GroupListModel) {
    }
    
    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i("FriendListFragment", "respondInviteModel:" + respondInviteModel.toString())
    }
    
    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
        
    }
    
    override fun showMessage(msg: String) {
        this.mIsLoading = false
        // Same rollback as error; the snackbar is shown only while an activity is attached.
        currentPage -= 1
        if (currentPage < 1) {
            currentPage = 1
        }
        ProgressUtil.dismiss()
        if (getActivity() != null) {
            (getActivity() as BaseActivity<*, *>).showSnackbar(msg)
        }
    }
    
   
    
}
