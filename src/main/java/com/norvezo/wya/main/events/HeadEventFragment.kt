/*
 * Shows the events tab of the main screen: a view pager with a list page and a calendar page,
 * switched by a segmented tab, plus the shared activity toolbar set up for events. initViews2
 * attaches the presenter and begins a fragment transaction that is kept in trans. bindToolbarViews
 * builds the pager and applies the toolbar. onHiddenChanged applies the toolbar again each time
 * the fragment is shown. Presenter results come back through the MainData.View callbacks and end
 * as a toast, a snackbar or a log line.
 */
package com.norvezo.wya.main.events

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.base.FragmentState
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.core.MainData
import com.norvezo.wya.main.core.MainPresenter
import com.norvezo.wya.main.events.createevent.CreateEventActivity
import com.norvezo.wya.main.events.eventinvitation.EventInvitationActivity
import com.norvezo.wya.main.onboarding.SubTabAdapter
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.TabTypeEnum
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.widget.SegmentedTab

import de.hdodenhof.circleimageview.CircleImageView

class HeadEventFragment : BaseFragment<MainData.View, MainData.Presenter>(), MainData.View {

    var TAG = HeadEventFragment::class.java.canonicalName
    var mPresenter: MainData.Presenter = MainPresenter()
    var mView: MainData.View = this


    /**
     * Pairs pages and titles by index: page 0 is ListFragment with lbl_listview and page 1 is
     * CalendarFragment with lbl_calenderview, so both lists must keep the same length and order.
     * Pages are nested through childFragmentManager, and context!! throws if the fragment is not
     * attached.
     */
    private fun setupViewPager(viewPager: ViewPager,segmentedTab: SegmentedTab) {

        val fragments: MutableList<Fragment> =  ArrayList<Fragment>()
        val titles: MutableList<String> =  ArrayList<String>()


        fragments.add(ListFragment())
        fragments.add(CalendarFragment())

        titles.add(getString(R.string.lbl_listview))
        titles.add(getString(R.string.lbl_calenderview))


        viewPager.adapter = SubTabAdapter(childFragmentManager,context!!,fragments)
        segmentedTab.setupWithViewPager(viewPager)
        segmentedTab.setup(titles)

    }


    // Configures the shared activity toolbar only while the events tab is shown and settings are not open
    private fun updateToolbar() {
        // The casts assume the host is MainActivity and would throw ClassCastException otherwise.
        // The early return leaves the toolbar untouched, for example while the settings fragment
        // is open over the events tab.
        if (activity == null ||
                (activity as MainActivity).lastSelectedTab != TabTypeEnum.TAB_EVENTS ||
                (activity as MainActivity).appFragmentManager?.getFragment(FragmentState.F_SETTINGS) != null) {
            return
        } else {
            activity?.findViewById<TextView>(R.id.txtToolbarTitle)?.text = resources.getString(R.string.title_events)
            activity?.findViewById<ImageView>(R.id.ivNotification)?.visibility = View.GONE
            activity?.findViewById<ImageView>(R.id.ivSearch)?.visibility = View.GONE
            activity?.findViewById<ImageView>(R.id.ivAdd)?.visibility = View.VISIBLE
            activity?.findViewById<RelativeLayout>(R.id.rlInvitation)?.visibility = View.VISIBLE
            activity?.findViewById<TextView>(R.id.tvUpdateProfile)?.visibility = View.GONE
            activity?.findViewById<ImageView>(R.id.ivAdd)?.setImageResource(R.drawable.ic_add_event)

            // Setting the listener on every call replaces the previous one rather than adding
            // another, so one tap on ivAdd opens CreateEventActivity exactly once.
            activity?.findViewById<ImageView>(R.id.ivAdd)?.setOnClickListener {
                val profileSettingsActivity = Intent(activity, CreateEventActivity::class.java)
                startActivity(profileSettingsActivity)
                activity!!.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }


            activity?.findViewById<RelativeLayout>(R.id.rlInvitation)?.setOnClickListener {
                val profileSettingsActivity = Intent(activity, EventInvitationActivity::class.java)
                startActivity(profileSettingsActivity)
                activity!!.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }

            activity?.findViewById<ImageView>(R.id.ivTittleWYANow)?.visibility = View.VISIBLE
            activity?.findViewById<RelativeLayout>(R.id.relToolbarItems)?.visibility = View.GONE

        }
    }

    /**
     * Assigned in initViews2 and read when home is pressed; if home arrives before initViews2 has
     * run, the lateinit access throws UninitializedPropertyAccessException.
     */
    lateinit var  trans: FragmentTransaction


    override fun getLayoutId(): Int = R.layout.fragment_onboarding

    override fun initViews2(savedInstanceState: Bundle?, view: View) {

        lateinit var transaction: FragmentTransaction
        setHasOptionsMenu(true)

        mPresenter.attachView(mView)


        // The transaction comes from the parent fragmentManager, and fragmentManager!! throws if
        // the fragment is detached.
        transaction = fragmentManager!!.beginTransaction()
        trans = transaction

    }

    /**
     * Ignores the toolbar views it is given and looks up the pager and tab in this fragment's own
     * view. getView()!! throws if the view is not yet created, and each call installs a new
     * adapter.
     */
    override fun bindToolbarViews(title: TextView, txtName: TextView?, ivNotification: ImageView, ivSearch: ImageView, ivAdd: ImageView, rlInvitation: RelativeLayout?, civUser: CircleImageView?, tvUpdateProfile: TextView?) {
        (getView()!!.findViewById<SegmentedTab>(R.id.segmentedTab)).visibility=View.VISIBLE
        val viewPager = view!!.findViewById<ViewPager>(R.id.viewpager)
        val segmentedTab = view!!.findViewById<SegmentedTab>(R.id.segmentedTab)

        setupViewPager(viewPager,segmentedTab)
        updateToolbar()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only the shown case does work: it makes the tab layout visible again, clears the
        // home-as-up icon and reapplies the events toolbar. actionBar!! throws if the activity has
        // no support action bar.
        if (!hidden) {

            (activity as MainActivity).tabLayout?.visibility = View.VISIBLE
            val actionBar  = (activity as MainActivity).supportActionBar
            actionBar!!.setHomeAsUpIndicator(null)
            updateToolbar()
        }
    }



    /**
     * Home hides the segmented tab, sets enter and exit animations on trans and pops the back
     * stack, then returns true. Any other item returns false so it is handled elsewhere, and
     * item!! throws on a null item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.getItemId()) {
            android.R.id.home -> {
                val segmentedTab = activity!!.findViewById<View>(com.norvezo.wya.production.R.id.segmentedTab) as SegmentedTab
                segmentedTab.visibility=View.GONE

                trans.setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        R.anim.enter_from_left,
                        R.anim.exit_to_right
                );

                fragmentManager!!.popBackStack()

            }
            else -> return false
        }

        return true
    }

    override fun onPause() {
        super.onPause()

    }

    /**
     * Shows the invitation and event items and hides the others. Each item is null-checked first,
     * so a menu that lacks an item is skipped instead of failing.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)


        if (menu != null) {
            if (menu.findItem(R.id.action_invitation) != null)
                menu.findItem(R.id.action_invitation).isVisible = true
        }

        if (menu != null) {
            if (menu.findItem(R.id.action_event) != null)
                menu.findItem(R.id.action_event).isVisible = true
        }

        if (menu != null) {
            if (menu.findItem(R.id.action_invite) != null)
                menu.findItem(R.id.action_invite).isVisible = false
        }

        if (menu != null) {
            if (menu.findItem(R.id.action_notifications) != null)
                menu.findItem(R.id.action_notifications).isVisible = false
        }

        if (menu != null) {
            if (menu.findItem(R.id.action_chat) != null)
                menu.findItem(R.id.action_chat).isVisible = false
        }

        if (menu != null) {
            if (menu.findItem(R.id.action_invite) != null)
                menu.findItem(R.id.action_invite).isVisible = false
        }



        if (menu != null) {
            if (menu.findItem(R.id.action_settings) != null)
                menu.findItem(R.id.action_settings).isVisible = false
        }
    }


    override fun onResume() {
        super.onResume()

    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {

        // Shows the server message as a short toast.
        Toaster.shortToast(resOnlyMessage.message)

    }

    override fun showMessage(msg: String) {
        // The let block skips the call when the fragment has no activity, and the cast assumes the
        // host is a BaseActivity.
        activity?.let { (activity as BaseActivity<*,*>).showSnackbar(msg) }

    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        // The updated model is only logged under TAG and is not shown in the UI.
        Log.i(TAG, "respondInviteModel:" + respondInviteModel.toString())

    }
}
