/*
 * Checks the home screen's map and list tab against a live backend: markers for Eve and the users
 * she watches, live moves, the count and list of her watchers, the countdown of each share, and
 * the geo intent a tap opens. Server state is built with watch and at, both before the screen
 * opens and while it is open, and the screen's reaction is polled with until. The map, its markers
 * and its marker-click listener are private fields of MapView and GoogleMap, read by reflection,
 * so these helpers depend on those exact field names.
 */
package com.norvezo.wya.home

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.Marker
import com.norvezo.wya.R
import com.norvezo.wya.Screens
import com.norvezo.wya.Users
import com.norvezo.wya.Users.until
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.home.HomeFragment
import com.norvezo.wya.service.BackgroundLocationService
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Sharing location, jobs 2-5: the home map, live updates, the list tab with its countdown, opening a position in a maps app. */
@RunWith(RobolectricTestRunner::class)
class HomeMapTest : Watching() {
    /**
     * Reads the private "map" field of the home fragment's MapView.
     */
    private fun map(main: MainActivity): GoogleMap {
        val view = home(main).view!!.findViewById<MapView>(R.id.mapView)
        return MapView::class.java.getDeclaredField("map").also { it.isAccessible = true }.get(view) as GoogleMap
    }

    @Suppress("UNCHECKED_CAST")
    private fun markers(main: MainActivity) =
        (GoogleMap::class.java.getDeclaredField("markers").also { it.isAccessible = true }.get(map(main)) as List<Marker>).toList()

    /**
     * Markers carry the user's name as title; null when that user has no marker yet.
     */
    private fun marker(main: MainActivity, title: String) = markers(main).firstOrNull { it.title == title }

    @Test
    fun mapShowsMeAndWhoIWatchAndMovesThemLive() {
        val annPhone = phone(ann)
        val bobPhone = phone(bob)
        // Each phone reports a position before the invites and again after Eve watches them.
        at(annPhone, 52.51, 13.41)
        at(bobPhone, 52.52, 13.42)
        watch(me, ann, 30)
        watch(me, bob, 30)
        at(annPhone, 52.51, 13.41)
        at(bobPhone, 52.52, 13.42)
        // Cy watches Eve, so the watcher count becomes 1, while Cy, whom Eve does not watch, gets
        // no marker.
        val cy = Users.signUp("Cy")
        Users.befriend(cy, me)
        watch(cy, me, 30)
        val main = openHome()
        until(what = "three markers") { listOf("Eve", "Ann", "Bob").all { marker(main, it) != null } }
        // Eve's own marker sits where Watching.logIn placed the device (52.50, 13.40).
        assertEquals(52.50, marker(main, "Eve")!!.position.latitude, 1e-6)
        assertEquals(52.51, marker(main, "Ann")!!.position.latitude, 1e-6)
        assertEquals(13.42, marker(main, "Bob")!!.position.longitude, 1e-6)
        // tvNumber counts who watches Eve: only Cy.
        until(what = "the count of who watches me") { home(main).view!!.findViewById<TextView>(R.id.tvNumber).text == "1" }

        // Ann moves, and Dee starts sharing while the map is open.
        at(annPhone, 52.60, 13.50)
        // Ann's marker moves without the screen being reopened.
        until(what = "Ann to move") { Math.abs(marker(main, "Ann")!!.position.latitude - 52.60) < 1e-6 }
        val dee = Users.signUp("Dee")
        Users.befriend(dee, me)
        val deePhone = phone(dee)
        // Dee is invited and shares only after the map is open, so her marker must come from a
        // live update.
        watch(me, dee, 30)
        at(deePhone, 52.70, 13.60)
        until(what = "Dee's marker") { marker(main, "Dee") != null }
        assertEquals(52.70, marker(main, "Dee")!!.position.latitude, 1e-6)
    }

    @Test
    fun nobodyWatchingShowsTheCardUntilSomeoneDoes() {
        // Builds the activity itself instead of calling openHome, to keep the controller for the
        // lifecycle steps below.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        val main = controller.get()
        // With no watcher yet the "no one is watching" card is visible.
        until(what = "the card") { main.supportFragmentManager.fragments.any { it is HomeFragment && it.view?.findViewById<View>(R.id.cvNoOneIsWatching)?.visibility == View.VISIBLE } }
        assertEquals("0", home(main).view!!.findViewById<TextView>(R.id.tvNumber).text.toString())
        watch(ann, me, 30)
        // Ann starts watching while the screen is open; the count is expected to change only after
        // the activity is stopped and brought back to the front.
        controller.pause().stop().restart().start().resume()
        until(what = "the count") { home(main).view!!.findViewById<TextView>(R.id.tvNumber).text == "1" }
        until(what = "the card to go") { home(main).view!!.findViewById<View>(R.id.cvNoOneIsWatching).visibility == View.GONE }
        val watchers = home(main).view!!.findViewById<RecyclerView>(R.id.rvObserverList)
        // The watcher list shows exactly one row, holding Ann's name.
        assertEquals(listOf("Ann"), Screens.rows(watchers).flatMap { Screens.texts(it) })
    }

    /**
     * The rows of the list of users Eve watches.
     */
    private fun rows(main: MainActivity) = Screens.rows(home(main).view!!.findViewById<RecyclerView>(R.id.rvObserveeList))

    @Test
    fun listTabShowsTimeLeftAndDropsExpiredInvites() {
        val annPhone = phone(ann)
        // Ann shares for 1 minute and Bob for 90, so only Ann's share can run out within the test.
        watch(me, ann, 1)
        watch(me, bob, 90)
        at(annPhone, 52.51, 13.41)
        val main = openHome()
        until(what = "markers") { marker(main, "Ann") != null && marker(main, "Bob") != null }
        // tabHome2 switches from the map to the list.
        home(main).view!!.findViewById<View>(R.id.tabHome2).performClick()
        until(what = "the list") { rows(main).size == 2 }
        val shown = rows(main).map { Screens.text(it, R.id.tvFriendName) to Screens.text(it, R.id.tvRemainingTime) }.toMap()
        // A 1-minute share read a few seconds later shows 00:ss.
        assertTrue(shown["Ann"], shown["Ann"]!!.matches(Regex("00:[0-5][0-9] min")))
        // Bob's 90 minutes show as 89:ss, or 90:00 if read at once.
        assertTrue(shown["Bob"], shown["Bob"]!!.matches(Regex("89:[0-5][0-9] min|90:00 min")))
        // A minute later Ann's invite runs out: it is closed and she leaves the list and the map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        until(what = "Ann to leave") { rows(main).map { Screens.text(it, R.id.tvFriendName) } == listOf("Bob") }
        until(what = "Ann's marker to go") { marker(main, "Ann") == null }
    }

    @Test
    fun tappingAWatchedUserOpensTheirPositionInAMapsApp() {
        val annPhone = phone(ann)
        watch(me, ann, 30)
        at(annPhone, 52.51, 13.41)
        val main = openHome()
        until(what = "Ann's marker") { marker(main, "Ann") != null }
        // Reads the map's private marker-click listener and calls it directly, as a tap on Ann's
        // marker would.
        val listener = GoogleMap::class.java.getDeclaredField("markerClickListener").also { it.isAccessible = true }.get(map(main)) as GoogleMap.OnMarkerClickListener
        listener.onMarkerClick(marker(main, "Ann")!!)
        // The intent is a geo URI with the marker's latitude and longitude, and the same point
        // labelled with the user's name as its query.
        assertEquals("geo:52.51,13.41?q=52.51,13.41(Ann)", shadowOf(main).nextStartedActivity.data.toString())
        home(main).view!!.findViewById<View>(R.id.tabHome2).performClick()
        until(what = "the list") { rows(main).size == 1 }
        // Tapping Ann's row in the list must open the same geo URI as tapping her marker.
        rows(main)[0].performClick()
        assertEquals("geo:52.51,13.41?q=52.51,13.41(Ann)", shadowOf(main).nextStartedActivity.data.toString())
    }

    /** The person's answer to a permission prompt, delivered as Android delivers it. */
    private fun answer(main: MainActivity, asked: org.robolectric.shadows.ShadowActivity.PermissionsRequest, result: Int) {
        // Packs names and results under the extras that Activity.dispatchRequestPermissionsResult
        // reads; one result only, since a single permission was asked.
        val data = android.content.Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))
        // The dispatch method is hidden, so it is called by reflection with its exact parameter
        // types.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(main, "dispatchRequestPermissionsResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, asked.requestCode),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Intent::class.java, data))
    }

    @Test
    fun locationPermissionIsExplainedWhenRefusedThenSharingStartsAndFollowsMe() {
        val app = RuntimeEnvironment.application
        // Denied beforehand, so opening home makes the app ask for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = openHome()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        // Makes Android report that a rationale should be shown, which leads the app to its
        // explanation dialog after the refusal.
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        answer(main, asked, PackageManager.PERMISSION_DENIED)
        until { true }
        val why = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(main.getString(R.string.permission_denied_location), shadowOf(why).message.toString())
        why.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // "retry" asks again
        until { true }
        val again = shadowOf(main).lastRequestedPermission
        // The grant must be set on the application first, so the app's later permission checks
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        answer(main, again, PackageManager.PERMISSION_GRANTED)
        until { true }
        // Once the permission is granted the screen has started the location service.
        val started = shadowOf(app).nextStartedService
        assertEquals(BackgroundLocationService::class.java.name, started.component!!.className)
        // The service checks the location settings; the screen finds them fine and the updates start.
        Robolectric.buildService(BackgroundLocationService::class.java, started).create().startCommand(0, 1)
        // Eve's marker appears only after the service runs and location updates start.
        until(what = "my marker") { marker(main, "Eve") != null }
        here(52.66, 13.66)
        // The marker follows a new device position.
        until(what = "my marker to follow me") { Math.abs(marker(main, "Eve")!!.position.latitude - 52.66) < 1e-6 }
    }
}
