/*
 * Lists only the groups the user administers and reloads them from a GroupPresenter every time the
 * fragment resumes. initViews2 attaches the fragment as the presenter's view and sets up the
 * RecyclerView. onResume checks the network, shows a progress dialog and asks the presenter to
 * load groups; if there is no network it shows a snackbar instead. The presenter answers through
 * showUpdatedData, showMessage or error, and each of these dismisses the progress dialog. Tapping
 * a row opens the group details screen as admin.
 */
package com.norvezo.wya.main.group.owned

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.norvezo.wya.R
import com.norvezo.wya.adapters.GroupListAdapter
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.main.group.Group
import com.norvezo.wya.main.group.GroupPresenter
import com.norvezo.wya.main.group.groupdetails.GroupDetailsActivity
import com.norvezo.wya.model.GroupListModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

class OwnedFragment : BaseFragment<Group.View, Group.Presenter>(), GroupListAdapter.OnGroupClick,
    Group.View {

    /**
     * Replaced by a new adapter on every load that finds at least one admin group, so it stays
     * uninitialised until such a load happens.
     */
    private lateinit var groupAdapter: GroupListAdapter
    lateinit var layoutManager: LinearLayoutManager

    /**
     * Created when the fragment is built and attached in initViews2; its results come back through
     * mView.
     */
    private var mPresenter: Group.Presenter = GroupPresenter()

    var mView: Group.View = this
    /**
     * Backs the adapter and holds only admin groups; it is cleared and refilled on each load.
     */
    private val groupList = ArrayList<GroupListModel.Group>()
    private val ownedGroupList = ArrayList<GroupListModel.Group>()
    override fun getLayoutId(): Int {
        return R.layout.fragment_groups_list
    }

    /**
     * Reads this.view!!, so this must run after the fragment's view has been created.
     */
    override fun initViews2(savedInstanceState: Bundle?, view: View) {
        mPresenter.attachView(mView)
        setHasOptionsMenu(true)
        layoutManager = LinearLayoutManager(activity)
        this.view!!.findViewById<RecyclerView>(R.id.rvGroups).layoutManager = layoutManager
        this.view!!.findViewById<RecyclerView>(R.id.rvGroups).itemAnimator =
            DefaultItemAnimator()


    }

    override fun bindToolbarViews(
        title: TextView,
        subtitle: TextView?,
        ivNotification: ImageView,
        ivSearch: ImageView,
        ivAdd: ImageView,
        toolbarExtra: RelativeLayout?,
        avatar: CircleImageView?,
        count: TextView?
    ) {
    }

    /**
     * Only dismisses the progress dialog; the message itself is never shown.
     */
    override fun error(message: String?) {
        ProgressUtil.dismiss()
    }

    /**
     * Every group in this list passed the isAdmin filter, which is why is_admin is always passed
     * as true.
     */
    override fun onGroupClick(data: GroupListModel.Group) {
        val intent = Intent(activity, GroupDetailsActivity::class.java)
        intent.putExtra("group_id", data._id)
        intent.putExtra("group_name", data.name)
        intent.putExtra("is_admin", true)
        startActivity(intent)
        // Called after startActivity so the slide-in animation replaces the default transition for
        // this launch.
        activity!!.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    override fun onResume() {
        super.onResume()
        // The progress dialog is shown before the request so that whichever presenter callback
        // answers can dismiss it.
        if (activity?.let { Utility.isNetworkAvailable(it) }!!) {
            activity?.let { ProgressUtil.show(it, R.string.loading) }!!
            activity?.let { mPresenter.loadUpdatedData(it) }
        } else {
            (activity as BaseActivity<*, *>).showSnackbar(
                getString(R.string.network_connection)
            )
        }
    }

    /**
     * Shows a toast only and leaves the progress dialog as it is.
     */
    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun showMessage(msg: String) {
        ProgressUtil.dismiss()
        // The snackbar needs the hosting BaseActivity, so it is skipped once the fragment is
        // detached; the progress dialog is still dismissed first.
        if (activity != null) {
            (activity as BaseActivity<*, *>).showSnackbar(msg)
        }

    }

    /**
     * Example: three groups arrive, and only the first and third have isAdmin true, so groupList
     * gets two entries, the list is shown and tvNoGroups is hidden. A null or empty list, or one
     * with no admin groups, falls through to the empty state.
     */
    override fun showUpdatedData(groupListModel: GroupListModel) {
        if(groupListModel.groups !=null && groupListModel.groups.size >0){
            // Clearing first stops groups from an earlier resume from being listed twice.
            if (groupList.size > 0) {
                groupList.clear()
            }

            Log.e("GrouoId: ",groupListModel.groups[0]._id+" Name: "+groupListModel.groups[0].name)

            // keep only the groups the user administers
            this.groupList.addAll(groupListModel.groups?.indices!!.filter { groupListModel.groups[it].isAdmin!! }.map { groupListModel.groups[it] })
            // An admin-free result returns no adapter here and drops to the empty-state lines
            // below.
            if(groupList.size !=0){
                groupAdapter = GroupListAdapter(activity!!, groupList)

                view!!.findViewById<RecyclerView>(R.id.rvGroups).adapter = groupAdapter
                // The click listener has to be set again because a new adapter is built each time.
                groupAdapter.setOnGroupClick(this)
                view!!.findViewById<RecyclerView>(R.id.rvGroups).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.tvNoGroups).visibility = View.GONE
                ProgressUtil.dismiss()
                return
            }
        }
        // Reached when nothing was returned or no returned group is administered by the user.
        view!!.findViewById<RecyclerView>(R.id.rvGroups).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tvNoGroups).visibility = View.VISIBLE
        ProgressUtil.dismiss()

    }

    /**
     * Invite responses are only logged on this screen.
     */
    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i("OwnedFragment","respondInviteModel:"+respondInviteModel.toString())
    }


}
