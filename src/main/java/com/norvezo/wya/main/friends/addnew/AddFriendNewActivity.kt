/*
 * Lists users one page at a time for a search query, lets the user check some of them, and sends
 * the checked ids as one add-friends request. onCreate sets up the toolbar and the list, then
 * attaches a scroll listener and a text watcher, and both of these call presenter.loadSearchData.
 * Results come back through the showUpdatedData overloads, and failures come back through error
 * and showMessage. The scroll listener and these callbacks share currentPage, totalPages and
 * mIsLoading: a next page is asked for only while nothing is loading, and a failure steps
 * currentPage back. Checked ids build up in addedUserList, and the Done click sends that list.
 */
package com.norvezo.wya.main.friends.addnew

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View

import com.google.android.gms.tasks.Task
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.onboarding.add_friends.AddFriends
import com.norvezo.wya.main.onboarding.add_friends.AddFriendsFragment
import com.norvezo.wya.main.onboarding.add_friends.AddFriendsPresenter
import com.norvezo.wya.model.AddFriendsModel
import com.norvezo.wya.model.AddFriendsRequest
import com.norvezo.wya.model.GetUsersModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility

import kotlinx.android.synthetic.main.activity_add_participants.*

import org.greenrobot.eventbus.Subscribe

class AddFriendNewActivity : BaseActivity<AddFriends.View, AddFriends.Presenter>(), View.OnClickListener, AddFriends.View {

    lateinit var prefHelper: PrefrenceHelper
    /**
     * The log tag is the canonical name of AddFriendsFragment, not of this activity.
     */
    var TAG: String? = AddFriendsFragment::class.java.canonicalName

    var usersAdapter: UsersListAdapter? = null
    /**
     * Only the scroll listener sets this, just before it asks for a next page. Every result and
     * failure callback clears it, and while it is true no further page is asked for.
     */
    private var mIsLoading: Boolean = false
    private var isScroll: Boolean = false
    lateinit var layoutManager: LinearLayoutManager

    var mView: AddFriends.View = this

    override fun getSnackbarAnchorView(): android.view.View? = null

    var userList = ArrayList<GetUsersModel.User>()

    /**
     * totalPages is replaced by the pagination of each search response, and currentPage is the
     * page most recently asked for, starting at 1.
     */
    private var totalPages = 1
    private var currentPage = 1
    /**
     * Holds the ids the user has checked, fed by the adapter's check callback. A new first page
     * replaces the adapter but leaves this list as it is, so ids stay across searches.
     */
    lateinit var addedUserList: ArrayList<String>

    protected var presenter: AddFriends.Presenter = AddFriendsPresenter()


    override fun getMPresenter(): BaseMvpPresenter<*> {
        return presenter
    }

    override fun onComplete(task: Task<*>) {

    }

    /**
     * Steps back the page that failed, never below 1: if page 3 fails, currentPage returns to 2,
     * so the next scroll to the bottom asks for page 3 again.
     */
    override fun error(message: String?) {
        mIsLoading = false
        currentPage--
        if (currentPage < 1) currentPage = 1
        ProgressUtil.dismiss()
        Log.e("Attempt: ", "Error: $message")
    }

    fun setMPresenter(presenter: BaseMvpPresenter<*>) {
        this.presenter = presenter as AddFriends.Presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_participants)
        prefHelper = PrefrenceHelper(this)
        setToolbar()
        setListener()

        layoutManager = LinearLayoutManager(this)
        rvEventParticipants.layoutManager = layoutManager
        rvEventParticipants.itemAnimator = DefaultItemAnimator()

        addedUserList = ArrayList()

        // The first load asks for page 1 with an empty query.
        if (Utility.isNetworkAvailable(this))
            presenter.loadSearchData(this, "", currentPage.toString())
        else
            showSnackbar(getString(R.string.network_connection))

        rvEventParticipants.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            // Runs on every scroll, and it asks for the next page only when nothing is loading and
            // more pages remain.
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                if (!mIsLoading)
                    if (totalPages > currentPage) {
                        // Checks whether the bottom has been reached: with 10 rows visible from
                        // position 30 out of 40 items, 10 + 30 >= 40, so page currentPage + 1 is
                        // asked for with the current search text.
                        if ((visibleItemCount + pastVisibleItemPosition) >= totalItemCount) {
                            // findFirstVisibleItemPosition returns -1 when no row is visible, so
                            // this check stops a page request in that case.
                            if (pastVisibleItemPosition >= 0) {
                                currentPage++
                                isScroll = true
                                mIsLoading = true
                                presenter.loadSearchData(this@AddFriendNewActivity, etSearch.text.toString(), currentPage.toString())
                            }
                        }
                    }
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Each edit starts again at page 1, so the response replaces the adapter instead of
            // adding to it. This request does not set mIsLoading.
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                currentPage = 1
                presenter.loadSearchData(this@AddFriendNewActivity, etSearch.text.toString(), currentPage.toString())
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
    }

    /**
     * EventBus handlers, which get events only between onStart and onStop. runOnUiThread shows the
     * dialog on the main thread whatever thread the event arrives on.
     */
    @Subscribe
    fun onEvent(familyRespondNotification: FamilyRespondNotification) {
        Log.i("familyRespondEvent", "onEvent")
        bundleNotification = familyRespondNotification.bundle
        runOnUiThread { familyNotificationDialog(this, presenter as BaseMvpPresenterImpl<*>, bundleNotification) }
    }

    @Subscribe
    fun onEvent(inviteNotification: SendInviteNotification) {
        Log.i(TAG, "onEvent")
        bundleNotification = inviteNotification.bundle
        runOnUiThread { inviteNotificationDialog(this, presenter as BaseMvpPresenterImpl<*>, bundleNotification) }

    }

    private fun setListener() {
        tvDone.setOnClickListener(this)
    }

    private fun setToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        tvToolabrTitle.text = resources.getString(R.string.title_add_friend)
        tvDone.visibility = View.VISIBLE
        tvDone.text = getString(R.string.done)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(android.R.color.black))
        } else {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.black))
        }
        rlHomeToolbar.visibility = View.GONE
        rlBaseToolbar.visibility = View.VISIBLE
        ivAddMember.visibility = View.GONE

    }

    /**
     * The toolbar's up arrow behaves like back and plays a slide-out animation. Any other item is
     * left unhandled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
                return true
            }
        }
        return false
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * The Done click hides the keyboard. It sends the stored access token with the checked ids
     * only when at least one id is checked and the network is up, and the server reply comes back
     * in showUpdatedData(AddFriendsModel).
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            com.norvezo.wya.production.R.id.tvDone -> {
                Utility.hideKeyboardFrom(this, etSearch)
                if (addedUserList.size > 0) {
                    if (addedUserList.size > 0) {
                        if (Utility.isNetworkAvailable(this)) {
                            val access_token = prefHelper.getValueString("access_token")
                            val addFriendsRequest = AddFriendsRequest(access_token, addedUserList)
                            presenter.loadUpdatedDataAddFriends(this, addFriendsRequest)
                        } else {
                            showSnackbar(getString(R.string.network_connection))
                        }
                    } else {
                        showSnackbar(getString(R.string.select_at_least_one_user_to_add))
                    }
                } else {
                    showSnackbar(getString(R.string.select_at_least_one_user_to_add))
                }
            }
        }
    }

    /**
     * Shows the server's message and then closes the screen 1.5 seconds later, so the message can
     * be seen first.
     */
    override fun showUpdatedData(addFriendsModel: AddFriendsModel) {
        showSnackbar(addFriendsModel.message!!)
        Handler().postDelayed({
            onBackPressed()
        }, 1500)
    }

    override fun showUpdatedData(getUsersModel: GetUsersModel) {

        // Both the pagination and its totalPages are asserted non-null, so a response without them
        // throws here.
        totalPages = getUsersModel.pagination!!.totalPages!!
        // A null page, or an empty page after the first, leaves the current adapter and list
        // unchanged, but the loading flag and progress dialog are still cleared below.
        if ((getUsersModel.usersList != null && (getUsersModel.usersList!!.size > 0 || currentPage == 1))) {
            // Page 1 replaces the list and builds a new adapter with its check callback, while any
            // later page is added to the end of the existing adapter.
            if (currentPage == 1) {
                userList = getUsersModel.usersList!!
                usersAdapter = UsersListAdapter(userList, object : UsersListAdapter.OnItemCheckListener {
                    // A check adds the id. An uncheck removes every copy of that id, so a list
                    // that held it twice is left with none.
                    override fun onItemChecked(userId: String?, checked: Boolean, position: Int) {
                        if (checked) {
                            addedUserList.add(userId!!)
                        } else {
                            if (addedUserList.contains(userId)) {
                                addedUserList.removeAll { it == userId }
                            }
                        }
                        Log.i(TAG, "addedUserList:" + addedUserList.toString())
                    }
                })

                rvEventParticipants.adapter = usersAdapter
            } else {
                usersAdapter!!.addItems(getUsersModel.usersList!!)
                usersAdapter!!.notifyDataSetChanged()
            }
        }
        mIsLoading = false
        ProgressUtil.dismiss()
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG, "respondInviteModel:" + respondInviteModel.toString())
    }

    /**
     * A failure message is shown, the loading state is cleared and the progress dialog is
     * dismissed.
     */
    override fun showMessage(msg: String) {
        showSnackbar(msg)
        // Only a failed page load moves the page back; a failed add-friends request loads none.
        if (mIsLoading) {
            currentPage--
            if (currentPage < 1) currentPage = 1
        }
        mIsLoading = false
        ProgressUtil.dismiss()
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }


    /**
     * Registration is tied to onStart and onStop, so the notification handlers above run only
     * while the screen is started.
     */
    override fun onStart() {
        super.onStart()
        eventBus!!.register(this)
    }

    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this)
    }
}
