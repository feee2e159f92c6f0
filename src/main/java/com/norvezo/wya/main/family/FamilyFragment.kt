/*
 * Keeps a switch in step with the server's family-mode flag through the presenter. loadFamilyMode
 * asks for the current value during setup and each time the tab becomes visible again. Flipping
 * the switch sends its new checked state. Replies land in showGetFamilyMode or updateFamilyMode,
 * which record the confirmed value. error and showMessage set the switch back to that value, so a
 * failed or offline change does not leave it showing a mode that was not saved.
 */
package com.norvezo.wya.main.family

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.model.GetFamilyModeResponse
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.UpdateFamilyModeRequest
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The Family tab: shows the user's family mode as a switch and changes it on the server when the
 * user flips it. The mode is reloaded each time the tab is shown.
 */
class FamilyFragment : BaseFragment<Family.View, Family.Presenter>(), Family.View {

    /**
     * Created with the fragment and attached to it in initViews2, before any request goes out.
     */
    private val mPresenter: Family.Presenter = FamilyPresenter()
    private lateinit var switchFamilyMode: SwitchCompat
    /**
     * The mode the server last confirmed; the switch falls back to it when a change fails.
     */
    private var familyMode = false

    override fun getLayoutId(): Int = R.layout.fragment_family

    override fun initViews2(savedInstanceState: Bundle?, view: View) {
        mPresenter.attachView(this)
        // The layout must contain this switch; if it is missing, this line throws.
        switchFamilyMode = view.findViewById<SwitchCompat>(R.id.switchFamilyMode)!!
        // A click listener, not a checked-change one, so setting the switch from a response sends
        // nothing.
        switchFamilyMode.setOnClickListener {
            if (Utility.isNetworkAvailable(activity!!)) {
                // The switch has already toggled when the click arrives, so isChecked is the value
                // being asked for.
                mPresenter.updateFamilyMode(activity!!, UpdateFamilyModeRequest(switchFamilyMode.isChecked))
            } else {
                // Offline, showMessage also flips the switch back to the confirmed mode.
                showMessage(getString(R.string.network_connection))
            }
        }
        loadFamilyMode()
    }

    override fun bindToolbarViews(txtTitle: TextView, txtSkip: TextView?, ivNotification: ImageView, ivSearch: ImageView,
                                  ivAdd: ImageView, rlInvitation: RelativeLayout?, ivChatUser: CircleImageView?, tvUpdateProfile: TextView?) {
        updateToolbar()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            (activity as MainActivity).tabLayout?.visibility = View.VISIBLE
            (activity as MainActivity).supportActionBar!!.setHomeAsUpIndicator(null)
            updateToolbar()
            loadFamilyMode()
        }
    }

    /**
     * Shows this tab's title and hides the toolbar items that other tabs use. Each lookup is
     * null-safe, so a view the activity lacks is skipped.
     */
    private fun updateToolbar() {
        activity?.findViewById<TextView>(R.id.txtToolbarTitle)?.text = getString(R.string.family_title)
        activity?.findViewById<ImageView>(R.id.ivTittleWYANow)?.visibility = View.VISIBLE
        activity?.findViewById<RelativeLayout>(R.id.relToolbarItems)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.ivNotification)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.ivSearch)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.ivAdd)?.visibility = View.GONE
        activity?.findViewById<RelativeLayout>(R.id.rlInvitation)?.visibility = View.GONE
        activity?.findViewById<TextView>(R.id.tvUpdateProfile)?.visibility = View.GONE
    }

    private fun loadFamilyMode() {
        // Offline, nothing is requested, and showMessage resets the switch and shows a snackbar.
        if (Utility.isNetworkAvailable(activity!!)) {
            mPresenter.loadGetFamilyMode(activity!!)
        } else {
            showMessage(getString(R.string.network_connection))
        }
    }

    override fun showGetFamilyMode(getFamilyModeResponse: GetFamilyModeResponse) {
        // Null data, or a null flag, counts as off.
        familyMode = getFamilyModeResponse.data?.familyMode == true
        switchFamilyMode.isChecked = familyMode
    }

    override fun updateFamilyMode(updateFamilyModeResponse: GetFamilyModeResponse) {
        // The update reply has the same shape as a load reply, so it records the confirmed mode
        // the same way.
        showGetFamilyMode(updateFamilyModeResponse)
        Toaster.shortToast(updateFamilyModeResponse.message)
    }

    override fun error(message: String?) {
        switchFamilyMode.isChecked = familyMode
        Toaster.shortToast(message)
    }

    override fun showMessage(msg: String) {
        switchFamilyMode.isChecked = familyMode
        // The host must be a BaseActivity, since the cast fails for any other activity.
        activity?.let { (it as BaseActivity<*, *>).showSnackbar(msg) }
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i("FamilyFragment", "respondInviteModel:$respondInviteModel")
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }
}
