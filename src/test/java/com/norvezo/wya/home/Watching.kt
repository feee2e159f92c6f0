/*
 * Shared setup for the location tests: before each test it signs up Eve, Ann and Bob, befriends
 * both with Eve, logs Eve in, grants fine location and puts the device at 52.50, 13.40. Subclasses
 * then use helpers that move the device, open socket phones for other users, set up watching over
 * REST, open the home screen, drive the friend picker and read notifications. Every socket a test
 * opens is kept and disconnected after it.
 */
package com.norvezo.wya.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.norvezo.wya.R
import com.norvezo.wya.Screens
import com.norvezo.wya.Stands
import com.norvezo.wya.Users
import com.norvezo.wya.Users.until
import com.norvezo.wya.main.chat.SelectFriendStartChatActivity
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.home.HomeFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the location tests share: Eve logged in with her friends Ann and Bob, the phone's location, other users' phones on the socket. */
abstract class Watching {
    /**
     * Set afresh for each test in logIn.
     */
    lateinit var me: Users.User
    lateinit var ann: Users.User
    lateinit var bob: Users.User
    /**
     * Filled by phone() and disconnected by close() after every test.
     */
    protected val sockets = ArrayList<Socket>()

    @Before
    fun logIn() {
        // Reads Stands.server before any user is created; the value is discarded, so only the
        // access itself matters here.
        Stands.server
        me = Users.signUp("Eve")
        ann = Users.signUp("Ann")
        bob = Users.signUp("Bob")
        // Ann and Bob each befriend Eve, but not each other.
        Users.befriend(ann, me)
        Users.befriend(bob, me)
        Users.logIn(me)
        // Granted up front, so only tests that deny it on purpose see a permission prompt.
        shadowOf(RuntimeEnvironment.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        here(52.50, 13.40)
    }

    @After
    fun close() = sockets.forEach { it.disconnect() }

    /** Sets the device's location. */
    protected fun here(lat: Double, lng: Double) {
        val lm = RuntimeEnvironment.application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The GPS provider is enabled first, and the simulated fix is stamped with the current
        // time.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
    }

    /** Another user's phone on the socket. */
    protected fun phone(u: Users.User): Socket {
        // forceNew gives each phone its own connection; the query sends the user's token and
        // "version=v2".
        val s = IO.socket(Stands.server.socketUrl(), IO.Options().apply { forceNew = true; query = "x-auth-token=${u.token}&version=v2" })
        sockets.add(s)
        s.connect()
        // Returns only after the socket reports itself connected.
        until(what = "${u.name}'s socket") { s.connected() }
        return s
    }

    /**
     * Sends a position as that user; no reply is awaited.
     */
    protected fun at(s: Socket, lat: Double, lng: Double) = s.emit("saveLocation", JSONObject().put("latitude", lat).put("longitude", lng))

    /** watcher asks u where they are; u shares for this many minutes. */
    protected fun watch(watcher: Users.User, u: Users.User, minutes: Int) {
        // Three calls in order: the watcher invites u, u finds the invite's id, and u answers with
        // type "1" and the duration in minutes as a string.
        Users.call(watcher.token, "POST", "invite/sendInvite", mapOf("userId" to u.id))
        // Takes the first sendInvite notification on page 1, so a user who already holds other
        // invites gets the one listed first.
        val invite = Users.call(u.token, "GET", "notification/getNotifications?page=1")["notifications"].asJsonArray
                .map { it.asJsonObject }.first { it["type"].asString == "sendInvite" }["sendInvite"].asJsonObject["_id"].asString
        Users.call(u.token, "POST", "invite/respondInvite", mapOf("inviteId" to invite, "duration" to minutes.toString(), "type" to "1"))
    }

    /**
     * Throws if there is no HomeFragment yet; call it only after openHome has seen one.
     */
    protected fun home(main: MainActivity) = main.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment

    protected fun openHome(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // Waits until the HomeFragment has a view, so callers can look up its widgets at once.
        until(what = "home") { main.supportFragmentManager.fragments.any { it is HomeFragment && it.view != null } }
        return main
    }

    /** Picks Bob in the friend picker that [caller] has just opened, and hands the pick back to it. */
    protected fun pickBob(caller: Activity) {
        // Precondition: caller's most recently started activity is the friend picker; this call
        // also removes it from the queue.
        val intent = shadowOf(caller).nextStartedActivity
        val picker = Robolectric.buildActivity(SelectFriendStartChatActivity::class.java, intent).setup().visible().get()
        val rv = picker.findViewById<RecyclerView>(R.id.rvEventParticipants)
        // Two rows: Eve's friends Ann and Bob.
        until(what = "friends") { rv.adapter?.itemCount == 2 }
        Screens.rows(rv).first { Screens.texts(it).contains("Bob") }.findViewById<View>(R.id.rbFriend).performClick()
        until { true }
        picker.findViewById<View>(R.id.tvDone).performClick()
        until(what = "the pick") { picker.isFinishing }
        // Delivers the picker's result to caller by hand, as Android would on finish.
        shadowOf(caller).receiveResult(intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /**
     * Reads only page 1 of u's notifications and keeps those of the given type.
     */
    protected fun notes(u: Users.User, type: String) = Users.call(u.token, "GET", "notification/getNotifications?page=1")["notifications"].asJsonArray
            .map { it.asJsonObject }.filter { it["type"].asString == type }
}
