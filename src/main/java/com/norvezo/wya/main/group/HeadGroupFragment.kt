/*
 * Hosts the Groups screen: a pager with an owned tab and a contributor tab, driven by a segmented
 * tab in the host activity. Its toolbar buttons open group creation and notifications. In
 * initViews2 it attaches itself as the view of its own MainPresenter. It listens on the event bus
 * only between onResume and onPause. The activity's segmented tab follows this fragment's hidden
 * state. Arguments choose the starting tab, and showAgain merges new arguments before calling
 * setToolbarValues.
 */
package com.norvezo.wya.main.group

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.main.core.MainData
import com.norvezo.wya.main.core.MainPresenter
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.group.contributor.ContributorFragment
import com.norvezo.wya.main.group.creategroup.CreateGroupActivity
import com.norvezo.wya.main.group.owned.OwnedFragment
import com.norvezo.wya.main.notifications.NotificationsActivity
import com.norvezo.wya.main.onboarding.SubTabAdapter
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.widget.SegmentedTab

import de.hdodenhof.circleimageview.CircleImageView

import org.greenrobot.eventbus.Subscribe

class HeadGroupFragment : BaseFragment<MainData.View, MainData.Presenter>(), MainData.View{

    var TAG = javaClass.canonicalName
    var mPresenter: MainData.Presenter = MainPresenter()
    var mView: MainData.View = this
    /**
     * Begun in initViews2 and used only to set animations in the home-button handler, so
     * initViews2 must run before that handler or the lateinit access throws.
     */
    lateinit var trans: FragmentTransaction
    override fun getLayoutId(): Int {
        return R.layout.fragment_onboarding
    }

    override fun initViews2(savedInstanceState: Bundle?, view: View) {
        setHasOptionsMenu(true)
        // Attaching here lets MainPresenter deliver results to the MainData.View callbacks below.
        mPresenter.attachView(mView)
        val fragmentManager = fragmentManager
        trans = fragmentManager!!.beginTransaction()
    }

    /**
     * rlAdd and tvCreateAccount are nullable parameters but are dereferenced with !!, so this
     * screen needs the caller to pass both.
     */
    override fun bindToolbarViews(title: TextView, value: TextView?, ivNotification: ImageView, ivSearch: ImageView, ivAdd: ImageView, rlAdd: RelativeLayout?, ivAbout: CircleImageView?, tvCreateAccount: TextView?) {
        title.text = resources.getString(R.string.title_group)
        ivNotification.visibility = View.VISIBLE
        ivSearch.visibility = View.GONE
        ivAdd.visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.relToolbarItems).visibility = View.VISIBLE
        rlAdd!!.visibility = View.GONE
        tvCreateAccount!!.visibility = View.GONE
        ivAdd.setImageResource(R.drawable.ic_add)
        ivAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Each click starts a new CreateGroupActivity with the slide-from-right animation
                // pair.
                val intent = Intent(activity, CreateGroupActivity::class.java)
                startActivity(intent)
                activity!!.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }
        })
        ivNotification.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(activity, NotificationsActivity::class.java)
                startActivity(intent)
                activity!!.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }
        })
        // The segmented tab belongs to the host activity's layout, not this fragment's view. It is
        // made visible here and hidden again while this fragment is hidden.
        val tab = activity!!.findViewById<View>(com.norvezo.wya.production.R.id.segmentedTab) as SegmentedTab
        tab.visibility = View.VISIBLE
        // Add the pager adapter
        setupViewPager(view!!.findViewById(R.id.viewpager), tab)
    }


    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The fragment manager calls this on show and hide; activity!! requires the fragment to
        // still be attached.
        activity!!.findViewById<View>(com.norvezo.wya.production.R.id.segmentedTab).visibility = if (hidden) View.GONE else View.VISIBLE
    }

    /**
     * Shown again for a push: the toolbar, the tab the push asks for and both lists as on the
     * first opening.
     */
    fun showAgain(bundle: Bundle) {
        // putAll overwrites matching keys such as isAdmin and does nothing when the fragment has
        // no arguments.
        arguments?.putAll(bundle)
        setToolbarValues()
    }

    /**
     * Sets up the owned and contributor tabs.
     */

    private fun setupViewPager(viewPager: ViewPager, segmentedTab: SegmentedTab) {
        val adapterFragments = ArrayList<Fragment>()
        val titles = ArrayList<String>()
        // Index 0 is owned and 1 is contributor, which showSpecificFragment relies on; titles are
        // added in the same order.
        adapterFragments.add(OwnedFragment())
        adapterFragments.add(ContributorFragment())

        titles.add(getString(R.string.lbl_owned))
        titles.add(getString(R.string.lbl_contributor))


        // Add the pager adapter
        viewPager.adapter = SubTabAdapter(childFragmentManager, context!!, adapterFragments)
        // Called after the adapter is set so that page 1 exists to select.
        showSpecificFragment(viewPager)

        segmentedTab.setupWithViewPager(viewPager)
        segmentedTab.setup(titles)
    }

    /**
     * Selects the contributor tab when the user is not an admin.
     */

    private fun showSpecificFragment(viewPager: ViewPager) {
        if (arguments != null)
            // isAdmin defaults to true, so missing arguments or a missing key keep page 0; only an
            // explicit false opens page 1.
            if (!arguments!!.getBoolean("isAdmin", true))
                viewPager.setCurrentItem(1)
    }
    @Subscribe
    fun onEvent(inviteNotification: SendInviteNotification) {
        Log.i(TAG,"onEvent")
        // Delivered only while registered, that is, between onResume and onPause.
        bundleNotification = inviteNotification.getBundle()
        activity!!.runOnUiThread {
        }
    }


    /**
     * Items other than home return false, which leaves them to other menu handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            android.R.id.home -> {
                val view = activity!!.findViewById<View>(com.norvezo.wya.production.R.id.segmentedTab) as SegmentedTab
                view.visibility = View.GONE
                // Uses the transaction begun in initViews2, then pops the back stack of the
                // manager that holds this fragment.
                trans!!.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                val fm = fragmentManager
                fm!!.popBackStack()
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Only logs the invite response; nothing on screen changes.
     */
    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG,"respondInviteModel:"+respondInviteModel.toString())
    }

    /**
     * The cast requires the host to be a BaseActivity; a null activity drops the message.
     */
    override fun showMessage(msg: String) {
        if (activity != null) {
            (activity as BaseActivity<*, *>).showSnackbar(msg)
        }
    }

    override fun onResume() {
        super.onResume()
        // EventBus refuses a second register of the same subscriber, so the check guards repeated
        // resumes.
        if (!eventBus!!.isRegistered(this))
            eventBus!!.register(this)
    }

    override fun onPause() {
        super.onPause()
        // Unregistered on each pause, so events posted while paused do not reach onEvent.
        eventBus!!.unregister(this)
    }
    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        // The family response's message is shown as a short toast.
        Toaster.shortToast(resOnlyMessage.message)
    }
}
