/*
 * Tests the invite screen, which shows a strip of Eve and the users she watches and a grid of an
 * ads cell plus one mini map per watched user, and the full-map detail screen a mini map opens.
 * Maps are found by walking the view tree and matching a marker's latitude, because the mini maps'
 * markers have no title. Result and started-activity intents are passed by hand between the
 * Robolectric activities, as Android would. The second test plays the rotating ads with a fake
 * clip length and then invites a friend from this screen.
 */
package com.norvezo.wya.home

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.norvezo.wya.R
import com.norvezo.wya.Screens
import com.norvezo.wya.Stands
import com.norvezo.wya.Users
import com.norvezo.wya.Users.until
import com.norvezo.wya.main.chat.AttachmentImageActivity
import com.norvezo.wya.main.invite.InviteActivity
import com.norvezo.wya.main.invite.InviteDetailActivity
import com.norvezo.wya.main.invite.VideoAdsPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.time.Duration

/** Sharing location, jobs 7-8: the invite screen (every watched user's mini map, ads) and one watched user's full map. */
@RunWith(RobolectricTestRunner::class)
class InviteScreensTest : Watching() {
    /**
     * Depth-first walk: a MapView yields its private map, a ViewGroup the maps of all its children
     * in order, and any other view none.
     */
    private fun maps(root: View): List<GoogleMap> {
        if (root is MapView) return listOf(MapView::class.java.getDeclaredField("map").also { it.isAccessible = true }.get(root) as GoogleMap)
        if (root is ViewGroup) return (0 until root.childCount).flatMap { maps(root.getChildAt(it)) }
        return emptyList()
    }

    @Suppress("UNCHECKED_CAST")
    private fun markers(map: GoogleMap) =
        (GoogleMap::class.java.getDeclaredField("markers").also { it.isAccessible = true }.get(map) as List<Marker>).toList()

    /** The map showing a marker at this latitude (the mini maps' markers carry no title). */
    private fun mapAt(root: View, lat: Double) = maps(root).firstOrNull { m -> markers(m).any { Math.abs(it.position.latitude - lat) < 1e-6 } }

    @Test
    fun inviteScreenShowsEveryWatchedUserOnAMiniMapAndOpensOnesFullMap() {
        val annPhone = phone(ann)
        val bobPhone = phone(bob)
        // Ann shares for 1 minute, so her share ends within the test; Bob's 30 minutes outlast it.
        watch(me, ann, 1)
        watch(me, bob, 30)
        at(annPhone, 52.51, 13.41)
        at(bobPhone, 52.52, 13.42)
        val controller = Robolectric.buildActivity(InviteActivity::class.java).setup().visible()
        val invite = controller.get()
        val friends = invite.findViewById<RecyclerView>(R.id.rvMapGroupFriendList)
        // Three entries: Eve herself plus the two users she watches.
        until(what = "the friend strip") { friends.adapter?.itemCount == 3 }
        assertEquals(listOf("Eve", "Ann", "Bob"), Screens.texts(friends))
        val grid = invite.findViewById<RecyclerView>(R.id.rvMapGroupMapList)
        // One ads cell first, then one mini map per watched user.
        until(what = "the grid (ads, Ann, Bob)") { grid.adapter?.itemCount == 3 }
        until(what = "the mini maps") { mapAt(invite.window.decorView, 52.51) != null && mapAt(invite.window.decorView, 52.52) != null }
        // Identity check: Ann and Bob have two separate map instances, not one map with both
        // markers.
        assertTrue(mapAt(invite.window.decorView, 52.51) !== mapAt(invite.window.decorView, 52.52))

        // Tap Ann's mini map: her full map opens and follows her.
        val annMap = mapAt(invite.window.decorView, 52.51)!!
        (GoogleMap::class.java.getDeclaredField("mapClickListener").also { it.isAccessible = true }.get(annMap) as GoogleMap.OnMapClickListener)
                .onMapClick(LatLng(52.51, 13.41))
        // The mini-map tap started the detail screen; its intent is taken here.
        val intent = shadowOf(invite).nextStartedActivity
        assertEquals(InviteDetailActivity::class.java.name, intent.component!!.className)
        val detail = Robolectric.buildActivity(InviteDetailActivity::class.java, intent).setup().visible().get()
        until(what = "Ann on her map") { mapAt(detail.window.decorView, 52.51) != null }
        // Waits until the test server reports the detail screen's socket (its private mSocket) as
        // joined with Eve's id, so the moves below come after that join.
        until(what = "her map's socket on the server") { Stands.server.joined((InviteDetailActivity::class.java.getDeclaredField("mSocket").also { it.isAccessible = true }.get(detail) as Socket).id(), me.id) }
        at(annPhone, 52.61, 13.51)
        at(bobPhone, 52.99, 13.99)
        // Ann's move shows on her map.
        until(what = "Ann to move") { mapAt(detail.window.decorView, 52.61) != null }
        // Bob's move must not appear on Ann's map.
        assertEquals(null, mapAt(detail.window.decorView, 52.99))
        // Ann's minute runs out on the server: her map closes and she leaves the invite screen.
        until(seconds = 75, what = "her map to close") { detail.isFinishing }
        // Hands the detail screen's result back to the invite screen, which Robolectric does not
        // do on its own.
        shadowOf(invite).receiveResult(intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        until(what = "Ann to leave") { Screens.texts(friends) == listOf("Eve", "Bob") }
    }

    @Test
    fun inviteScreenOpensItsAdsFullScreenAndInvitesAFriend() {
        // The ads come from the server; content() returns the content of the first ad of a given
        // type.
        val ads = Users.call(me.token, "GET", "user/getAds")["ads"].asJsonArray.map { it.asJsonObject }
        fun content(type: String) = ads.first { it["type"].asString == type }["content"].asString
        // Registers a 3000 ms length for the video URL with the shadow retriever, so the player
        // sees a 3-second clip.
        ShadowMediaMetadataRetriever.addMetadata(content("Video"), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000") // the clip's length
        val controller = Robolectric.buildActivity(InviteActivity::class.java).setup().visible()
        val invite = controller.get()
        val grid = invite.findViewById<RecyclerView>(R.id.rvMapGroupMapList)
        // With nobody watched, the grid holds only the ads cell.
        until(what = "the ads") { grid.adapter?.itemCount == 1 && grid.findViewById<View>(R.id.imgAds)?.isShown == true }
        grid.findViewById<View>(R.id.imgAds).performClick()
        val image = shadowOf(invite).nextStartedActivity
        assertEquals(AttachmentImageActivity::class.java.name, image.component!!.className)
        // The image ad's URL is passed in "extra_url".
        assertEquals(content("Image"), image.getStringExtra("extra_url"))

        // The ads rotate on to the video ad; a tap plays it full screen until it ends.
        val looper = shadowOf(Looper.getMainLooper())
        // Each check idles the main looper for 500 ms, so the rotation moves on until the video ad
        // is shown.
        until(what = "the video ad") { looper.idleFor(Duration.ofMillis(500)); grid.findViewById<View>(R.id.rlVideoAds).isShown }
        grid.findViewById<View>(R.id.rlVideoAds).performClick()
        val video = shadowOf(invite).nextStartedActivity
        assertEquals(VideoAdsPlayerActivity::class.java.name, video.component!!.className)
        assertEquals(Uri.parse(content("Video")), video.getParcelableExtra<Uri>("video_uri"))
        // The player is built from the intent the invite screen started.
        val player = Robolectric.buildActivity(VideoAdsPlayerActivity::class.java, video).setup().visible().get()
        looper.idleFor(Duration.ofSeconds(2))
        // After 2 s of a 3 s clip the player is still open.
        assertFalse(player.isFinishing)
        looper.idleFor(Duration.ofSeconds(2))
        // By 4 s the clip has ended and the player has finished.
        assertTrue(player.isFinishing)

        // Invite Bob from here.
        invite.findViewById<View>(R.id.ivAddMember).performClick()
        // ivAddMember opened the same friend picker as the home screen's button.
        pickBob(invite)
        until(what = "Bob's invite") { notes(bob, "sendInvite").isNotEmpty() }
        assertEquals("Eve", notes(bob, "sendInvite")[0]["sendInvite"].asJsonObject["name"].asString)
        // Only Bob, the picked friend, gets an invite.
        assertEquals(0, notes(ann, "sendInvite").size)
        invite.onBackPressed()
        // The activity is taken through pause, stop and destroy before the test ends.
        controller.pause().stop().destroy()
    }
}
