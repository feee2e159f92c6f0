/*
 * Lists pending friend requests in a paged RecyclerView and lets the user accept or reject each
 * one. Every resume reloads page 1 through the presenter and installs a scroll listener that asks
 * for the next page once the last row is visible and more pages remain. The presenter answers
 * through showUpdatedData, which replaces the list on page 1 and appends on later pages, or
 * through error and showMessage, which roll back the page counter. Accepting or rejecting stores
 * the tapped row in conList, so that showUpdatedRespondData can remove it and then reload the
 * friend list tab.
 */
package com.norvezo.wya.main.friends.connection

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.norvezo.wya.R
import com.norvezo.wya.adapters.ConnectionListAdapter
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.base.FragmentState
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.friends.FriendListFragment
import com.norvezo.wya.main.friends.HeadFriendListFragment
import com.norvezo.wya.model.ConnectionList
import com.norvezo.wya.model.ConnectionModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondFriendModel
import com.norvezo.wya.model.RespondFriendRequest
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility

import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.fragment_connections.*

class ConnectionFragment : BaseFragment<Connection.View, Connection.Presenter>(), ConnectionListAdapter.OnRespond, Connection.View {



    override fun getLayoutId(): Int {
       return R.layout.fragment_connections
    }

    private var isScroll: Boolean = false
    // Holds only the row from the most recent accept or reject tap, and showUpdatedRespondData
    // removes exactly that row.
    var conList: ConnectionList = ConnectionList()
    lateinit var layoutManager: LinearLayoutManager

    // True while a page request is in flight. The scroll listener sends nothing while it is set,
    // and showUpdatedData, error and showMessage each clear it.
    private var mIsLoading: Boolean = false
    // This is the list handed to the adapter on page 1. showUpdatedRespondData removes rows from
    // it and then notifies the adapter.
    private var connectionList: ArrayList<ConnectionList> = ArrayList()
    private lateinit var connectionAdapter: ConnectionListAdapter
    // Refreshed from the pagination of each response. currentPage is the page last requested and
    // is kept at 1 or above.
    private var totalPages = 1
    private var currentPage = 1
    private var scrollListener: RecyclerView.OnScrollListener? = null
    var mPresenter: Connection.Presenter = ConnectionPresenter()
    var mView: Connection.View = this

    override fun initViews2(args: Bundle?, view: View) {
        mPresenter.attachView(mView)
        setHasOptionsMenu(true)

        layoutManager = LinearLayoutManager(activity)
        rvConnectionReq.layoutManager = layoutManager
        rvConnectionReq!!.itemAnimator = DefaultItemAnimator()
    }

    override fun bindToolbarViews(title: TextView, textTitle: TextView?, ivNotification: ImageView, ivSearch: ImageView, ivAdd: ImageView, layoutToolbar: RelativeLayout?, ivProfile: CircleImageView?, toolbarTitle: TextView?) {
        title.text = resources.getString(R.string.lbl_friends)
        layoutToolbar!!.visibility = View.GONE


    }

    // Undoes the increment made before the request, so the next scroll asks for the same page
    // again. For example, if page 3 fails, currentPage goes back to 2. If page 1 fails, it stays
    // at 1.
    override fun error(message: String?) {
        mIsLoading = false
        this.currentPage--
        if (this.currentPage < 1) {
            currentPage = 1
        }
        ProgressUtil.dismiss()
    }

    override fun onAccept(connectionData: ConnectionList) {
        conList = connectionData
        // The same request type serves both actions: "1" is sent here and "-1" in onReject.
        val respondRequest = RespondFriendRequest(connectionData.get_id(), "1")

        mPresenter.loadUpdatedRespondData(activity, respondRequest)

    }

    override fun onReject(connectionData: ConnectionList) {
        conList = connectionData
        val respondRequest = RespondFriendRequest(connectionData.get_id(), "-1")

        mPresenter.loadUpdatedRespondData(activity, respondRequest)

    }

    override fun onResume() {
        super.onResume()
        onResumeTasks()
    }

    fun onResumeTasks() {
        // Each resume restarts paging at page 1, and showUpdatedData will then rebuild the
        // adapter.
        if (Utility.isNetworkAvailable(activity)) {
            ProgressUtil.show(activity, R.string.loading)
            mIsLoading = true
            currentPage = 1
            mPresenter.loadUpdatedData(activity, currentPage)
        } else {
            (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
        // Drops the listener added by the previous resume, so listeners don't pile up and send
        // duplicate page requests.
        scrollListener?.let { rvConnectionReq.removeOnScrollListener(it) }
        rvConnectionReq.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

            }

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                // Request the next page once the end of the list is reached
                if (!mIsLoading) {
                    if (totalPages > currentPage) {
                        // With 10 items loaded and 4 visible starting at position 6, 6 + 4 >= 10,
                        // so the next page is requested.
                        if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                            // findFirstVisibleItemPosition returns -1 (RecyclerView.NO_POSITION)
                            // when nothing is laid out, and that case is skipped.
                            if (firstVisibleItemPosition >= 0) {
                                currentPage += 1
                                isScroll = true
                                mIsLoading = true
                                mPresenter.loadUpdatedData(activity, currentPage)
                            }
                        }
                    }
                }
            }
        }.also { scrollListener = it })

    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    // Rolls the page counter back the same way error does, then shows the message only while the
    // fragment is attached to an activity.
    override fun showMessage(msg: String) {
        mIsLoading = false
        this.currentPage--
        if (this.currentPage < 1) {
            currentPage = 1
        }
        ProgressUtil.dismiss()
        if (activity != null) (activity as BaseActivity<*, *>).showSnackbar(msg)
    }

    override fun showUpdatedData(connectionModel: ConnectionModel) {
        if (activity == null) return
        // The !! operators make a response without pagination or totalPages throw.
        totalPages = connectionModel.pagination!!.totalPages!!
        if (connectionModel.friendRequests!=null && connectionModel.friendRequests!!.size > 0) {
            // Page 1 builds a fresh adapter over the response list, which discards the rows of any
            // earlier load.
            if (currentPage == 1) {
                connectionList = connectionModel.friendRequests!!
                connectionAdapter = ConnectionListAdapter(activity, connectionList)

                rvConnectionReq.adapter = connectionAdapter
                connectionAdapter.setOnRespond(this)
                rvConnectionReq.visibility = View.VISIBLE
                tvNoDataConnection.visibility = View.GONE
            } else {
                connectionAdapter.addItems(connectionModel.friendRequests!!)
                connectionAdapter.notifyDataSetChanged()
            }
        } else if (currentPage == 1) {
            rvConnectionReq.visibility = View.GONE
            tvNoDataConnection.visibility = View.VISIBLE
        }
        mIsLoading = false
        ProgressUtil.dismiss()

    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i("ConnectionFragment", "respondInviteModel:" + respondInviteModel.toString())
    }

    override fun showUpdatedRespondData(respondFriendModel: RespondFriendModel) {
        // The row is found by ConnectionList equality and removed. The visibility toggle below
        // then reflects whether any requests remain.
        connectionList.remove(conList)
        connectionAdapter.notifyDataSetChanged()
        if (connectionAdapter.itemCount== 0) {
            rvConnectionReq.visibility = View.GONE
            tvNoDataConnection.visibility = View.VISIBLE

        } else {
            rvConnectionReq.visibility = View.VISIBLE
            tvNoDataConnection.visibility = View.GONE
        }

        // Refresh the friend list page shown in the head fragment's first tab
        val f: HeadFriendListFragment = (activity as MainActivity).appFragmentManager?.getFragment(FragmentState.F_HEAD_FRIEND_LIST) as HeadFriendListFragment
        // Loads the fragment registered as F_HEAD_FRIEND_LIST; the cast throws if the activity
        // isn't a MainActivity or that fragment isn't a HeadFriendListFragment. The ViewPager
        // adapter's instantiateItem at position 0 must return a FriendListFragment, which is then
        // marked loading and told to run its own reload. f.view!! throws if the head fragment has
        // no view.
        ProgressUtil.show(activity, R.string.loading)
        (f.view!!.findViewById<ViewPager>(R.id.viewpager).adapter.instantiateItem(f.view!!.findViewById<ViewPager>(R.id.viewpager), 0) as FriendListFragment).mIsLoading = true
        (f.view!!.findViewById<ViewPager>(R.id.viewpager).adapter.instantiateItem(f.view!!.findViewById<ViewPager>(R.id.viewpager), 0) as FriendListFragment).onResumeTasks()

    }

}
