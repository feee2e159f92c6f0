/*
 * Hosts a settings screen inside the activity_main layout. onCreate builds an AppFragmentManager
 * over the R.id.main container, hides the tab bar, installs the toolbar as the action bar and adds
 * the F_SETTINGS fragment. Callers can then use setActionBarConfig to set the title and pick the
 * toolbar's home indicator. The presenter holds no logic of its own, and invite responses are only
 * logged or shown as a short toast.
 */
package com.norvezo.wya.main.core

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View

import com.google.android.gms.tasks.Task
import com.norvezo.wya.R
import com.norvezo.wya.base.AppFragmentManager
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.FragmentState
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.ToolbarStyleEnum
import com.norvezo.wya.utils.widget.utils.ImageUtils

class SettingsActivity : BaseActivity<MainData.View, MainData.Presenter>(), MainData.View {

    /**
     * Null until onCreate runs, so reads made before then get null. The setter is private, so only
     * this class assigns it.
     */
    var appFragmentManager: AppFragmentManager? = null
        private set

    override fun onComplete(task: Task<*>) {

    }

    override fun showMessage(msg: String) {

    }

    private var mPresenter: MainData.Presenter = MainPresenter()
    override fun getMPresenter() = mPresenter

    private val TAG = SettingsActivity::class.java.simpleName

    override fun getSnackbarAnchorView(): View? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        appFragmentManager = AppFragmentManager(this as AppCompatActivity, R.id.main)
        val tabLayout = findViewById<ConstraintLayout>(R.id.tabLayout)
        tabLayout.visibility = View.GONE
        // Must run before setActionBarConfig is used, because every supportActionBar!! call there
        // throws while no action bar is set.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        appFragmentManager!!.addFragment(FragmentState.F_SETTINGS, null, false)
    }

    /**
     * Applies the mode-specific indicator first and the title last. The title is set for every
     * mode, including modes matched by neither branch.
     */
    fun setActionBarConfig(title: String, mode: ToolbarStyleEnum) {

        when (mode) {
            ToolbarStyleEnum.HOME_BUTTON_BACK -> {
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                supportActionBar!!.setHomeButtonEnabled(true)
                supportActionBar!!.setHomeAsUpIndicator(
                        ImageUtils.getDrawable(R.drawable.ic_arrow_back_black_24dp, this))
                val toolbar = findViewById<Toolbar>(R.id.toolbar)
                // Sends a tap on the toolbar's navigation icon straight to onBackPressed, so the
                // arrow acts like the system back key.
                toolbar.setNavigationOnClickListener { onBackPressed()

                }
            }
            // Passing null restores the theme's default up indicator. Home-as-up display is not
            // switched off here, so a flag enabled earlier stays on.
            ToolbarStyleEnum.HOME_BUTTON_DRAWER -> {

                supportActionBar!!
                        .setHomeAsUpIndicator(null)

            }
            else -> {
            }
        }

        supportActionBar!!.title = title

    }

    // region respond to invite
    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG, "respondInviteModel:" + respondInviteModel.toString())
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }
    //  endregion
}
