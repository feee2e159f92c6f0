/*
 * MainActivity hosts the app's bottom-tab screen: five tab containers swap fragments inside
 * R.id.main through AppFragmentManager, and updateStateView keeps the tab highlight and
 * lastSelectedTab in step with those swaps. Extras from a launch or notification intent go through
 * navigateToFragment, which reads "notificationType" and either shows a tab fragment or starts
 * another activity. onCreate runs that routing 300 ms after it first shows Home, while onNewIntent
 * runs it at once and also pokes the fragments that already exist. lastSelectedTab is shared by
 * the tab clicks, the routing and onBackPressed, and the toolbar menu opens the other activities
 * with a slide animation.
 */
package com.norvezo.wya.main.core

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.norvezo.wya.R
import com.norvezo.wya.base.AppFragmentManager
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.FragmentState
import com.norvezo.wya.main.chat.ChatDialogsActivity
import com.norvezo.wya.main.event_bus.ProfileUpdated
import com.norvezo.wya.main.events.createevent.CreateEventActivity
import com.norvezo.wya.main.events.eventinvitation.EventInvitationActivity
import com.norvezo.wya.main.friends.HeadFriendListFragment
import com.norvezo.wya.main.group.HeadGroupFragment
import com.norvezo.wya.main.home.HomeFragment
import com.norvezo.wya.main.invite.InviteActivity
import com.norvezo.wya.main.notifications.NotificationsActivity
import com.norvezo.wya.main.social.SocialFragment
import com.norvezo.wya.main.social.comment.CommentActivity
import com.norvezo.wya.model.NotificationModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.PrefKeys
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.TabTypeEnum
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.ToolbarStyleEnum
import com.norvezo.wya.utils.WebRtcSessionManager
import com.norvezo.wya.utils.widget.utils.ImageUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Acts as the MainData.View for the presenter; most of the view callbacks only log, toast or do
 * nothing.
 */
class MainActivity : BaseActivity<MainData.View, MainData.Presenter>(), MainData.View {

    private val TAG = MainActivity::class.java.simpleName
    private var prefHelper: PrefrenceHelper? = null
    private var webRtcSessionManager: WebRtcSessionManager? = null
    /**
     * Created once in onCreate and then read with !! everywhere, so any use before onCreate throws
     * a NullPointerException.
     */
    var appFragmentManager: AppFragmentManager? = null
        private set
    /**
     * Written only by updateStateView, except the group route sets it to null; tab clicks and
     * onBackPressed compare against it.
     */
    var lastSelectedTab: TabTypeEnum? = null
    /**
     * setMPresenter can swap this later; getMPresenter hands it to the base class.
     */
    protected var mPresenter: MainData.Presenter = MainPresenter()
    var tabLayout: ConstraintLayout? = null
    /**
     * Rebound to the current action view each time onPrepareOptionsMenu runs.
     */
    var txtBadgeMenu: TextView? = null
    private var toggle: ActionBarDrawerToggle? = null

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG, "respondInviteModel:" + respondInviteModel.toString())
    }

    override fun showMessage(msg: String) {

    }

    /**
     * Shows the server's reply message from a family request as a short toast.
     */
    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun onComplete(task: Task<*>) {

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun getMPresenter(): BaseMvpPresenter<*> {
        return mPresenter
    }

    override fun getSnackbarAnchorView(): View? {
        return null
    }

    /**
     * Casts without checking, so a presenter that is not a MainData.Presenter throws
     * ClassCastException here.
     */
    fun setMPresenter(presenter: BaseMvpPresenter<*>) {
        this.mPresenter = presenter as MainData.Presenter
    }

    /**
     * Used only when the activity already exists (the onNewIntent path); it passes the new extras
     * to the live HomeFragment and switches it to its tab index 0.
     */
    private fun callHomeMethods(bundle: Bundle?) {
        if (appFragmentManager!!.getFragment(FragmentState.F_HOME) != null) {
            val f = appFragmentManager!!.getFragment(FragmentState.F_HOME) as HomeFragment
            f?.checkForBundleData(bundle)
            f?.changeTabState(0)
        }
    }

    /**
     * Resets an existing friend list fragment to its first tab; it does nothing if that fragment
     * was never created.
     */
    private fun callFriendsMethods() {
        if (appFragmentManager!!.getFragment(FragmentState.F_HEAD_FRIEND_LIST) != null) {
            val f = appFragmentManager!!.getFragment(FragmentState.F_HEAD_FRIEND_LIST) as HeadFriendListFragment
            f?.setFirstTab()
        }
    }

    /**
     * Lets an existing social fragment reload through onResumeTask; it does nothing if that
     * fragment was never created.
     */
    private fun callSocialMethods() {
        if (appFragmentManager!!.getFragment(FragmentState.F_SOCIAL) != null) {
            val f = appFragmentManager!!.getFragment(FragmentState.F_SOCIAL) as SocialFragment
            f?.onResumeTask()
        }
    }

    /**
     * Does nothing unless the groups fragment already exists.
     */
    private fun callGroupMethods(bundle: Bundle) {
        val f = appFragmentManager!!.getFragment(FragmentState.F_HEAD_GROUP) as HeadGroupFragment?
        f?.showAgain(bundle)
    }

    /**
     * Routes by the extras: null extras go to Home, a call extra with a live session goes to Home,
     * and otherwise "notificationType" picks the branch. isAlreadyCreated is true only from
     * onNewIntent and makes the branches also call the hooks of fragments that already exist. For
     * example, "like" with isAlreadyCreated true stacks the social fragment, highlights Social and
     * calls onResumeTask.
     */
    private fun navigateToFragment(bundle: Bundle?, isAlreadyCreated: Boolean) {
        val fManager = supportFragmentManager.beginTransaction()
        if (bundle != null) {
            // Logs every extra key and value.
            val keys = bundle.keySet()
            for (key in keys) {
                Log.i(TAG, "bundle key:" + key + " value : " + bundle[key])
            }
            val not = bundle.getString("notificationData")
            val notModel = Gson().fromJson<NotificationModel.Notifications>(not, NotificationModel.Notifications::class.java)
            // Defaults to an empty string when there is no "postId", and CommentActivity gets that
            // value.
            val post_id = bundle.getString("postId", "")
            // The call route is taken only if WebRtcSessionManager reports a current session; with
            // no session the code falls through to routing by notification type. The early return
            // skips the type routing.
            if (bundle.getBoolean("isRunForCall")) {
                if (webRtcSessionManager!!.currentSession != null) {
                    appFragmentManager!!.addFragment(FragmentState.F_HOME, bundle, false)
                    updateStateView(TabTypeEnum.TAB_HOME)
                    if (isAlreadyCreated)
                        callHomeMethods(bundle)
                    return
                }
            }
            // A missing "notificationType" gives an empty string, which matches no case and ends
            // in the Home branch.
            var notificationTypes = bundle.getString("notificationType", "")
            if (notificationTypes != null) {
                when (notificationTypes) {
                    "addFriend",
                    "acceptFriend",
                    "acceptInvite" -> {
                        updateStateView(TabTypeEnum.TAB_FRIENDS)
                        // Friend notices use the stacked add, not the plain add the tab clicks
                        // use.
                        appFragmentManager!!.addFragmentInStack(FragmentState.F_HEAD_FRIEND_LIST, bundle, false)
                    }

                    "addFamily",
                    "acceptFamily" -> {
                        // Family notices open Home, not the Family tab.
                        appFragmentManager!!.addFragment(FragmentState.F_HOME, bundle, false)
                        updateStateView(TabTypeEnum.TAB_HOME)
                        if (isAlreadyCreated)
                            callHomeMethods(bundle)
                    }
                    "like",
                    "postShared" -> {
                        appFragmentManager!!.addFragmentInStack(FragmentState.F_SOCIAL, bundle, false)
                        updateStateView(TabTypeEnum.TAB_SOCIAL)
                        if (isAlreadyCreated)
                            callSocialMethods()
                    }
                    "repliedComment",
                    "comment" -> {
                        // Comment notices leave the tabs as they are and open the post's comments
                        // in a separate activity.
                        val intent = Intent(this, CommentActivity::class.java)
                        intent.putExtra("postId", post_id)
                        startActivity(intent)
                    }
                    "commentLike",
                    "likeRepliedComment" -> {
                        val intent = Intent(this, CommentActivity::class.java)
                        intent.putExtra("postId", post_id)
                        startActivity(intent)
                    }
                    "event" -> {
                        // The event fragment is stacked and highlighted, and
                        // EventInvitationActivity then opens on top of it.
                        appFragmentManager!!.addFragmentInStack(FragmentState.F_HEAD_EVENT, bundle, false)
                        updateStateView(TabTypeEnum.TAB_EVENTS)
                        reDirectToEventInvitation()
                    }
                    "group" -> {
                        // A group notice is about being added to someone else's group: open "Member of",
                        // as the notifications list does.
                        bundle.putBoolean("isAdmin", false)
                        // No bottom tab is the groups screen, so a tap on any tab opens its screen again.
                        lastSelectedTab = null
                        // updateStateView is not called here, so the highlight of the previous tab
                        // stays on screen while the groups fragment shows.
                        appFragmentManager!!.addFragment(FragmentState.F_HEAD_GROUP, bundle, false)
                        if (isAlreadyCreated)
                            callGroupMethods(bundle)
                    }
                    else -> {
                        // Any notification type not listed lands on Home.
                        appFragmentManager!!.addFragment(FragmentState.F_HOME, bundle, false)
                        updateStateView(TabTypeEnum.TAB_HOME)
                        if (isAlreadyCreated)
                            callHomeMethods(bundle)
                    }
                }
            } else {
                appFragmentManager!!.addFragment(FragmentState.F_HOME, bundle, false)
                updateStateView(TabTypeEnum.TAB_HOME)
                if (isAlreadyCreated)
                    callHomeMethods(bundle)
            }
        } else {
            // With no extras only Home is shown, and the existing-fragment hooks are not called.
            appFragmentManager!!.addFragment(FragmentState.F_HOME, bundle, false)
            updateStateView(TabTypeEnum.TAB_HOME)
        }
    }

    private fun reDirectToEventInvitation() {
        startActivity(Intent(this, EventInvitationActivity::class.java))
    }

    /**
     * Order matters: the layout must be set before setTabState looks up views, and
     * appFragmentManager and webRtcSessionManager must exist before the delayed routing runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tabLayout = findViewById(com.norvezo.wya.production.R.id.tabLayout)
        // Fragments are placed in the R.id.main container of this activity.
        appFragmentManager = AppFragmentManager(this as AppCompatActivity, R.id.main)
        setTabState()
        setSupportActionBar(findViewById(R.id.toolbar))
        //For register the eventbus
        EventBus.getDefault().register(this)
        prefHelper = PrefrenceHelper(this)
        // Copies the stored access token into the shared PrefKeys.TOKEN; the log line only reports
        // whether it is set.
        PrefKeys.TOKEN = prefHelper!!.getValueString("access_token")
        Log.e("PrefTokenIs: ", "value: " + if (PrefKeys.TOKEN.isNullOrEmpty()) "empty" else "set")
        // navigateToFragment reads this for its call check, so it must be set before the delayed
        // post runs.
        webRtcSessionManager = WebRtcSessionManager.getInstance(this)
        if (intent.extras != null) {
            // Home is shown right away with the extras, and the delayed step then either opens
            // settings or routes the notification with isAlreadyCreated false.
            appFragmentManager!!.addFragment(FragmentState.F_HOME, intent.extras, false)
            if (intent.extras!!.getBoolean("openSettings", false)) {
                // Handler() here is tied to the main looper because onCreate runs on the main
                // thread, so the fragment change happens on the UI thread after 300 ms.
                Handler().postDelayed({
                    appFragmentManager!!.addFragment(FragmentState.F_SETTINGS, null, false)
                }, 300)
            } else {
                Handler().postDelayed({
                    navigateToFragment(intent.extras, false)
                }, 300)
            }
        } else {
            appFragmentManager!!.addFragment(FragmentState.F_HOME, null, false)
        }

    }

    override fun onDestroy() {
        // Pairs with the register call in onCreate so the bus no longer holds this activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Routes a notification that arrives while the activity exists; intents with "openSettings"
     * are ignored here, and a null intent throws at the !!.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.e(TAG, "onNewIntent:$intent")
        if (intent!!.extras != null && !intent.extras!!.getBoolean("openSettings", false)) {
            navigateToFragment(intent.extras, true)
        }
    }

    @Subscribe
    fun onEvent(obj: Any) {
        Log.i(TAG, "onEvent")
        if (obj is ProfileUpdated) {
        }
    }

    /**
     * Highlights Home, then wires the five tab containers. A click on the selected tab does
     * nothing, and any other click highlights that tab and adds its fragment. After a group
     * notification lastSelectedTab is null, so even a Home click adds Home again.
     */
    fun setTabState() {
        updateStateView(TabTypeEnum.TAB_HOME)
        findViewById<ConstraintLayout>(R.id.clHome).setOnClickListener {
            if (lastSelectedTab != TabTypeEnum.TAB_HOME) {
                updateStateView(TabTypeEnum.TAB_HOME)
                appFragmentManager!!.addFragment(FragmentState.F_HOME, null, false)
            }
        }
        findViewById<ConstraintLayout>(R.id.clSocial).setOnClickListener {
            if (lastSelectedTab != TabTypeEnum.TAB_SOCIAL) {
                updateStateView(TabTypeEnum.TAB_SOCIAL)
                appFragmentManager!!.addFragment(FragmentState.F_SOCIAL, null, false)
            }
        }
        findViewById<ConstraintLayout>(R.id.clFriends).setOnClickListener {
            if (lastSelectedTab != TabTypeEnum.TAB_FRIENDS) {
                updateStateView(TabTypeEnum.TAB_FRIENDS)
                appFragmentManager!!.addFragment(FragmentState.F_HEAD_FRIEND_LIST, null, false)
            }
        }
        findViewById<ConstraintLayout>(R.id.clFamily).setOnClickListener {
            if (lastSelectedTab != TabTypeEnum.TAB_FAMILY) {
                updateStateView(TabTypeEnum.TAB_FAMILY)
                appFragmentManager!!.addFragment(FragmentState.F_FAMILY, null, false)
            }

        }
        findViewById<ConstraintLayout>(R.id.clEvents).setOnClickListener {
            if (lastSelectedTab != TabTypeEnum.TAB_EVENTS) {
                updateStateView(TabTypeEnum.TAB_EVENTS)
                appFragmentManager!!.addFragment(FragmentState.F_HEAD_EVENT, null, false)
            }

        }
    }

    /**
     * Records the tab, dims all five labels and hides all five indicator views, then colours and
     * shows only those of the given tab.
     */
    private fun updateStateView(tab: TabTypeEnum) {
        lastSelectedTab = tab
        findViewById<TextView>(R.id.tvHome).setTextColor(ContextCompat.getColor(this, R.color.dark_gray))
        findViewById<TextView>(R.id.tvSocial).setTextColor(ContextCompat.getColor(this, R.color.dark_gray))
        findViewById<TextView>(R.id.tvFriends).setTextColor(ContextCompat.getColor(this, R.color.dark_gray))
        findViewById<TextView>(R.id.tvFamily).setTextColor(ContextCompat.getColor(this, R.color.dark_gray))
        findViewById<TextView>(R.id.tvEvents).setTextColor(ContextCompat.getColor(this, R.color.dark_gray))

        findViewById<View>(R.id.viewHome).visibility = View.INVISIBLE
        findViewById<View>(R.id.viewSocial).visibility = View.INVISIBLE
        findViewById<View>(R.id.viewFriends).visibility = View.INVISIBLE
        findViewById<View>(R.id.viewFamily).visibility = View.INVISIBLE
        findViewById<View>(R.id.viewEvent).visibility = View.INVISIBLE

        when (tab) {
            TabTypeEnum.TAB_HOME -> {
                findViewById<TextView>(R.id.tvHome).setTextColor(ContextCompat.getColor(this, R.color.sekected_tab_color))
                findViewById<View>(R.id.viewHome).visibility = View.VISIBLE
            }
            TabTypeEnum.TAB_SOCIAL -> {
                findViewById<TextView>(R.id.tvSocial).setTextColor(ContextCompat.getColor(this, R.color.sekected_tab_color))
                findViewById<View>(R.id.viewSocial).visibility = View.VISIBLE
            }
            TabTypeEnum.TAB_FRIENDS -> {
                findViewById<TextView>(R.id.tvFriends).setTextColor(ContextCompat.getColor(this, R.color.sekected_tab_color))
                findViewById<View>(R.id.viewFriends).visibility = View.VISIBLE
            }
            TabTypeEnum.TAB_FAMILY -> {
                findViewById<TextView>(R.id.tvFamily).setTextColor(ContextCompat.getColor(this, R.color.sekected_tab_color))
                findViewById<View>(R.id.viewFamily).visibility = View.VISIBLE
            }
            TabTypeEnum.TAB_EVENTS -> {
                findViewById<TextView>(R.id.tvEvents).setTextColor(ContextCompat.getColor(this, R.color.sekected_tab_color))
                findViewById<View>(R.id.viewEvent).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fills the toolbar from home_menu; onPrepareOptionsMenu then sets up the invitation action
     * view.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.home_menu, menu)
        return true
    }

    /**
     * This runs each time the menu is prepared, so txtBadgeMenu is rebound to the current action
     * view and shows the last invitation count known. Clicks on a custom action view do not reach
     * onOptionsItemSelected, so the badge and the icon each get their own listener.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuItem = menu.findItem(R.id.action_invitation)
        // Throws if home_menu lacks action_invitation or if its action view is not a
        // RelativeLayout.
        val actionView = menuItem!!.actionView as RelativeLayout
        actionView.setPadding(8, 8, 8, 8)
        txtBadgeMenu = actionView.findViewById(R.id.txtBadgeMenu) as TextView
        // Shows the "eventCount" value stored in shared preferences, or "0" if it is missing.
        txtBadgeMenu?.text = SharedPreferenceUtil.getString("eventCount", "0")
        val iv = actionView.findViewById(R.id.ivInvitationMenu) as ImageView
        txtBadgeMenu?.setOnClickListener {
            val intent = Intent(this, EventInvitationActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        }
        iv.setOnClickListener {
            val intent = Intent(this, EventInvitationActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)

        }
        return true

    }

    /**
     * Each known item opens its activity with the same slide animation and returns true. Unknown
     * ids return false without calling super, and a null item throws at the !!.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            R.id.action_invite -> {
                val intent = Intent(this, InviteActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                true
            }
            R.id.action_event -> {
                val intent = Intent(this, CreateEventActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                true
            }
            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                true
            }
            R.id.action_invitation -> {
                val intent = Intent(this, EventInvitationActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                true
            }
            R.id.action_notifications -> {
                val intent = Intent(this, NotificationsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                true
            }
            R.id.action_chat -> {
                val intent = Intent(this, ChatDialogsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                true
            }
            else -> false
        }
    }

    /**
     * Back mode shows an arrow whose click goes through onBackPressed, so tab fallback and
     * settings popping still apply. Drawer mode only clears the indicator, and other modes only
     * change the title. Needs the support action bar set in onCreate, or the !! throws.
     */
    fun setActionBarConfig(title: String, mode: ToolbarStyleEnum) {
        when (mode) {
            ToolbarStyleEnum.HOME_BUTTON_BACK -> {
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                supportActionBar!!.setHomeButtonEnabled(true)
                supportActionBar!!.setHomeAsUpIndicator(ImageUtils.getDrawable(R.drawable.ic_arrow_back_black_24dp, this))
                findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                    onBackPressed()
                }
            }
            ToolbarStyleEnum.HOME_BUTTON_DRAWER -> {
                supportActionBar!!.setHomeAsUpIndicator(null)
            }
            else -> {

            }
        }
        supportActionBar!!.title = title
    }

    /**
     * Back leaves the activity only from Home. For example, on Social one back press goes to Home,
     * and the next one reaches super.onBackPressed.
     */
    override fun onBackPressed() {
        // An open settings screen takes the back press first
        if (appFragmentManager?.getFragment(FragmentState.F_SETTINGS) != null && !appFragmentManager?.getFragment(FragmentState.F_SETTINGS)?.isHidden!!) {
            // Pops the settings fragment and stops, so the tab logic below is not run for this
            // press.
            appFragmentManager!!.popFragment(false)
            return
        }
        if (lastSelectedTab == TabTypeEnum.TAB_HOME) {
            super.onBackPressed()
        } else {
            // Any tab other than Home falls back to Home instead of leaving.
            updateStateView(TabTypeEnum.TAB_HOME)
            appFragmentManager!!.addFragment(FragmentState.F_HOME, null, false)
        }
    }
}
