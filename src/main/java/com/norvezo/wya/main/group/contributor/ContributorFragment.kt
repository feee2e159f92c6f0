/*
 * Shows the groups in which the user is not an admin. onResume asks the presenter to load every
 * group, and the presenter answers through the Group.View callbacks below. showUpdatedData keeps
 * only the non-admin groups and builds a new adapter for them, or shows the empty label. The
 * progress dialog opened in onResume is closed by showUpdatedData, error or showMessage.
 * initViews2 must attach this fragment to the presenter before any result can come back.
 */
package com.norvezo.wya.main.group.contributor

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

class ContributorFragment : BaseFragment<Group.View, Group.Presenter>(), GroupListAdapter.OnGroupClick, Group.View {

    override fun getLayoutId(): Int {
        return R.layout.fragment_groups_list
    }

    override fun bindToolbarViews(title: TextView, tvHeaderRight: TextView?, ivNotification: ImageView,
                                  ivSearch: ImageView, ivAdd: ImageView, relCart: RelativeLayout?,
                                  ivProfilePic: CircleImageView?, tvBadge: TextView?) {

    }

    /**
     * This runs against getView(), so the layout from getLayoutId must already be inflated. The
     * empty-state label is set here to the contributor-specific text because the layout is shared.
     */
    override fun initViews2(instance: Bundle?, view: View) {
        mPresenter.attachView(mView)
        setHasOptionsMenu(true)

        layoutManager = LinearLayoutManager(activity)
        getView()!!.findViewById<RecyclerView>(R.id.rvGroups).layoutManager = layoutManager
        getView()!!.findViewById<RecyclerView>(R.id.rvGroups)!!.itemAnimator = DefaultItemAnimator()
        getView()!!.findViewById<TextView>(R.id.tvNoGroups).text = getString(R.string.lbl_no_contributor_group)
    }

    lateinit var layoutManager: LinearLayoutManager
    private lateinit var groupAdapter: GroupListAdapter
    private val groupList: ArrayList<GroupListModel.Group> = ArrayList()
    private val contributorGroupList: ArrayList<GroupListModel.Group> = ArrayList()
    /**
     * Each fragment instance creates its own presenter. mView is this same fragment, handed to
     * attachView.
     */
    var mPresenter: Group.Presenter = GroupPresenter()
    var mView: Group.View = this

    /**
     * is_admin is always false because the list only holds groups where isAdmin was false.
     */
    override fun onGroupClick(data: GroupListModel.Group) {
        val intent = Intent(activity, GroupDetailsActivity::class.java)
        intent.putExtra("group_id", data._id)
        intent.putExtra("group_name", data.name)
        intent.putExtra("is_admin", false)
        startActivity(intent)
        activity!!.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    /**
     * Data is reloaded on every resume, not only the first. When offline, only a snackbar is shown
     * and no progress dialog is opened, so there is none left to dismiss.
     */
    override fun onResume() {
        super.onResume()
        if (Utility.isNetworkAvailable(activity!!)) {
            ProgressUtil.show(activity!!, R.string.loading)
            mPresenter.loadUpdatedData(activity!!)
        } else {
            (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
    }

    override fun error(message: String?) {
        ProgressUtil.dismiss()
    }

    /**
     * This overload only logs. It does not dismiss the progress dialog.
     */
    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i("ContributorFragment", "respondInviteModel:" + respondInviteModel.toString())
    }

    override fun showUpdatedData(groupListModel: GroupListModel) {
        // A result can arrive after the fragment has been detached, and then the views must not be
        // touched.
        if (activity == null) {
            return
        }
        val data: List<GroupListModel.Group>? = groupListModel.groups
        if (data != null && data.isNotEmpty()) {
            // The list is emptied before refilling so that repeated resumes do not add duplicate
            // rows.
            if (groupList.isNotEmpty()) {
                groupList.clear()
            }

            // positions of the groups the user does not administer
            val adminNotRequiredPos:MutableList<Int> = ArrayList()

            // Every group is expected to carry a non-null isAdmin. For example, isAdmin values
            // [true, false, false] give positions [1, 2], so the second and third groups are
            // shown.
            for (i in data.indices) {
                if (!data[i].isAdmin!!) {
                    adminNotRequiredPos.add(i)
                }
            }
            adminNotRequiredPos.map {
                groupList.add(data[it])
            }

            // If every returned group was administered by the user, this is empty and control
            // falls through to the empty state.
            if (groupList.isNotEmpty()) {
                // A fresh adapter is built on every load instead of the existing one being
                // updated.
                groupAdapter = GroupListAdapter(activity!!, groupList)
                view!!.findViewById<RecyclerView>(R.id.rvGroups).adapter = groupAdapter
                groupAdapter.setOnGroupClick(this)
                view!!.findViewById<RecyclerView>(R.id.rvGroups).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.tvNoGroups).visibility = View.GONE
                ProgressUtil.dismiss()
                return
            }
        }
        // This is reached for null or empty data, or when no non-admin group remained.
        view!!.findViewById<RecyclerView>(R.id.rvGroups).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tvNoGroups).visibility = View.VISIBLE
        ProgressUtil.dismiss()
    }

    /**
     * This only shows a toast and leaves any progress dialog open.
     */
    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun showMessage(msg: String) {
        ProgressUtil.dismiss()
        (activity as BaseActivity<*, *>).showSnackbar(msg)
    }

}
