/*
 * Shows the user's events as a paged list. onResume requests page 1 and the scroll listener
 * requests later pages of ten, with currentPage, totalPages and mIsLoading deciding when another
 * request may go out. The presenter answers through the showUpdatedData overloads: a list result
 * either builds a new adapter for page 1 or appends to the current one, and a delete result
 * removes the event stored in deleteModel. The event count from each list result is saved in
 * shared preferences under "eventCount" and copied into the toolbar badge and the activity's menu
 * badge.
 */
package com.norvezo.wya.main.events

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.events.viewevents.ViewEventActivity
import com.norvezo.wya.model.DeleteEventModel
import com.norvezo.wya.model.DeleteEventRequest
import com.norvezo.wya.model.EventListModel
import com.norvezo.wya.model.EventListRequest
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.fragment_event_list.*

class ListFragment : BaseFragment<EventList.View, EventList.Presenter>() , EventList.View {

    lateinit var mPresenter: EventList.Presenter
    lateinit var mView: EventList.View
    // Replaced by the response list when page 1 arrives, and passed to the adapter built at that
    // point.
    private var eventList: ArrayList<EventListModel.Event>? = ArrayList()
    private lateinit var eventListAdapter: EventListAdapter
    private var isScroll: Boolean = false
    private lateinit var txtBadge: TextView;
    lateinit var layoutManager: LinearLayoutManager
    // Set before each list request and cleared by the list response or by error, so the scroll
    // listener sends at most one page request at a time.
    private var mIsLoading: Boolean = false
    // Remembers the event the user asked to delete, so the delete response knows which row to
    // remove.
    var deleteModel = EventListModel.Event();
    // Updated from each list response's pagination; scroll loading stops once currentPage reaches
    // it.
    private var totalPages: Int = 1
    private var currentPage = 1

    // The presenter exists from construction, but initViews2 attaches the view, so that must run
    // before onResume sends the first request.
    init {
        mPresenter = EventListPresenter()
        mView = this
    }

    override fun initViews2(savedInstanceStace: Bundle?, view: View) {
        mPresenter.attachView(mView)
        setHasOptionsMenu(true)
        // The scroll listener added in onResume reads this manager's counts, so it has to be
        // installed first.
        layoutManager = LinearLayoutManager(activity)
        rvEventList.layoutManager = layoutManager
        rvEventList.itemAnimator = DefaultItemAnimator()
        rvEventList.addItemDecoration(DividerItemDecoration(activity!!, LinearLayoutManager.VERTICAL))
    }

    override fun bindToolbarViews(
        title: TextView,
        subtitle: TextView?,
        ivNotification: ImageView,
        ivSearch: ImageView,
        ivAdd: ImageView,
        rlInvitation: RelativeLayout?,
        ivAvatar: CircleImageView?,
        tvUserName: TextView?
    ) {
        txtBadge = rlInvitation!!.findViewById<View>(R.id.txtBadge) as TextView
        // Falls back to "0" until a list response has stored a count.
        txtBadge.text = SharedPreferenceUtil.getString("eventCount", "0")
        (activity as MainActivity).let {
            if (it.txtBadgeMenu != null) {
                it.txtBadgeMenu?.text =
                    SharedPreferenceUtil.getString("eventCount", "0")
            }
        }
    }

    override fun error(message: String?) {
        mIsLoading = false
        // Rolls back the page that failed so the next scroll asks for it again. For example, a
        // failed page 3 returns currentPage to 2, while a failed page 1 would reach 0 and is
        // clamped to 1.
        currentPage--
        if (currentPage < 1) {
            currentPage = 1
        }
        // The empty view shows only when no event is loaded; a failed later page keeps the list.
        if (eventList.isNullOrEmpty()) {
            tvNoEvent.visibility=View.VISIBLE
            rvEventList.visibility=View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume starts over at page 1, so the response rebuilds the adapter instead of
        // appending to stale rows.
        currentPage = 1
        val request = EventListRequest(currentPage.toString(), "10")
        if (Utility.isNetworkAvailable(activity!!)) {
            ProgressUtil.show(activity!!, R.string.loading);
            mIsLoading = true
            mPresenter.loadUpdatedData(requireActivity(), request)
        } else {
            (requireActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }

        // onResume runs each time the fragment comes back; without clearing, listeners would pile
        // up and one scroll would send several page requests.
        rvEventList.clearOnScrollListeners()
        rvEventList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                if (!mIsLoading && totalPages > currentPage) {
                    // Loads more when the last row is on screen. For example, with 10 rows, 6
                    // visible children and the first visible at 4, the sum is 10 >= 10, so page 2
                    // is requested.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount)
                        // Skips the case where findFirstVisibleItemPosition reports no position
                        // (-1).
                        if (pastVisibleItems >= 0) {
                            ++currentPage
                            isScroll = true
                            mIsLoading = true
                            val request = EventListRequest(currentPage.toString(), "10")
                            mPresenter.loadUpdatedData(requireActivity(), request)
                        }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }


        })

    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun showMessage(msg: String) {
        if (activity != null) {
            // Calls error so the page counter and loading flag are rolled back before the snackbar
            // is shown.
            error(msg)
            (activity as BaseActivity<*, *>).showSnackbar(msg)
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_event_list
    }

    override fun showUpdatedData(deleteEventModel: DeleteEventModel) {
        if (activity != null) {
            // Only an event still in the list is removed, and the empty view is then switched on
            // or off to match the new size.
            if (eventList?.contains(deleteModel) == true) {
                eventList?.remove(deleteModel)
                eventListAdapter.notifyDataSetChanged();
                if (eventList?.size == 0) {
                    tvNoEvent.visibility = View.VISIBLE
                    rvEventList.visibility = View.GONE
                } else {
                    tvNoEvent.visibility = View.GONE
                    rvEventList.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun showUpdatedData(eventListModel: EventListModel) {
        if (activity != null) {
            totalPages = eventListModel.pagination!!.totalPages!!
            // Stored first and then read back as a string, so the menu badge and the toolbar badge
            // use the same preference.
            SharedPreferenceUtil.putValue("eventCount", eventListModel.eventCount)

            (activity as MainActivity).let {
                if (it.txtBadgeMenu != null) {
                    it.txtBadgeMenu?.text =
                        SharedPreferenceUtil.getString("eventCount", "0")
                }
            }

            if (eventListModel.events!!.size > 0) {
                tvNoEvent.visibility = View.GONE
                rvEventList.visibility = View.VISIBLE
                // Page 1 gets a fresh adapter with its click callbacks; later pages go through
                // addItems on the existing adapter.
                if (currentPage == 1) {
                    eventList = eventListModel.events
                    eventListAdapter = EventListAdapter(eventList, object : EventListAdapter.OnEventClick {
                        override fun onClick(eventModel: EventListModel.Event) {
                            // Taps do not open the detail screen while the "isEventDelete"
                            // preference is true.
                            if (!SharedPreferenceUtil.getBoolean("isEventDelete", false)) {
                                val intent = Intent(activity, ViewEventActivity::class.java)
                                intent.putExtra("eventId", eventModel._id)
                                startActivity(intent)
                                requireActivity().overridePendingTransition(
                                    R.anim.enter_from_right,
                                    R.anim.exit_to_left
                                )
                            }
                        }

                        override fun onDelete(eventModel: ArrayList<EventListModel.Event>) {
                            // Only the first element of the list is used, and it is stored before
                            // the request goes out so the delete response can find it.
                            deleteModel = eventModel[0]
                            // Deletion is sent only when the event's creator equals the stored
                            // "user_id"; anyone else gets a snackbar and no request is made.
                            if (eventModel[0].creator == PrefrenceHelper(requireContext()).getValueString(
                                    "user_id"
                                )
                            ) {
                                if (Utility.isNetworkAvailable(activity!!)) {
                                    mPresenter.loadUpdatedData(
                                        requireActivity(),
                                        DeleteEventRequest(eventModel[0]._id)
                                    )
                                } else {
                                    (requireActivity() as BaseActivity<*, *>).showSnackbar(
                                        getString(
                                            R.string.network_connection
                                        )
                                    )
                                }
                            } else {
                                (requireActivity() as BaseActivity<*, *>).showSnackbar(
                                    getString(
                                        R.string.only_event_owner_can_delete_the_events
                                    )
                                )
                            }

                        }

                        // Starts the support action mode with callbacks supplied by the adapter.
                        override fun onLongClick(actionModeCallbacks: ActionMode.Callback) {
                            (activity as AppCompatActivity).startSupportActionMode(
                                actionModeCallbacks
                            )
                        }
                    })
                    rvEventList.adapter = eventListAdapter
                } else {
                    eventListAdapter.addItems(eventListModel.events)
                    eventListAdapter.notifyDataSetChanged()
                }
            } else if (currentPage == 1) {
                tvNoEvent.visibility = View.VISIBLE
                rvEventList.visibility = View.GONE
            }
        }
        // Runs even when the fragment has no activity, so the loading flag is cleared and the
        // progress dialog closed in every case.
        mIsLoading = false
        ProgressUtil.dismiss()
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        // Invite responses are only logged; the list is not changed.
        Log.i("ListFragment","respondInviteModel:".plus(respondInviteModel.toString()))
    }
}
