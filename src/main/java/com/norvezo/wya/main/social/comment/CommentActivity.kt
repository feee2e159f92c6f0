/*
 * Screen that hosts the comments fragment below a toolbar. onCreate sets the toolbar as the action
 * bar and wires its navigation icon to back. It then creates an AppFragmentManager over the
 * R.id.main container and adds F_COMMENTS with the launch intent's extras. The presenter is a
 * MainPresenter created at construction and exposed through getMPresenter.
 */
package com.norvezo.wya.main.social.comment

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View

import com.google.android.gms.tasks.Task
import com.norvezo.wya.R
import com.norvezo.wya.base.AppFragmentManager
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.FragmentState
import com.norvezo.wya.main.core.MainData
import com.norvezo.wya.main.core.MainPresenter
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.widget.utils.ImageUtils

class CommentActivity : BaseActivity<MainData.View, MainData.Presenter>() {

    /**
     * Null until onCreate runs, and the private setter keeps reassignment inside this class.
     */
    var appFragmentManager: AppFragmentManager? = null
        private set

    override fun getMPresenter(): BaseMvpPresenter<*> {
        return presenter
    }

    /**
     * The unchecked cast throws ClassCastException if the argument is not a MainData.Presenter.
     */
    fun setMPresenter(presenter: BaseMvpPresenter<*>) {
        this.presenter = presenter as MainData.Presenter
    }

    override fun getSnackbarAnchorView(): View? {
        return null
    }

    override fun onComplete(task: Task<*>) {}

    protected var presenter: MainData.Presenter = MainPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // setSupportActionBar must run first, otherwise supportActionBar is null and the !!
        // throws.
        supportActionBar!!.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            // this@CommentActivity is required because inside run the receiver is the ActionBar,
            // not a Context.
            setHomeAsUpIndicator(ImageUtils.getDrawable(R.drawable.ic_arrow_back_black_24dp, this@CommentActivity))
            title = getString(R.string.lbl_comments)
        }

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        appFragmentManager = AppFragmentManager(this, R.id.main)
        // Without extras no fragment is added and the container stays empty.
        if (this.intent != null && this.intent.extras != null) {
            appFragmentManager!!.addFragment(FragmentState.F_COMMENTS, intent.extras, false)
        }
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i("HomeActivity", "respondInviteModel:" + respondInviteModel.toString())
    }

    override fun showMessage(msg: String) {

    }
}
