/*
 * Splash screen that waits two seconds, then opens HomeActivity or MainActivity based on the
 * stored login state. onCreate enables crash reporting, starts the call service for a stored user
 * and creates the Handler. It then either forwards notification extras straight to MainActivity or
 * posts the delayed routing. onStop and a back press cancel the pending runnable and set a flag
 * that makes onResume post a new one.
 */
package com.norvezo.wya.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Window
import android.view.WindowManager

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.ndk.CrashlyticsNdk
import com.quickblox.users.model.QBUser
import com.norvezo.wya.R
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.home.HomeActivity
import com.norvezo.wya.service.CallService
import com.norvezo.wya.utils.Constant
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.SharedPreferenceUtil

import io.fabric.sdk.android.Fabric

class Splash : AppCompatActivity() {

    private var handler: Handler? = null
    private var runnable: Runnable? = null
    private var isCallbackRemoved: Boolean = false

    /**
     * Each call replaces runnable with a new one and posts it 2000 ms ahead. An empty access_token
     * goes to HomeActivity, and so does is_phone_verified being false; only a stored token plus a
     * verified phone reach MainActivity.
     */
    private fun landingScreen() {
        val intent = intent
        Log.i("Splash", "intent.extras:" + intent.extras)
        runnable = object : Runnable {
            override fun run() {
                val prefrenceHelper = PrefrenceHelper(applicationContext)
                val new = if (prefrenceHelper.getValueString("access_token").length == 0) {
                    Intent(this@Splash, HomeActivity::class.java)
                } else if (SharedPreferenceUtil.getBoolean("is_phone_verified", false) == false) {
                    Intent(this@Splash, HomeActivity::class.java)
                } else {
                    Intent(this@Splash, MainActivity::class.java)
                }
                startActivity(new)
                finish()
            }
        }
        handler!!.postDelayed(runnable, 2000)
    }

    /**
     * getLong returns 1 when "profile" is missing, so any extras bundle without that key goes at
     * once to MainActivity. Only an explicit 0 falls through to the delayed routing.
     */
    private fun onNewNotification() {
        if (intent != null && intent.extras != null) {
            val bundle =  intent.extras
            val mFamily=  bundle.getLong("profile", 1)
            if (mFamily != 0L) {
                val intent1 = Intent(this, MainActivity::class.java)
                intent1.putExtras(bundle)
                startActivity(intent1)
                finish()
                return
            }
        }
        landingScreen()
    }

    override fun onBackPressed() {
        removeDelayCallback()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)

        Fabric.with(this, Crashlytics(), CrashlyticsNdk())
        startLoginService()
        // Must exist before onNewNotification, because landingScreen and removeDelayCallback
        // dereference handler with !!.
        handler = Handler()
        onNewNotification()
    }

    override fun onResume() {
        super.onResume()
        // The flag starts false, so the first onResume after onCreate does not post a second
        // runnable.
        if (isCallbackRemoved) {
            isCallbackRemoved = false
            landingScreen()
        }
    }

    override fun onStop() {
        removeDelayCallback()
        super.onStop()
    }

    private fun removeDelayCallback() {
        handler!!.removeCallbacks(runnable)
        // lets onResume post the landing callback again
        isCallbackRemoved = true
    }

    private fun startLoginService() {
        val qbUser = QBUser()
        val prefrenceHelper = PrefrenceHelper(applicationContext)
        // Skipped when no qbId is stored. The stored id string is parsed to an Int, and the
        // password comes from Constant rather than preferences.
        if (prefrenceHelper.getValueString("qbId").length > 0) {
            qbUser.id = Integer.parseInt(prefrenceHelper.getValueString("qbId"))
            qbUser.login = prefrenceHelper.getValueString("qbLogin")
            qbUser.password = Constant.userPassword
            CallService.start(this, qbUser)
        }
    }

}
