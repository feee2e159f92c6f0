/*
 * Shows a two-page friends screen, with the friend list at index 0 and the friend requests page at
 * index 1. The pages sit in a ViewPager and are switched either by two TextView tabs or by
 * swiping, and changeTabState restyles the tabs to match the current page. bindToolbarViews builds
 * the pager, which may jump to page 1 or open InviteActivity depending on the "notificationType"
 * argument, and then sets up the host MainActivity's shared toolbar. When the fragment becomes
 * visible again, onHiddenChanged reapplies the toolbar and calls onResumeTasks on both pages. The
 * fragment also serves as its own MainData.View for a MainPresenter and shows that presenter's
 * results as toasts, snackbars or log lines.
 */
package com.norvezo.wya.main.friends

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.base.FragmentState
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.core.MainData
import com.norvezo.wya.main.core.MainPresenter
import com.norvezo.wya.main.friends.addnew.AddFriendNewActivity
import com.norvezo.wya.main.friends.connection.ConnectionFragment
import com.norvezo.wya.main.invite.InviteActivity
import com.norvezo.wya.main.notifications.NotificationsActivity
import com.norvezo.wya.main.onboarding.SubTabAdapter
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.TabTypeEnum
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.widget.SegmentedTab
import com.norvezo.wya.utils.widget.utils.Utils

import de.hdodenhof.circleimageview.CircleImageView

@Suppress("CAST_NEVER_SUCCEEDS")
class HeadFriendListFragment : BaseFragment<MainData.View, MainData.Presenter>(), MainData.View {

    /**
     * Holds the toolbar search image passed to bindToolbarViews.
     */
    var ivSearch: ImageView? = null
    var TAG = HeadFriendListFragment::class.java.canonicalName
    /**
     * Created together with the fragment; initViews2 attaches mView, which is this fragment, to
     * it.
     */
    var mPresenter: MainData.Presenter = MainPresenter()
    var mView: MainData.View = this
    /**
     * Assigned in initViews2 and read by onOptionsItemSelected, so a home press before initViews2
     * would throw UninitializedPropertyAccessException.
     */
    lateinit var trans: FragmentTransaction


    /**
     * fragmentList and tabNameList are parallel lists, so index 0 is always the friend list and
     * index 1 the requests page; changeTabState and onHiddenChanged depend on this order.
     */
    private fun setupViewPager(b: ViewPager, segmentedTab: SegmentedTab) {
        val fragmentList = ArrayList<Fragment>()
        val tabNameList = ArrayList<String>()
        fragmentList.add(FriendListFragment())
        fragmentList.add(ConnectionFragment())
        tabNameList.add(getString(R.string.lbl_friend_list))
        tabNameList.add(getString(R.string.lbl_friend_req))

        view!!.findViewById<TextView>(R.id.tvTab1).text = getString(R.string.lbl_friend_list)
        view!!.findViewById<TextView>(R.id.tvTab2).text = getString(R.string.lbl_friend_req)
        // Restyles directly as well as through onPageSelected below, and both give the same
        // styling, so a tap restyles even if the listener does not fire.
        view!!.findViewById<TextView>(R.id.tvTab1).setOnClickListener {
            b.currentItem = 0
            changeTabState(0)
        }
        view!!.findViewById<TextView>(R.id.tvTab2).setOnClickListener {
            b.currentItem = 1
            changeTabState(1)
        }
        // The adapter must be set before showSpecificFragment, otherwise setting currentItem to 1
        // there has no page to move to.
        b.adapter = SubTabAdapter(childFragmentManager, context!!, fragmentList)
        showSpecificFragment(b)
        segmentedTab.setupWithViewPager(b)
        segmentedTab.setup(tabNameList)
        // Registered after showSpecificFragment, so the jump to page 1 there is never seen here,
        // and showSpecificFragment therefore calls changeTabState itself.
        b.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(position: Int) {}
            override fun onPageSelected(position: Int) {
                changeTabState(position)
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }
        })
    }

    /**
     * If "notificationType" is "addFriend", shows the requests page; if it is "acceptInvite",
     * opens InviteActivity and the pager stays on page 0. A missing key reads as the default "",
     * and like any other value or null arguments it changes nothing.
     */
    private fun showSpecificFragment(viewPager: ViewPager){
        if(arguments != null) {
            Log.i(TAG,"notificationType: ${arguments!!.getString("notificationType",
                ""
            )}")
            if (arguments!!.getString("notificationType", "") == "addFriend") {
                viewPager.currentItem = 1
                changeTabState(1)
            } else if (arguments!!.getString("notificationType", "") == "acceptInvite") {
                // Opens InviteActivity directly, as the toolbar search button does.
                startActivity(Intent(activity, InviteActivity::class.java))
                activity!!.overridePendingTransition(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
            }
        }
    }

    /**
     * Acts only when the host MainActivity has the friends tab selected and no settings fragment
     * is registered, so another tab, or settings shown on top, keeps its own toolbar. The activity
     * cast throws ClassCastException if the host is any other activity.
     */
    private fun updateToolBar() {
        if (activity != null && (activity as MainActivity).lastSelectedTab === TabTypeEnum.TAB_FRIENDS) {
            if ((activity as MainActivity).appFragmentManager?.getFragment(FragmentState.F_SETTINGS) == null) {
                if (activity != null) {
                    // Each lookup uses ?., so a toolbar view missing from the activity layout is
                    // skipped rather than crashing.
                    activity!!.findViewById<TextView>(R.id.txtToolbarTitle)?.setText(R.string.title_friends)
                }
                if (activity != null) {
                    activity!!.findViewById<ImageView>(R.id.ivNotification)?.visibility = View.VISIBLE
                }
                if (activity != null) {
                    activity!!.findViewById<ImageView>(R.id.ivSearch)?.visibility = View.VISIBLE
                }
                if (activity != null) {
                    activity!!.findViewById<ImageView>(R.id.ivAdd)?.visibility = View.VISIBLE
                }
                if (activity != null) {
                    activity!!.findViewById<RelativeLayout>(R.id.rlInvitation)?.visibility = View.GONE
                }
                if (activity != null) {
                    activity!!.findViewById<TextView>(R.id.tvUpdateProfile)?.visibility = View.GONE
                }
                if (activity != null) {
                    activity!!.findViewById<ImageView>(R.id.ivSearch)?.setImageResource(R.drawable.ic_map)
                }
                if (activity != null) {
                    activity!!.findViewById<ImageView>(R.id.ivAdd)?.setImageResource(R.drawable.ic_add_friends)
                }
                if (activity != null) {
                    // setOnClickListener replaces the previous listener, so calling updateToolBar
                    // repeatedly from onHiddenChanged never stacks handlers.
                    activity!!.findViewById<ImageView>(R.id.ivAdd)?.setOnClickListener { v ->
                        val intent =
                            Intent(activity, AddFriendNewActivity::class.java)
                        startActivity(intent)
                        activity!!.overridePendingTransition(
                            R.anim.enter_from_right,
                            R.anim.exit_to_left
                        )
                    }
                }
                if (activity != null) {
                    activity!!.findViewById<ImageView>(R.id.ivNotification)
                        ?.setOnClickListener { v ->
                            val intent =
                                Intent(activity, NotificationsActivity::class.java)
                            startActivity(intent)
                            activity!!.overridePendingTransition(
                                R.anim.enter_from_right,
                                R.anim.exit_to_left
                            )
                        }
                }
                if (activity != null) {
                    // This slot shows the map icon but opens InviteActivity, the same screen the
                    // "acceptInvite" argument opens.
                    activity!!.findViewById<ImageView>(R.id.ivSearch)?.setOnClickListener { v ->
                        val intent = Intent(activity, InviteActivity::class.java)
                        startActivity(intent)
                        activity!!.overridePendingTransition(
                            R.anim.enter_from_right,
                            R.anim.exit_to_left
                        )
                    }
                }
                if (activity != null) {
                    activity!!.findViewById<ImageView>(R.id.ivTittleWYANow)?.visibility = View.VISIBLE
                }
                if (activity != null) {
                    // Hides the generic toolbar item group and shows the title image in its place.
                    activity!!.findViewById<RelativeLayout>(R.id.relToolbarItems)?.visibility = View.GONE
                }

            }
        }

    }

    /**
     * The layout must contain viewpager, segmentedTab, linTab, tvTab1, tvTab2 and fabAddFriend,
     * because this class finds each of them by id and dereferences it with !!.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_head_friend_list
    }


    override fun initViews2(savedInstanceState: Bundle?, view: View) {
        // Without this, neither onPrepareOptionsMenu nor onOptionsItemSelected would be called for
        // this fragment.
        setHasOptionsMenu(true)
        mPresenter.attachView(mView)
        // The transaction is begun once here and kept for the home handling in
        // onOptionsItemSelected.
        trans = fragmentManager!!.beginTransaction()
    }

    /**
     * Of the toolbar views passed in, only ivSearch is kept; updateToolBar looks up the others
     * again on the activity. The steps run in order: tabs first, then the pager, then the toolbar.
     */
    override fun bindToolbarViews(
        txtToolbarTitle: TextView,
        tvToolbarShare: TextView?,
        ivNotification: ImageView,
        ivSearch: ImageView,
        ivAdd: ImageView,
        rlInvitation: RelativeLayout?,
        ivMemberProfile: CircleImageView?,
        tvPromotionMsg: TextView?
    ) {
        this.ivSearch = ivSearch
        // The SegmentedTab is still connected to the pager in setupViewPager but stays hidden, so
        // the linTab TextViews act as the visible tabs.
        view!!.findViewById<SegmentedTab>(R.id.segmentedTab).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.linTab).visibility = View.VISIBLE
        // The floating button opens AddFriendNewActivity, the same screen as the toolbar add icon.
        view!!.findViewById<ImageView>(R.id.fabAddFriend).setOnClickListener {
            val intent = Intent(activity, AddFriendNewActivity::class.java)
            startActivity(intent)
            activity!!.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        }
        setupViewPager(
            view!!.findViewById(R.id.viewpager),
            view!!.findViewById(R.id.segmentedTab)
        )
        updateToolBar()



    }

    /**
     * Position 0 selects tvTab1 with white text and the left selected background and leaves tvTab2
     * unselected. Any other value, such as 1 or -1, selects tvTab2. It needs view, context and
     * activity to be non-null, and the !! operators throw if any of them is null.
     */
    fun changeTabState(position: Int) {
        if (position == 0) {
            view!!.findViewById<TextView>(R.id.tvTab1)
                .setTextColor(ContextCompat.getColor(context!!, R.color.white))
            Utils.setDrawableBackground(activity!!,
                R.drawable.tab_rounded_bg_selected_left, view!!.findViewById<TextView>(R.id.tvTab1))
            view!!.findViewById<TextView>(R.id.tvTab2)
                .setTextColor(ContextCompat.getColor(context!!, R.color.color_blue_accent))
            Utils.setDrawableBackground(
                activity!!, R.drawable.tab_rounded_bg_unselected_right, view!!.findViewById<TextView>(R.id.tvTab2))
        } else {
            view!!.findViewById<TextView>(R.id.tvTab1)
                .setTextColor(ContextCompat.getColor(context!!, R.color.color_blue_accent))
            Utils.setDrawableBackground(
                activity!!, R.drawable.tab_rounded_bg_unselected_left, view!!.findViewById<TextView>(R.id.tvTab1))
            view!!.findViewById<TextView>(R.id.tvTab2)
                .setTextColor(ContextCompat.getColor(context!!, R.color.white))
            Utils.setDrawableBackground(
                activity!!, R.drawable.tab_rounded_bg_selected_right, view!!.findViewById<TextView>(R.id.tvTab2))
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

    }

    /**
     * Runs when this fragment is hidden or shown. When it is shown again, it restores the tab
     * layout, clears the up indicator and reapplies the toolbar. It then takes the pages at
     * positions 0 and 1 from the adapter and calls onResumeTasks on each; the casts hold only
     * while setupViewPager keeps FriendListFragment first and ConnectionFragment second.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            (activity as MainActivity).tabLayout?.visibility = View.VISIBLE
            (activity as MainActivity).supportActionBar!!.setHomeAsUpIndicator(null)
            updateToolBar()
            (view!!.findViewById<ViewPager>(R.id.viewpager).adapter!!
                .instantiateItem(view!!.findViewById<ViewPager>(R.id.viewpager), 0) as FriendListFragment).onResumeTasks()
            (view!!.findViewById<ViewPager>(R.id.viewpager).adapter!!
                .instantiateItem(view!!.findViewById<ViewPager>(R.id.viewpager), 1) as ConnectionFragment).onResumeTasks()

        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                // This id comes from the production R class, not the R class imported at the top
                // of the file.
                activity!!.findViewById<SegmentedTab>(com.norvezo.wya.production.R.id.segmentedTab).visibility = View.GONE
                trans.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right
                )
                // Pops the back stack and reports the home press as handled; other item ids return
                // false, so another handler can take them.
                fragmentManager!!.popBackStack()
                return true
            }
        }
        return false
    }

    override fun onPause() {
        super.onPause()

    }

    /**
     * Each item is looked up and changed only if it exists in the menu. action_invite is hidden
     * and then shown again further down, so the later assignment wins and it ends up visible.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        if (menu != null && menu.findItem(R.id.action_invitation) != null) {
            menu.findItem(R.id.action_invitation).isVisible = false
        }
        if (menu != null && menu.findItem(R.id.action_event) != null) {
            menu.findItem(R.id.action_event).isVisible = false
        }
        if (menu != null && menu.findItem(R.id.action_invite) != null) {
            menu.findItem(R.id.action_invite).isVisible = false
        }
        if (menu != null && menu.findItem(R.id.action_notifications) != null) {
            menu.findItem(R.id.action_notifications).isVisible = true
        }
        if (menu != null && menu.findItem(R.id.action_chat) != null) {
            menu.findItem(R.id.action_chat).isVisible = true
        }

        if (menu != null && menu.findItem(R.id.action_invite) != null) {
            menu.findItem(R.id.action_invite).isVisible = true
        }
        if (menu != null && menu.findItem(R.id.action_settings) != null) {
            menu.findItem(R.id.action_settings).isVisible = true
        }

    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Returns the pager to the friend list and restyles the tabs, which has the same effect as
     * tapping tvTab1.
     */
    fun setFirstTab() {
        view!!.findViewById<ViewPager>(R.id.viewpager).setCurrentItem(0)
        changeTabState(0)

    }

    /**
     * Presenter callback that shows the response message as a short toast.
     */
    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    /**
     * Expects the host to be a BaseActivity and shows the message as a snackbar there.
     */
    override fun showMessage(msg: String) {
        (activity as BaseActivity<*, *>).showSnackbar(msg)
    }

    /**
     * Presenter callback that only logs the invite response and changes no UI.
     */
    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG,"respondInviteModel:${respondInviteModel}")
    }





}
