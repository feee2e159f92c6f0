/*
 * Checks where the launcher screen Splash sends the user, depending on what is stored from earlier
 * logins and sign-ups. Each launch builds Splash from a launcher intent, runs the main looper for
 * three seconds so delayed work can happen, and reads the class name of the next started activity.
 * One test also runs the CallService that Splash starts and waits until it has logged the stored
 * user into chat.
 */
package com.norvezo.wya.main

import android.content.Intent
import com.norvezo.wya.main.home.HomeActivity
import com.norvezo.wya.R
import com.norvezo.wya.Stands
import com.norvezo.wya.Users
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.signup.SignUpFragment
import com.norvezo.wya.service.CallService
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.chat.ChatHelper
import com.norvezo.wya.login.In
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    private fun launch(): Splash {
        Stands.server
        val splash = Robolectric.buildActivity(Splash::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // Runs the main looper's tasks that are due within three seconds, so routing that Splash
        // posts with a delay can take place.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        return splash
    }

    /**
     * Reading nextStartedActivity takes the intent off the queue, so each launch has to be checked
     * right after it.
     */
    private fun next(splash: Splash) = shadowOf(splash).nextStartedActivity.component!!.className

    @Test
    fun withoutTokenOpensLogin() {
        assertEquals(HomeActivity::class.java.name, next(launch()))
    }

    @Test
    fun withTokenOpensMainWhenThePhoneIsVerifiedAndLoginWhenNot() {
        Stands.server
        Users.logIn(Users.signUp("Splash"))
        assertEquals(MainActivity::class.java.name, next(launch()))
        // With the token still stored, clearing only the verified flag sends the user back to
        // HomeActivity.
        SharedPreferenceUtil.putValue("is_phone_verified", false)
        assertEquals(HomeActivity::class.java.name, next(launch()))
    }

    @Test
    fun aNewSignUpAfterAVerifiedUserIsRoutedAsUnverified() {
        // The verified user's data stays stored while a second person signs up through the
        // screens.
        Users.logIn(Users.signUp("Carl"))
        val home = In.open()
        In.tap(home, R.id.tvSignUp)
        Users.until { In.screen(home) is SignUpFragment }
        In.signUp(home, "Dina", System.nanoTime() % 10_000_000)
        // The new sign-up's unverified state must override the earlier user's, so Splash routes to
        // HomeActivity.
        assertEquals(HomeActivity::class.java.name, next(launch()))
    }

    @Test
    fun storedChatUserIsLoggedIntoChatThroughCallService() {
        Stands.server
        val user = Users.signUp("Caller")
        Users.logIn(user)
        In.chatLogout()
        val splash = launch()
        // Splash starts CallService rather than logging into chat on its own, so the service is
        // built here from that very intent.
        val start = shadowOf(RuntimeEnvironment.application).nextStartedService
        assertEquals(CallService::class.java.name, start.component!!.className)
        // create followed by startCommand runs the service's start path with flags 0 and start id
        // 1.
        Robolectric.buildService(CallService::class.java, start).create().startCommand(0, 1)
        Users.until(what = "chat login") { ChatHelper.isLogged }
        assertEquals(user.qbId.toInt(), ChatHelper.currentUser!!.id)
        assertTrue(PrefrenceHelper(splash).getValueString("qbId").isNotEmpty())
    }
}
