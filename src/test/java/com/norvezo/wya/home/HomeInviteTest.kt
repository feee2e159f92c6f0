/*
 * Drives the home screen's "WYA now" invite flow under Robolectric against a live backend, with
 * the app signed in as Eve by Watching. Other users act through Users.call requests and socket
 * phones, and each effect, whether a push, a dialog or a server record, is awaited with until
 * before it is checked. The chat logout below runs before every test, and the accept test only
 * sends its invite once the app's chat login is seen, so every test starts from a fresh chat
 * session.
 */
package com.norvezo.wya.home

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.Users
import com.norvezo.wya.Users.until
import com.norvezo.wya.service.BackgroundLocationService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList

/** Sharing location, job 1: "WYA now" invites, and answering one (its push, dialog and time), after which my location flows. */
@RunWith(RobolectricTestRunner::class)
class HomeInviteTest : Watching() {
    @Before
    fun chatLogOut() {
        // The chat service outlives a test in this JVM: the app logs in as this test's user.
        com.quickblox.chat.QBChatService.getInstance().logout(object : com.quickblox.core.QBEntityCallback<Void> {
            // Both callbacks are empty: the result is read by polling isLoggedIn below, not from
            // the callback.
            override fun onSuccess(result: Void?, bundle: android.os.Bundle?) {}
            override fun onError(e: com.quickblox.core.exception.QBResponseException?) {}
        })
        // Blocks until the singleton is really logged out, so a test's later "chat login" wait
        // sees the app's own login and not the previous test's session.
        until(what = "chat logout") { !com.quickblox.chat.QBChatService.getInstance().isLoggedIn }
    }

    @Test
    fun wyaNowInvitesTheFriendIPick() {
        val main = openHome()
        // The click opens the friend picker; pickBob takes the activity that main has just
        // started, so nothing may start another activity in between.
        home(main).view!!.findViewById<View>(R.id.btnWYANow).performClick()
        pickBob(main)
        until(what = "Bob's invite") { notes(bob, "sendInvite").isNotEmpty() }
        // The notification Bob receives carries the sender's name, which is Eve, the logged-in
        // user.
        assertEquals("Eve", notes(bob, "sendInvite")[0]["sendInvite"].asJsonObject["name"].asString)
        // Ann is a friend too but was not picked, so she must get no invite.
        assertEquals(0, notes(ann, "sendInvite").size)
    }

    /**
     * Searches every dialog shown so far, newest last, for one still showing that holds btnAccept,
     * so the time dialog is never mistaken for the invite dialog; null until the push has arrived.
     */
    private fun inviteDialog(): android.app.AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>().lastOrNull { it.isShowing && it.findViewById<View>(R.id.btnAccept) != null }

    @Test
    fun acceptingAPushedInviteSharesMyLocationForTheChosenTime() {
        // Thread-safe list, because the socket's callback thread adds to it while the test thread
        // reads it inside until.
        val seen = CopyOnWriteArrayList<JSONObject>()
        // Keeps the "data" object of every succesSaveLocation event Bob's socket receives, so it
        // can be checked after the service starts.
        phone(bob).on("succesSaveLocation") { seen.add((it[0] as JSONObject).getJSONObject("data")) }
        val main = openHome()
        until(what = "chat login") { com.quickblox.chat.QBChatService.getInstance().isLoggedIn }
        // A half-second pause after the chat login before Bob sends the invite.
        Thread.sleep(500)
        // Bob invites Eve over the REST API, as his own device would.
        Users.call(bob.token, "POST", "invite/sendInvite", mapOf("userId" to me.id))
        until(what = "the invite dialog") { inviteDialog() != null }
        assertEquals("Hi Eve,", inviteDialog()!!.findViewById<TextView>(R.id.txtInviteeName)!!.text.toString())
        inviteDialog()!!.findViewById<View>(R.id.btnAccept)!!.performClick()
        // Waits for a dialog with a listView, which marks the duration chooser.
        until(what = "the time dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
        val times = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(times.listView).performItemClick(2) // 15 minutes
        times.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The answer is saved once Eve shows up as one of Bob's observees.
        until(what = "the answer") { Users.call(bob.token, "GET", "invite/getInvites")["allInvites"].asJsonObject["observees"].asJsonArray.size() == 1 }
        val remaining = Users.call(bob.token, "GET", "invite/getInvites")["allInvites"].asJsonObject["observees"].asJsonArray[0].asJsonObject["remainingTime"].asInt
        // remainingTime is in seconds: 15 minutes gives 900, and the floor of 840 leaves up to a
        // minute for the time between accepting and this read.
        assert(remaining in 14 * 60..15 * 60) { "remaining $remaining" }

        // The location service the screen started now shares where I am.
        val started = shadowOf(RuntimeEnvironment.application).nextStartedService
        assertEquals(BackgroundLocationService::class.java.name, started.component!!.className)
        // Robolectric does not run a started service by itself, so it is built from that intent
        // and taken through onCreate and onStartCommand(flags 0, startId 1).
        Robolectric.buildService(BackgroundLocationService::class.java, started).create().startCommand(0, 1)
        // A new device position after the service runs must reach Bob's socket as a
        // succesSaveLocation event.
        here(52.55, 13.45)
        until(what = "my location at Bob's") { seen.any { Math.abs(it.getDouble("latitude") - 52.55) < 1e-6 } }
        // The latest event Bob got names Eve as its sender.
        assertEquals(me.id, seen.last()["userId"])
    }

    @Test
    fun rejectingAnInviteSharesNothing() {
        val main = openHome()
        until(what = "chat login") { com.quickblox.chat.QBChatService.getInstance().isLoggedIn }
        Thread.sleep(500)
        Users.call(ann.token, "POST", "invite/sendInvite", mapOf("userId" to me.id))
        until(what = "the invite dialog") { inviteDialog() != null }
        inviteDialog()!!.findViewById<View>(R.id.btnReject)!!.performClick()
        // Eve's own copy of the invite notification turns to status "Rejected" once her answer is
        // saved.
        until(what = "the answer") { notes(me, "sendInvite").firstOrNull()?.get("sendInvite")?.asJsonObject?.get("status")?.asString == "Rejected" }
        // After a rejection Ann watches nobody.
        assertEquals(0, Users.call(ann.token, "GET", "invite/getInvites")["allInvites"].asJsonObject["observees"].asJsonArray.size())
    }
}
