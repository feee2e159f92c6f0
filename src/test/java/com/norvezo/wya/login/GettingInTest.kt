/*
 * Gathers the steps a person takes to get in and the tests of the paths that succeed. The In
 * object opens HomeActivity, types into fields, taps views, reads snackbars and field errors, and
 * makes server accounts through Users.call. It also feeds pictures through the crop screen and
 * fills the address book the app reads. Contacts is a ContentProvider that serves whatever rows
 * In.contacts last put in its companion, so those rows stay shared state between calls in one JVM.
 * GettingInTest chains these helpers: it makes an account, opens the activity, acts, waits with
 * Users.until, and then checks preferences, started intents and server state.
 */
package com.norvezo.wya.login

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.BaseColumns
import android.provider.Settings
import android.provider.ContactsContract
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import com.norvezo.wya.main.onboarding.OnboardingFragment
import com.norvezo.wya.main.signup.SignUpFragment
import com.theartofdev.edmodo.cropper.CropImageActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.shadows.ShadowDialog
import java.io.File
import android.content.Intent
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.Stands
import com.norvezo.wya.Users
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.forgot_password.ForgotPasswordFragment
import com.norvezo.wya.main.home.HomeActivity
import com.norvezo.wya.main.verify.VerifyFragment
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.chat.ChatHelper
import com.quickblox.backend.QBBackend
import com.quickblox.chat.QBChatService
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The steps of a person getting in, on HomeActivity's screens. */
object In {
    fun open(): HomeActivity {
        // Reads Stands.server before the activity is built, so that object is set up before any
        // screen asks for it.
        Stands.server
        // A phone has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(RuntimeEnvironment.application.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // setup() takes the activity through create, start and resume, so its first fragment is
        // attached when this returns.
        return Robolectric.buildActivity(HomeActivity::class.java, Intent()).setup().get()
    }

    /**
     * The fragment shown now in the R.id.main container, or null when that container holds none.
     */
    fun screen(a: HomeActivity): Fragment? = a.supportFragmentManager.findFragmentById(R.id.main)

    fun type(a: Activity, id: Int, text: String) {
        val v = a.findViewById<View>(id)
        (if (v is TextInputLayout) v.editText!! else v as EditText).setText(text)
    }

    fun tap(a: Activity, id: Int) {
        // performClick returns true only when the view has a click listener, so tapping a view
        // that does nothing fails the test.
        assertTrue(a.findViewById<View>(id).performClick())
    }

    /**
     * Null while no snackbar view is on screen, so callers can tell no message apart from a
     * particular text.
     */
    fun snackbar(a: Activity): String? = a.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    fun error(a: Activity, id: Int): String? = a.findViewById<TextInputLayout>(id).error?.toString()

    fun prefs() = PrefrenceHelper(RuntimeEnvironment.application)

    /** A user signed up on the server with [verified] phone; returns (e-mail, phone, token). */
    fun account(verified: Boolean): Triple<String, String, String> {
        val n = System.nanoTime() % 10_000_000
        val email = "in$n@example.com"
        val phone = "+1650" + n.toString().padStart(7, '0')
        val token = Users.call(null, "POST", "user/signUp", mapOf("name" to "In $n", "email" to email,
                "password" to "secret1", "phoneNumber" to phone, "userImage" to ""))["token"].asString
        // When verified is true, the phone is verified right away with the code the server issued
        // for this address. Otherwise the account logs in to the verification screen.
        if (verified) Users.call(token, "POST", "user/verifyPhoneNumber", mapOf("otp" to Stands.server.verificationCode(email)))
        return Triple(email, phone, token)
    }

    /** Taps the item with this text in the dialog showing now. */
    fun choose(a: Activity, item: String) {
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        val list = dialog.listView
        // The dialog's list may get its adapter a little after the dialog shows.
        Users.until { list.adapter != null }
        // first throws when no item has this exact text, so a label typo fails here.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        // performItemClick runs the list's item-click listener just as a finger tap on row i
        // would.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    }

    /** A 400x300 picture in a file, as a gallery or camera would give. */
    fun photo(): File {
        val file = File.createTempFile("photo", ".png", RuntimeEnvironment.application.cacheDir)
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(30, 120, 200))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Runs the crop screen the app opened and taps Crop, then hands its result back. */
    fun crop(a: Activity) {
        val request = shadowOf(a).nextStartedActivity
        // The next started activity must be the crop screen, launched with the request the app
        // built.
        assertEquals(CropImageActivity::class.java.name, request.component!!.className)
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, request).setup().get()
        assertTrue(shadowOf(crop).clickMenuItem(2))
        // The crop screen's result code and intent are returned to the app as the answer to its
        // request.
        shadowOf(a).receiveResult(request, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    fun download(url: String): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.bytes() }

    fun code(a: Activity, code: String) {
        // The code needs at least four characters, and each one goes into its own box, first to
        // fourth.
        listOf(R.id.edtFirst, R.id.edtSecond, R.id.edtThird, R.id.edtFourth).forEachIndexed { i, id -> type(a, id, code[i].toString()) }
    }

    /** The phone's address book holds these (name, number) rows; reading it is allowed. */
    fun contacts(vararg rows: Pair<String, String>) {
        // The rows must be set before the provider is registered, because query reads them on
        // every call.
        Contacts.rows = rows.toList()
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.application).grantPermissions(android.Manifest.permission.READ_CONTACTS)
    }

    /** Logs in a new account whose phone is not verified yet and verifies it: the onboarding screen. */
    fun toOnboarding(): HomeActivity {
        val (email, _, _) = account(verified = false)
        val home = open()
        logIn(home, email, "secret1")
        Users.until(what = "the verification screen") { screen(home) is VerifyFragment }
        // Enters the exact code the server issued for this address, so verification goes through.
        code(home, Stands.server.verificationCode(email)!!)
        tap(home, R.id.btnVerify)
        Users.until(what = "onboarding") { screen(home) is OnboardingFragment }
        return home
    }

    fun row(list: RecyclerView, i: Int): View {
        // A row exists as a view only once it is laid out on screen, so the list scrolls to it
        // first and waits for its holder.
        list.scrollToPosition(i)
        Users.until { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun rows(list: RecyclerView, id: Int) =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(id).text.toString() }

    /** Ends the chat session an earlier test may have left (the chat stand-in lives as long as the JVM). */
    fun chatLogout() {
        // Both callbacks are empty, because the wait below checks ChatHelper directly whether the
        // session ended.
        QBChatService.getInstance().logout(object : QBEntityCallback<Void> {
            override fun onSuccess(v: Void?, b: Bundle?) {}
            override fun onError(e: QBResponseException?) {}
        })
        Users.until(what = "no chat session") { !ChatHelper.isLogged }
    }

    /** Fills the sign-up form (e-mail and phone made unique by n), sends it and waits for the verification screen. */
    fun signUp(a: HomeActivity, name: String, n: Long) {
        type(a, R.id.inputLayoutName, name)
        type(a, R.id.inputLayoutEmail, name.substringBefore(' ').lowercase() + "$n@example.com")
        // Only n's last four digits go into the phone: n = 1234567 gives +1 415 555 4567.
        type(a, R.id.inputLayoutPhone, "+1 415 555 %04d".format(n % 10000))
        type(a, R.id.inputLayoutPassword, "secret1")
        tap(a, R.id.btnSignUp)
        Users.until(what = "the verification screen") { screen(a) is VerifyFragment }
    }

    fun logIn(a: HomeActivity, user: String, password: String) {
        type(a, R.id.textInputEmail, user)
        type(a, R.id.textInputPassword, password)
        tap(a, R.id.btnSignIn)
    }
}

/** The phone's contacts: rows of the Phone table. */
class Contacts : ContentProvider() {
    /**
     * Shared by every instance of the provider; In.contacts replaces the list.
     */
    companion object { var rows = listOf<Pair<String, String>>() }
    override fun onCreate() = true
    /**
     * Ignores the uri, projection, selection and order. It always returns every row with _ID,
     * DISPLAY_NAME and NUMBER columns, and ids count up from 1.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(BaseColumns._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER))
        rows.forEachIndexed { i, (name, number) -> cursor.addRow(arrayOf<Any>(i + 1L, name, number)) }
        return cursor
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class GettingInTest {

    @Test
    fun logInStoresTheUserLogsIntoChatAndOpensMain() {
        val (email, phone, _) = In.account(verified = true)
        In.chatLogout()
        val home = In.open()
        In.logIn(home, email, "secret1")
        var next: Intent? = null
        // Each read of nextStartedActivity takes the intent off Robolectric's queue, so it is kept
        // in next inside the wait.
        Users.until(what = "MainActivity") { next = shadowOf(home).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        // A successful login finishes HomeActivity after it starts MainActivity.
        assertTrue(home.isFinishing)
        assertEquals(phone, In.prefs().getValueString("phone"))
        assertTrue(In.prefs().getValueString("access_token").isNotEmpty())
        assertTrue(SharedPreferenceUtil.getBoolean("is_phone_verified", false))
        // The chat id is stored as a string, and it must match the user logged into chat and have
        // at least one backend subscription.
        val qbId = In.prefs().getValueString("qbId").toInt()
        assertEquals(qbId, ChatHelper.currentUser!!.id)
        assertTrue(QBBackend.get().getSubscriptions(qbId).isNotEmpty())
    }

    @Test
    fun forgotPasswordTakesTheAddressAndSaysSo() {
        val (email, _, _) = In.account(verified = true)
        val home = In.open()
        In.tap(home, R.id.tvForgotPwd)
        Users.until { In.screen(home) is ForgotPasswordFragment }
        In.type(home, R.id.textInputEmail, email)
        In.tap(home, R.id.btnSubmit)
        Users.until(what = "snackbar") { In.snackbar(home) != null }
        assertEquals("We sent password reset instructions to $email", In.snackbar(home))
    }

    @Test
    fun signUpWithAGalleryPhotoMakesTheAccountAndOpensVerification() {
        val home = In.open()
        In.tap(home, R.id.tvSignUp)
        // The wait covers both the fragment and a non-empty profile_picture_url preference.
        Users.until { In.screen(home) is SignUpFragment && SharedPreferenceUtil.getString("profile_picture_url", "")!!.isNotEmpty() }
        In.tap(home, R.id.imgProfile)
        In.choose(home, "Choose from gallery")
        val pick = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        // Acts as the gallery app, returning the photo file's uri as the picked item.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(In.photo())))
        In.crop(home)
        Users.until(what = "the cropped picture") { home.findViewById<ImageView>(R.id.imgProfile).drawable is BitmapDrawable }

        val n = System.nanoTime() % 10_000_000
        In.signUp(home, "Ann $n", n)

        val token = In.prefs().getValueString("access_token")
        // Reads back the profile with the token that sign-up stored, so the name, phone and image
        // are the ones the server kept.
        val me = Users.call(token, "GET", "user/getProfile?_id=")["user"].asJsonObject
        assertEquals("Ann $n", me["name"].asString)
        // The server stores the typed phone "+1 415 555 4567" as "+1415-555-4567".
        assertEquals("+1415-555-%04d".format(n % 10000), me["phoneNumber"].asString)
        // A file of more than 100 bytes at the image URL shows that the cropped picture reached
        // the server.
        assertTrue(In.download(me["userImage"].asString).size > 100)
    }

    @Test
    fun verifyWithTheServersCodeAfterAResendOpensOnboarding() {
        val (email, phone, _) = In.account(verified = false)
        val home = In.open()
        In.logIn(home, email, "secret1")
        Users.until(what = "the verification screen") { In.screen(home) is VerifyFragment }
        In.tap(home, R.id.tvResendCode)
        Users.until(what = "resend message") { In.snackbar(home) == "We sent a new code to $phone" }
        In.code(home, Stands.server.verificationCode(email)!!)
        In.tap(home, R.id.btnVerify)
        Users.until(what = "onboarding") { In.screen(home) is OnboardingFragment }
        assertTrue(SharedPreferenceUtil.getBoolean("is_phone_verified", false))
        // A fresh login straight against the server shows that the account itself is verified, not
        // just the local flag.
        assertEquals(true, Users.call(null, "POST", "user/login", mapOf("email" to email, "password" to "secret1"))["user"].asJsonObject["isVerified"].asBoolean)
    }

    @Test
    fun onboardingAddsChosenContactsAsFriendsInvitesOthersAndGoesOn() {
        val ann = Users.signUp("Ann")
        val bob = Users.signUp("Bob")
        // Bob's row is written as a person types it: with brackets and a dash, without the country code.
        val bobDigits = bob.phone.removePrefix("+1")
        val bobWritten = "(${bobDigits.take(3)}) ${bobDigits.substring(3, 6)}-${bobDigits.substring(6)}"
        In.contacts("Ann" to ann.phone, "Carl" to "+1 212 555 0101", "Bob" to bobWritten, "Dora" to "+1 212 555 0102")
        val home = In.toOnboarding()
        val onboarding = In.screen(home) as OnboardingFragment
        val friends = onboarding.addFriendsFragment
        val list = friends.view!!.findViewById<RecyclerView>(R.id.rvContactLst)
        // Of the four contacts, only Ann and Bob have accounts, and Bob matches even though his
        // number is written differently.
        Users.until(what = "two users") { list.adapter?.itemCount == 2 }
        assertEquals(setOf("Ann", "Bob"), In.rows(list, R.id.chkTextParticipantName).toSet())
        // Select-all followed by invite sends one request for each listed user, hence "2 friend
        // requests sent".
        friends.view!!.findViewById<View>(R.id.chkSelectAll).performClick()
        friends.view!!.findViewById<View>(R.id.btnInvite).performClick()
        Users.until(what = "requests sent") { In.snackbar(home) == "2 friend requests sent" }
        for (u in listOf(ann, bob)) {
            val asks = Users.call(u.token, "GET", "friend/getFriendRequests?page=1")["friendRequests"].asJsonArray
            // Each request carries the sender's name, which In.account always begins with "In ".
            assertTrue(asks.any { it.asJsonObject["name"].asString.startsWith("In ") })
        }

        // Skip moves the onboarding on to contacts who have no account.
        In.tap(home, R.id.txtSkip)
        val contacts = onboarding.contactsFragment
        val others = contacts.view!!.findViewById<RecyclerView>(R.id.rvContactLst)
        Users.until(what = "two contacts") { others.adapter?.itemCount == 2 }
        // Rows are sorted before the compare, because the list's order is not checked.
        assertEquals(listOf("Carl", "Dora"), In.rows(others, R.id.chkTextParticipantName).sorted())
        // Dora's row is found by her name, so the radio button on that row is the one tapped.
        In.row(others, In.rows(others, R.id.chkTextParticipantName).indexOf("Dora")).findViewById<View>(R.id.radioContact).performClick()
        contacts.view!!.findViewById<View>(R.id.btnInvite).performClick()
        val sms = shadowOf(home).nextStartedActivity
        // The SMS goes to the number exactly as the address book holds it.
        assertEquals("sms:+1 212 555 0102", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body").isNotEmpty())

        // A second skip ends onboarding and opens MainActivity.
        In.tap(home, R.id.txtSkip)
        assertEquals(MainActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}


