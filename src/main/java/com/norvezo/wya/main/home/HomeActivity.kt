/*
 * Hosts the app's main container and opens on the login screen. onCreate sets the layout and
 * toolbar, then hands a new fragment transaction, the main container id, LoginPresenter's
 * canonical name and the LoginFragment class to addOrGetFragment. Most presenter callbacks here do
 * nothing: showFamilyResponse shows a toast and showUpdatedData only logs.
 */
package com.norvezo.wya.main.home

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View

import com.google.android.gms.tasks.Task
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.main.core.MainData
import com.norvezo.wya.main.core.MainPresenter
import com.norvezo.wya.main.login.LoginFragment
import com.norvezo.wya.main.login.LoginPresenter
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.Toaster

class HomeActivity : BaseActivity<MainData.View, MainData.Presenter>() {
    /**
     * Created with the activity and given to BaseActivity through getMPresenter.
     */
    private var mPresenter: MainData.Presenter = MainPresenter()
    override fun getMPresenter() = mPresenter

    /**
     * Returning null means no anchor view is supplied for snackbars.
     */
    override fun getSnackbarAnchorView(): View? {
        return null
    }

    override fun onComplete(task: Task<*>) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val fragmentManager = supportFragmentManager
        val tx = fragmentManager.beginTransaction()
        // The transaction is passed along and is not committed in this method.
        addOrGetFragment(
            tx,
            R.id.main,
            LoginPresenter::class.java.canonicalName,
            LoginFragment::class.java
        )
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    /**
     * Messages sent to this activity are ignored.
     */
    override fun showMessage(msg: String) {
    }
    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i("HomeActivity","respondInviteModel:"+respondInviteModel.toString())
    }

}
