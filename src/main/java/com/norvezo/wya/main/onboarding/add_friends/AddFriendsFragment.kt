/*
 * Shows a list of users the current user can select and send friend requests to. initViews2
 * attaches the presenter, creates addedUserList and then wires the listeners and the adapter.
 * Whoever owns this fragment pushes users in through setListData, which refills userList, the same
 * list instance the adapter holds. Row checks and the select-all box keep addedUserList as a set
 * of chosen ids. The invite button sends those ids with the stored access token through the
 * presenter, and the result comes back via the View callbacks as a snackbar, a toast or a log
 * line.
 */
package com.norvezo.wya.main.onboarding.add_friends

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.AddFriendsModel
import com.norvezo.wya.model.AddFriendsRequest
import com.norvezo.wya.model.GetUsersModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.User
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.fragment_contacts.*

class AddFriendsFragment : BaseFragment<AddFriends.View, AddFriends.Presenter>(), AddFriends.View {


    var TAG: String? = AddFriendsFragment::class.java.canonicalName

    var mPresenter: AddFriends.Presenter = AddFriendsPresenter()
    var mView: AddFriends.View = this
    // Ids of the checked users. It is assigned in initViews2 before any listener exists, so a
    // callback that ran earlier would throw because the property is not yet initialized.
    lateinit var addedUserList: ArrayList<String>

    private val PERMISSIONS_REQUEST_READ_CONTACTS = 2
    // The adapter keeps this exact instance, so setListData changes it in place instead of
    // reassigning it.
    var userList = ArrayList<User>()
    var usersAdapter: UsersAdapter? = null
    // Becomes true once setListData has been called with a loaded response. setUserVisibleHint
    // checks it before refreshing the empty-state views.
    var isResponseGot = false;
    /**
     * Bind data to list adapter
     */
    private fun bindAdapter() {

        // Keeps addedUserList free of duplicates: a check adds the id only if absent, and an
        // uncheck removes it only if present. userId!! throws if a checked row has a null id.
        usersAdapter = UsersAdapter(userList, object : UsersAdapter.OnItemCheckListener {
            override fun onItemChecked(userId: String?, checked: Boolean, position: Int) {
                if (checked) {
                    if (!addedUserList.contains(userId)) {
                        addedUserList.add(userId!!)
                    }

                } else {
                    if (addedUserList.contains(userId)) {
                        addedUserList.remove(userId)
                    }

                }
                Log.i(TAG, "addedUserList:" + addedUserList.toString())
            }


        })

        rvContactLst.adapter = usersAdapter

    }

    private fun setComponentVisibility() {
        // The synthetic views can be null when this runs from setListData or setUserVisibleHint
        // before the layout exists, so nothing is touched in that case.
        if (tvNoData != null && chkSelectAll != null) {
            if (userList.size == 0) {
                tvNoData.text = getString(R.string.no_users_found)
                chkSelectAll.visibility = View.INVISIBLE
                tvNoData.visibility = View.VISIBLE
            } else {
                tvNoData.visibility = View.INVISIBLE
                chkSelectAll.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Set Click Listener for View
     */
    private fun setListener() {
        btnInvite.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // A request goes out only when at least one id is chosen and the network is up.
                // The token is read from preferences on each click.
                if (addedUserList.size > 0) {
                    if (Utility.isNetworkAvailable(activity)) {

                        var prefrenceHelper = PrefrenceHelper(context)
                        Log.i(TAG, "PREF_ACCESS_TOKEN present:" + !prefrenceHelper.getValueString("access_token").isNullOrEmpty())
                        val addFriendsRequest = AddFriendsRequest(prefrenceHelper.getValueString("access_token"), addedUserList)
                        mPresenter.loadUpdatedDataAddFriends(activity, addFriendsRequest)
                    } else {
                        (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
                    }
                } else {
                    (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.select_at_least_one_friend_to_add))
                }

            }
        })

        chkSelectAll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A CheckedTextView does not toggle itself on click, so the state is flipped here
                // before it is pushed to the adapter.
                chkSelectAll.isChecked = !chkSelectAll.isChecked
                usersAdapter!!.setSelectedAll(chkSelectAll.isChecked)

                // The selection is rebuilt from scratch: every user id when select-all ends up
                // checked, an empty list when it is cleared. Any individual picks made before are
                // discarded either way.
                addedUserList.clear()
                if (chkSelectAll.isChecked) {
                    for (user in userList) {

                        addedUserList.add(user._id!!)
                    }


                }
            }
        })
    }

    private fun setTextColor(txtInviteYourContacts: TextView?) {
        val builder = SpannableString(getString(R.string.your_contacts_using_wya))
        // The first 20 characters are black and the rest use btnColor. For a 30-character string,
        // indices 0–19 are black and 20–29 are colored. The string must be at least 20 characters
        // long, or setSpan throws.
        builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, android.R.color.black)), 0, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        builder
                .setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, R.color.btnColor)), 20, builder
                        .length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // append keeps whatever text the view already holds and adds the colored string after it.
        txtInviteYourContacts!!.append(builder)

    }

    override fun initViews2(savedInstanceState: Bundle?, contentView: View) {

        // The presenter is attached before any listener can call loadUpdatedDataAddFriends.
        mPresenter.attachView(mView)

        rvContactLst.setLayoutManager(LinearLayoutManager(activity))
        rvContactLst.setItemAnimator(DefaultItemAnimator())

        setTextColor(txtInviteYourContacts)
        btnInvite.text = getString(R.string.add)
        // This must run before setListener and bindAdapter, because both of their callbacks read
        // addedUserList.
        addedUserList = ArrayList()

        setListener()
        bindAdapter()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_contacts
    }


    override fun bindToolbarViews(header: TextView, imgHeaderLeft: TextView?, imgHeaderRight: ImageView, ivOne: ImageView, ivTwo: ImageView, toolBarMain: RelativeLayout?, imageViewUserProfile: CircleImageView?, titleTextView: TextView?) {
    }

    override fun showUpdatedData(getUsersModel: GetUsersModel) {
        Log.i(TAG, "GetUsersModel: size " + getUsersModel.usersList)

    }

    // Result of the invite request. The activity check skips the snackbar if the fragment is
    // detached, and message!! assumes the server always returns a message.
    override fun showUpdatedData(addFriendsModel: AddFriendsModel) {
        if (activity != null) {
            (activity as BaseActivity<*, *>).showSnackbar(addFriendsModel.message!!)
        }

    }

    override fun showMessage(message: String) {
        Log.i(TAG, "GetUsersModel: msg " + message)
        if (activity != null) {
            (activity as BaseActivity<*, *>).showSnackbar(message)
        }
    }

    override fun error(error: String?) {
        Log.i(TAG, "GetUsersModel: error " + error)
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG, "respondInviteModel:" + respondInviteModel.toString())
    }

    override fun onPause() {
        super.onPause()
        // Stops receiving event bus events while the fragment is paused.
        eventBus!!.unregister(this)
    }


    override fun onResume() {
        super.onResume()

    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // An empty grantResults array, as when the request is cancelled, is handled as a denial.
        // If a rationale should be shown, a dialog can ask again with the same request code.
        // Otherwise the dialog only asks the user to re-enable the permission.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                val message = getString(R.string.permission_denied_contact)
                showAlertDialogOnPermissionDenied(message, Manifest.permission.READ_CONTACTS, PERMISSIONS_REQUEST_READ_CONTACTS)
            } else {
                val message = getString(R.string.permission_denied_contact_re_enable)
                showAlertDialogOnPermissionReEnable(message)
            }
        }
    }

    override fun showFamilyResponse(error: ResOnlyMessage) {
        Toaster.shortToast(error.message)

    }


    fun setListData(users: ArrayList<User>, isResponseGot: Boolean) {
        this.isResponseGot = isResponseGot
        Log.i(TAG, "setListData chatList:" + this.userList.toString())
        // The copy is made first because users may be the same list as userList. Without it,
        // clear() would empty the source before addAll ran.
        val loadedUsers = ArrayList(users)
        this.userList.clear()
        this.userList.addAll(loadedUsers)
        setComponentVisibility()
        usersAdapter?.notifyDataSetChanged()
    }


    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Becoming visible refreshes the empty-state views, but only after data has arrived.
        // Before that, the "no users" text would show wrongly.
        if (isVisibleToUser && isResponseGot) {
            setComponentVisibility()
        }

    }

}
