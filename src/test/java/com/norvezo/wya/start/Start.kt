/*
 * A test that runs the whole app on a Robolectric phone and follows a script from the script
 * system property, one step per line, printing the screen after every step. Activities, services,
 * permission requests and calls to other apps are kept in its own structures: stack of Frames,
 * services, answered and asked. settle is the loop that moves the phone forward, launching what
 * was started, closing what finished, answering granted permissions and running services, and tick
 * and waitSettled call it over and over. step reads a command and acts on the screen through
 * Screen or through other. other stands in for a second person, acting through the server's HTTP
 * API, the QuickBlox backend and a socket. start must set up the server, system properties and
 * contacts provider before Splash is launched, because the app reads them from its first screen
 * on.
 */
package com.norvezo.wya.start

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningServiceInfo
import android.app.ActivityManager.RunningTaskInfo
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.MediaStore
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManagerGlobal
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.location.places.ui.PlaceAutocompleteActivity
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.norvezo.wya.server.ChatService
import com.norvezo.wya.server.Server
import com.quickblox.backend.Client
import com.quickblox.backend.QBBackend
import com.quickblox.chat.model.QBDialogType
import com.quickblox.chat.utils.DialogUtils
import com.quickblox.core.helper.StringifyArrayList
import com.quickblox.messages.model.QBEvent
import com.quickblox.videochat.webrtc.QBRTCSession
import com.quickblox.videochat.webrtc.QBRTCTypes
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPausedLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The start command (README): the app on a Robolectric phone, driven by the script named by the
 * system property `script` (a file, or a named pipe); without it this test does nothing.
 * Steps, one a line (`#` starts a comment; `$code`, `$code1`... stand for the last `code` and its digits,
 * `$token` and `$id` for the token and user id of the last `as` signup or login):
 *   tap <id|"text"> ("text" may be a link in a text)   type <id> <text>   press <id> <seconds> (a touch held down, then let go)
 *   row <list id|-> <n> [view id or class name] (taps the row, or that view in it)   hold <list id|-> <n> (a long press)
 *   back   menu <id|title|home>   wait [seconds]   grant <permission>   deny <permission>   location <lat> <lng>
 *   contact <name> <phone> (into the address book)   picture <file>   push key=value ...   code <email|phone>
 *   as <email> signup <password> [name] [phone] | login <password> | chat <text> to <email|qb login>
 *        | call <METHOD> <path> [json] [-> name=field.0.field ...] (keeps fields of the answer as $name)
 *        | at <lat> <lng> (their phone's position, over the socket) | videocall <email|qb login> | hangup
 *   screenshot <file.png>   start <.activity class> [key=value ...] (as `am start` does)
 * Relative paths are from the project's root. After each step it prints what the screen shows. Started services run; a
 * shown popup window is part of the screen; the geocoder answers with the places the place search has given.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [Start.PhoneGeocoder::class])
class Start {
    /**
     * One activity on the stack: intent is what started it, and when forResult is set its result
     * goes back to caller as soon as it finishes.
     */
    private class Frame(val controller: ActivityController<out Activity>, val intent: Intent, val caller: Activity?, val forResult: Boolean) {
        val activity: Activity get() = controller.get()
    }

    /**
     * A request aimed at an activity outside the app, kept until the picture step answers it or it
     * stays unanswered.
     */
    private class Asked(val intent: Intent, val caller: Activity?)

    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
    /**
     * The parent of the working directory; path() resolves every relative script path against it.
     */
    private val root = File(System.getProperty("user.dir")).absoluteFile.parentFile
    private val stack = ArrayList<Frame>()
    private val asked = ArrayList<Asked>()
    private val vars = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val clients = HashMap<String, Client>()
    /**
     * Insertion-ordered, so toasts, snackbars and notifications print in the order they were
     * noticed; show clears it after each print.
     */
    private val seen = LinkedHashSet<String>()
    /**
     * Requests already given results, so that settle and deny never answer the same request twice.
     */
    private val answered = HashSet<ShadowActivity.PermissionsRequest>()
    /**
     * The number of toasts already noted; note compares it with ShadowToast's count to spot a new
     * toast.
     */
    private var toasts = 0
    private val notified = HashSet<Notification>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    /**
     * Keeps start ids rising across all services, as each startCommand needs a fresh one.
     */
    private var serviceStarts = 0
    private val contacts = ArrayList<Pair<String, String>>()
    private val denied = HashSet<String>()
    private val sockets = HashMap<String, Socket>()
    private val calls = ArrayList<QBRTCSession>()
    private lateinit var server: Server
    private val okhttpLog = Logger.getLogger("okhttp3").apply { level = Level.WARNING } // logcat, not the screen

    /**
     * IllegalArgumentException is the kind of failure the step loop prints as a plain message.
     */
    private val top get() = stack.lastOrNull()?.activity ?: throw IllegalArgumentException("the app is closed")
    /**
     * The newest dialog still showing; a dismissed dialog stays in getShownDialogs, so isShowing
     * is checked.
     */
    private val dialog: Dialog? get() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
    /**
     * Lazy, so the password is read through reflection from the Constant object only when a chat
     * account is first used.
     */
    private val qbPassword by lazy {
        Class.forName("com.norvezo.wya.utils.Constant").let { it.getMethod("getUserPassword").invoke(it.getField("INSTANCE").get(null)) as String }
    }

    @Test
    fun start() {
        // Without the property the test returns at once and passes.
        val script = System.getProperty("script") ?: return
        // The server starts first because its URLs feed the system properties and every call the
        // script makes.
        server = Server.start(0)
        // Routes the server's chat work (signups, group dialogs, pushes) into QBBackend, so those
        // users and events exist for the app's QuickBlox client.
        server.chat = object : ChatService {
            override fun signUp(login: String, fullName: String, externalId: String) =
                QBBackend.get().signUp(login, qbPassword, fullName, externalId, null).id

            override fun createGroupDialog(name: String, occupants: List<Int>): String =
                QBBackend.get().createDialog(occupants[0], DialogUtils.buildDialog(name, QBDialogType.GROUP, occupants)).dialogId

            override fun push(chatId: Int, data: Map<String, String>) {
                QBBackend.get().createEvent(chatId, QBEvent().apply { userIds = StringifyArrayList(listOf(chatId)); message = Gson().toJson(data) })
            }
        }
        // These are set before Splash is launched, so they are in place from the first screen.
        System.setProperty("api.baseurl", server.baseUrl())
        System.setProperty("api.socketurl", server.socketUrl())
        // A fixed ANDROID_ID makes every run report the same device id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a3c9e1f2b7d4c60")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Every query returns every contact added so far, whatever the selection; the rows are
        // built at query time, so a contact step affects later reads.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() { // the address book
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                MatrixCursor(projection ?: arrayOf(Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
                    contacts.forEachIndexed { i, (name, number) ->
                        addRow(columnNames.map { c -> when (c) { Phone.DISPLAY_NAME -> name; Phone.NUMBER -> number; else -> i + 1L } })
                    }
                }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        // A named pipe is not a regular file, so isFile is false for it and the run keeps going
        // after errors.
        val interactive = !path(script).isFile // a named pipe: steps as they are written, and a failed step does not end the run
        val lines = path(script).bufferedReader()
        try {
            launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, "com.norvezo.wya.main.Splash"), null, false)
            println("> (the launcher opens the app)")
            settle()
            show()
            for (raw in lines.lineSequence()) {
                // A $name with no value in vars stays as written; with vars["code"] = "4821",
                // "type edtOtp $code" becomes "type edtOtp 4821".
                val line = Regex("\\$(\\w+)").replace(raw.trim()) { vars[it.groupValues[1]] ?: it.value }
                if (line.isEmpty() || line.startsWith("#")) continue
                try {
                    println("\n> $line")
                    step(line)
                    settle()
                    show()
                } catch (e: Exception) {
                    // Other exceptions come with their stack trace, because they come from the app
                    // or the tooling and not from a bad step.
                    println("!! $line: " + if (e is IllegalArgumentException) e.message else e.stackTraceToString())
                    runCatching { show() }
                    // From a plain file, the first failed step fails the test.
                    if (!interactive) throw AssertionError("the script stopped at: $line")
                }
            }
        } finally {
            // This runs even when a step fails, so services, sockets and the server never outlive
            // the run.
            services.values.forEach { it.destroy() }
            sockets.values.forEach { it.disconnect() }
            server.stop()
        }
    }

    private fun step(line: String) {
        // w holds the words; steps that take free text read it through rest.
        val w = line.split(Regex("\\s+"))
        // rest(n) is the line after its first n words, inner spaces kept: for "type edtName Ann
        // Lee", rest(2) is "Ann Lee".
        fun rest(n: Int) = line.split(Regex("\\s+"), n + 1).getOrElse(n) { "" }
        when (w[0]) {
            "tap" -> Screen.find(roots(), rest(1))?.let { Screen.target(it) }?.let { v ->
                val list = v.parent as? AdapterView<*>
                // A row of an AdapterView that is not clickable itself reacts to performItemClick
                // at its position, not to performClick; if find sees nothing at all, the elvis on
                // the next line tries a link.
                if (list != null && !v.isClickable) list.getPositionForView(v).let { list.performItemClick(v, it, list.getItemIdAtPosition(it)) }
                else v.performClick()
            } ?: link(rest(1))
            "press" -> touch(view(w[1]), w[2].toDouble())
            "type" -> view(w[1]).let { v ->
                val edit = Screen.all(v).filterIsInstance<EditText>().firstOrNull() ?: throw IllegalArgumentException("no text field in ${w[1]}")
                // Focus comes first so that listeners which act on the focused field see this one.
                edit.requestFocus()
                edit.setText(rest(2))
            }
            "row" -> row(w[1], w[2].toInt(), inside = w.getOrNull(3))
            "hold" -> row(w[1], w[2].toInt(), long = true)
            "back" -> {
                val window: Window.Callback = dialog ?: top
                // Back is given to the showing dialog if there is one, otherwise to the top
                // activity, as a key down then a key up.
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) window.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
            }
            "menu" -> menu(rest(1))
            "wait" -> if (w.size > 1) repeat((w[1].toDouble() * 20).toInt()) { tick() } else waitSettled()
            "grant" -> shadowOf(app).grantPermissions(if ('.' in w[1]) w[1] else "android.permission." + w[1])
            "deny" -> deny(if ('.' in w[1]) w[1] else "android.permission." + w[1])
            "contact" -> Regex("(.+?)\\s+(\\+?[\\d ()-]+)").matchEntire(rest(1))?.let { contacts += it.groupValues[1] to it.groupValues[2] }
                ?: throw IllegalArgumentException("contact <name> <phone>")
            "location" -> location(w[1].toDouble(), w[2].toDouble())
            "picture" -> picture(path(rest(1)))
            "push" -> {
                val extras = Bundle()
                // Values are key=value or key="a quoted value"; the quotes are removed before the
                // value goes into the extras.
                Regex("(\\w+)=(\"[^\"]*\"|\\S*)").findAll(rest(1)).forEach { extras.putString(it.groupValues[1], it.groupValues[2].trim('"')) }
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName("com.norvezo.wya.service.FcmPushListenerService") as Class<Service>
                // Each push gets its own service instance: created, given one start command and
                // destroyed at once.
                Robolectric.buildService(type, Intent().putExtras(extras)).create().startCommand(0, 1).destroy()
            }
            "code" -> {
                val code = server.verificationCode(w[1]) ?: throw IllegalArgumentException("no code for ${w[1]}")
                vars["code"] = code
                // Each character becomes its own variable counted from 1, so a code "4821" gives
                // $code1 = 4 … $code4 = 1.
                code.forEachIndexed { i, c -> vars["code${i + 1}"] = c.toString() }
                println("code for ${w[1]}: $code")
            }
            "as" -> other(w[1], w[2], line)
            "start" -> Intent().setClassName(app, if (w[1].startsWith(".")) app.packageName + w[1] else w[1]).let { intent ->
                Regex("(\\w+)=(\"[^\"]*\"|\\S*)").findAll(rest(2)).forEach { intent.putExtra(it.groupValues[1], it.groupValues[2].trim('"')) }
                // The top activity counts as the caller, but not for a result, as with am start.
                launch(intent, top, false)
            }
            "screenshot" -> screenshot(path(rest(1)))
            else -> throw IllegalArgumentException("unknown step")
        }
    }

    private fun path(p: String) = File(p).let { if (it.isAbsolute) it else File(root, p) }

    /** Shown popup windows, topmost last. */
    private fun popups() = WindowManagerGlobal.getInstance().windowViews.filter { it.javaClass.name.endsWith("\$PopupDecorView") && it.isShown }

    /**
     * Popups come first, topmost first, then the dialog, then the activity; Screen.find keeps this
     * order, so on a tie a view in a popup beats one in the activity.
     */
    private fun roots() = popups().reversed() + listOfNotNull(dialog?.window?.decorView, top.window.decorView)

    private fun view(name: String) = Screen.find(roots(), name) ?: throw IllegalArgumentException("no view $name on the screen")

    private fun row(name: String, n: Int, long: Boolean = false, inside: String? = null) {
        // "-" means the first list that is on screen in any root, in the order of roots().
        val list = if (name == "-") roots().flatMap { Screen.all(it).toList() }.firstOrNull { Screen.isList(it) && Screen.onScreen(it) } else view(name)
        when (list) {
            is RecyclerView -> {
                list.scrollToPosition(n)
                // The tick lets the list lay out after the scroll, so the holder for n can be
                // bound.
                tick()
                val row = list.findViewHolderForAdapterPosition(n) ?: throw IllegalArgumentException("no row $n")
                if (inside != null) touch(within(row.itemView, inside), 0.0)
                else if (long) row.itemView.performLongClick() else row.itemView.performClick()
            }
            is AbsListView -> {
                list.setSelection(n)
                tick()
                // The child index is n minus the first visible position, since an AbsListView
                // holds children only for shown rows.
                list.getChildAt(n - list.firstVisiblePosition).let {
                    if (inside != null) touch(within(it, inside), 0.0)
                    else if (long) it.performLongClick() else list.performItemClick(it, n, list.adapter.getItemId(n))
                }
            }
            else -> throw IllegalArgumentException("no list $name")
        }
    }

    /** The first shown view in a row with this id name or class name. */
    private fun within(row: View, name: String) = Screen.all(row).firstOrNull {
        it.isShown && (Screen.idName(it) == name || it.javaClass.simpleName == name || it.javaClass.name == name)
    } ?: throw IllegalArgumentException("no $name in the row")

    /** A finger on the middle of the view's shown part, lifted after this many seconds of the phone's time. */
    private fun touch(v: View, seconds: Double) {
        val shown = Rect()
        // When the view is clipped, it asks its parents to scroll it fully into view and measures
        // the shown part again.
        if (!v.getGlobalVisibleRect(shown) || shown.width() < v.width || shown.height() < v.height) {
            v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
            tick()
            v.getGlobalVisibleRect(shown)
        }
        // Both events share one down time, which makes them a single gesture.
        val down = SystemClock.uptimeMillis()
        fun event(action: Int) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, shown.exactCenterX(), shown.exactCenterY(), 0)
        v.rootView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN))
        // seconds × 20 ticks, so "press btnRecord 2" holds the finger for 40 ticks before lifting
        // it.
        repeat((seconds * 20).toInt()) { tick() }
        v.rootView.dispatchTouchEvent(event(MotionEvent.ACTION_UP))
    }

    /** Taps a link (a clickable span) with this text inside a shown text. */
    private fun link(name: String) {
        val text = name.trim('"')
        for (v in roots().flatMap { Screen.all(it).toList() }) {
            val s = (v as? TextView)?.takeIf { it.isShown }?.text as? Spanned ?: continue
            s.getSpans(0, s.length, ClickableSpan::class.java).firstOrNull { s.substring(s.getSpanStart(it), s.getSpanEnd(it)).trim().equals(text, true) }
                ?.let { return it.onClick(v) }
        }
        throw IllegalArgumentException("no view $name on the screen")
    }

    /** Refuses the pending request for this permission; asked again after a refusal, the phone lets it be refused for good. */
    private fun deny(permission: String) {
        // Only the newest unanswered request that includes this permission can be refused.
        val request = shadowOf(top).lastRequestedPermission?.takeIf { it !in answered && permission in it.requestedPermissions }
            ?: throw IllegalArgumentException("nothing asks for $permission")
        // denied.add is true only the first time, so the rationale is set after one refusal and
        // cleared after the next, which is how Android marks a permission refused for good.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, denied.add(permission))
        // The other permissions in the same request report what they currently are.
        answer(request, request.requestedPermissions.map { if (it == permission) PackageManager.PERMISSION_DENIED else app.checkSelfPermission(it) }.toIntArray())
    }

    private fun answer(request: ShadowActivity.PermissionsRequest, results: IntArray) {
        answered += request
        // The results go through the activity's permission-result path with the names and results
        // extras, as the system would send them.
        shadowOf(top).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    }

    private fun menu(name: String) {
        if (name == "home" || name == "up") {
            // Home or up is sent as a selection of android.R.id.home, the item a toolbar's up
            // button selects.
            top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(android.R.id.home))
            return
        }
        // Toolbars on any root are searched first, then the activity's options menu.
        val menus = roots().flatMap { Screen.all(it).filterIsInstance<Toolbar>().toList() }.map { it.menu } + listOfNotNull(shadowOf(top).optionsMenu)
        for (menu in menus) for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (Screen.idName(app.resources, item.itemId) == name || item.title?.toString().equals(name, true)) {
                // When the menu does not handle the item itself, the selection goes to the
                // activity as if picked from the options panel.
                if (!menu.performIdentifierAction(item.itemId, 0)) top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
                return
            }
        }
        throw IllegalArgumentException("no menu item $name")
    }

    private fun location(lat: Double, lng: Double) {
        val manager = app.getSystemService(LocationManager::class.java)!!
        // Location and each provider present are switched on first, so the simulated fix is not
        // thrown away.
        if (!manager.isLocationEnabled) shadowOf(manager).setLocationEnabled(true)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)) {
            if (provider !in manager.allProviders) continue
            if (!manager.isProviderEnabled(provider)) shadowOf(manager).setProviderEnabled(provider, true)
            // Every provider present gets the same fix, 5 m accurate and stamped now, whichever
            // one the app listens to.
            shadowOf(manager).simulateLocation(Location(provider).apply {
                latitude = lat
                longitude = lng
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    /** Answers the latest request for a picture (gallery, files or camera) with this file. */
    private fun picture(file: File) {
        val pictures = listOf(Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT, MediaStore.ACTION_IMAGE_CAPTURE)
        // A chooser wraps the real request in EXTRA_INTENT, so the action is read from the inner
        // intent when there is one.
        val ask = asked.lastOrNull { pictures.contains((it.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it.intent).action) }
            ?: throw IllegalArgumentException("nothing asks for a picture")
        asked.remove(ask)
        val request = ask.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: ask.intent
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        // A camera request that names EXTRA_OUTPUT gets the bytes written there and no data in its
        // result; any other request gets the file's Uri as data.
        if (output != null) app.contentResolver.openOutputStream(output)!!.use { it.write(file.readBytes()) }
        shadowOf(ask.caller).receiveResult(ask.intent, Activity.RESULT_OK, if (output != null) null else Intent().setData(Uri.fromFile(file)))
    }

    /** Another person, through the server stand-in (token kept per e-mail) and the QuickBlox stand-in. */
    private fun other(email: String, what: String, line: String) {
        // Everything after "as <email> <what>", with inner spaces kept.
        val args = line.split(Regex("\\s+"), 4).getOrElse(3) { "" }
        when (what) {
            "signup", "login" -> {
                val a = args.split(Regex("\\s+"))
                // Without a name, the part of the e-mail before the @ is used, so "ann@test" signs
                // up as "ann".
                val body = mapOf("email" to email, "password" to a[0], "name" to a.getOrElse(1) { email.substringBefore('@') },
                    "phoneNumber" to a.getOrElse(2) { "" })
                val answer = api(email, "POST", "user/" + if (what == "signup") "signUp" else "login", Gson().toJson(body))
                tokens[email] = answer["token"].asString
                vars["token"] = answer["token"].asString
                // The user id is read from answer.user._id, or from the answer's own _id when it
                // has no user object.
                vars["id"] = (answer["user"]?.asJsonObject ?: answer)["_id"].asString
                if (what == "login") client(email) // their app logs into chat too
            }
            "call" -> {
                // The part after " -> " lists what to keep, for example "-> post=data.0._id" saves
                // the first element's id as $post; numeric keys index arrays and other keys read
                // object fields.
                val (request, keep) = (args.split(" -> ", limit = 2) + "").let { it[0] to it[1] }
                val answer: JsonElement = request.split(Regex("\\s+"), 3).let { api(email, it[0], it[1], it.getOrElse(2) { "" }) }
                Regex("(\\w+)=(\\S+)").findAll(keep).forEach { m ->
                    vars[m.groupValues[1]] = m.groupValues[2].split('.').fold(answer) { e, k -> if (e.isJsonArray) e.asJsonArray[k.toInt()] else e.asJsonObject[k] }.asString
                }
            }
            "chat" -> {
                // (.*) is greedy, so the line splits at the last " to ", and a message may itself
                // contain " to ".
                val m = Regex("(.*) to (\\S+)").matchEntire(args) ?: throw IllegalArgumentException("chat <text> to <who>")
                client(email).sendPrivateMessage(chatId(email, m.groupValues[2]), m.groupValues[1])
            }
            "at" -> args.split(Regex("\\s+")).let { socket(email).emit("saveLocation", JSONObject().put("latitude", it[0].toDouble()).put("longitude", it[1].toDouble())) }
            "videocall" -> calls += client(email).call(chatId(email, args.trim()))
            "hangup" -> client(email).let { c -> // every call of theirs still going, also one that rings nobody
                (c.calls + calls.filter { it.callerID == c.user.id }).filter { it.state != QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED }
                    .ifEmpty { throw IllegalArgumentException("$email has no call") }.forEach { c.hangUp(it) }
            }
            else -> throw IllegalArgumentException("as <email> signup|login|call|chat|at|videocall|hangup ...")
        }
    }

    /** The user's chat on their own phone, logged in on first use. */
    private fun client(email: String) = clients.getOrPut(email) {
        // The QuickBlox login comes from the server's getQuickBloxDetail for this user, with the
        // shared password from qbPassword.
        QBBackend.get().logIn(api(email, "GET", "user/getQuickBloxDetail", "")["qbDetail"].asJsonObject["qbLogin"].asString, qbPassword)
    }

    /** The user's phone on the socket, as its BackgroundLocationService connects. */
    private fun socket(email: String) = sockets.getOrPut(email) {
        // forceNew gives each user their own connection; the token and version go in the query
        // string.
        IO.socket(server.socketUrl(), IO.Options().apply { forceNew = true; query = "x-auth-token=${tokens[email]}&version=v2" }).connect()
    }.also { s -> repeat(200) { if (!s.connected()) tick() } }

    /** The chat id of a user given by chat login or by e-mail (looked up through the server as `email`). */
    private fun chatId(email: String, who: String): Int {
        // A chat login is looked up directly; only an e-mail needs the scan below.
        if ('@' !in who) return QBBackend.get().getUserByLogin(who).id
        var id = 1
        while (true) {
            // Users are read one id at a time from 1 upward; the first id the backend cannot give
            // ends the scan with an error.
            val user = try { QBBackend.get().getUser(id++) } catch (e: Exception) { throw IllegalArgumentException("no chat user $who") }
            // The server profile is fetched with the externalId of the QuickBlox user, using the
            // token of email, and quietly so the scan does not flood the output.
            val profile = user.externalId?.let { api(email, "GET", "user/getProfile?_id=$it", "", quiet = true)["user"]?.asJsonObject }
            if (profile?.get("email")?.asString.equals(who, true)) return user.id
        }
    }

    private fun api(email: String, method: String, path: String, body: String, quiet: Boolean = false): JsonObject {
        val c = URL(server.baseUrl() + path.removePrefix("/")).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        tokens[email]?.let { c.setRequestProperty("x-auth-token", it) }
        if (body.isNotEmpty()) c.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        // For codes of 400 and up the body is in errorStream, so the server's reason can still be
        // printed.
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        if (!quiet) println("as $email: $method $path -> ${c.responseCode} $text")
        // The error is thrown only after the answer is printed, so the script shows what the
        // server said.
        if (c.responseCode >= 400) throw IllegalArgumentException("the server said ${c.responseCode}")
        return JsonParser().parse(text).asJsonObject
    }

    private fun screenshot(file: File) {
        val decor = top.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        dialog?.window?.decorView?.let {
            // The dialog is drawn centred on the screen, not at its real window position.
            canvas.translate((decor.width - it.width) / 2f, (decor.height - it.height) / 2f)
            it.draw(canvas)
        }
        for (popup in popups()) IntArray(2).also { popup.getLocationOnScreen(it) }.let { (x, y) ->
            canvas.setMatrix(null)
            canvas.translate(x.toFloat(), y.toFloat())
            popup.draw(canvas)
        }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${decor.width}x${decor.height}: $file")
    }

    // ---------------------------------------------------------------- the phone's side

    /** Runs what is due on the main thread, then brings up started activities, closes finished ones, answers granted permissions. */
    private fun settle() {
        // Main-thread work due within the next 50 ms of phone time runs before anything is
        // checked.
        looper.idleFor(Duration.ofMillis(50))
        while (true) {
            val intent = shadowOf(app).nextStartedActivity
            val done = stack.lastOrNull { it.activity.isFinishing }
            // A request is answered on its own only when every permission in it is already
            // granted; zeros in the results array all mean granted.
            val request = stack.lastOrNull()?.let { shadowOf(it.activity).lastRequestedPermission }
                ?.takeIf { it !in answered && it.requestedPermissions.all { p -> app.checkSelfPermission(p) == 0 } }
            when {
                intent != null -> {
                    val caller = stack.lastOrNull()?.activity
                    // A start counts as for a result only when the caller's next for-result entry
                    // is the same intent; that entry is then taken off so it cannot match a later
                    // start.
                    val result = caller?.let { shadowOf(it).peekNextStartedActivityForResult() }?.takeIf { it.intent.filterEquals(intent) }
                    if (result != null) shadowOf(caller).nextStartedActivityForResult
                    // Negative request codes count as plain starts.
                    launch(intent, caller, result != null && result.requestCode >= 0)
                }
                done != null -> {
                    // Only when the finished frame was on top does the one below it come back to
                    // the front.
                    val wasTop = done === stack.last()
                    stack.remove(done)
                    done.controller.close()
                    // The caller gets the result only after the finished activity's controller has
                    // closed.
                    if (done.forResult) shadowOf(done.caller).receiveResult(done.intent, shadowOf(done.activity).resultCode, shadowOf(done.activity).resultIntent)
                    if (done.activity is PlaceAutocompleteActivity && shadowOf(done.activity).resultCode == Activity.RESULT_OK) {
                        // Places picked in the search are kept for PhoneGeocoder, so a later
                        // reverse lookup finds them.
                        PhoneGeocoder.places += PlaceAutocomplete.getPlace(app, shadowOf(done.activity).resultIntent)
                    }
                    if (wasTop) stack.lastOrNull()?.controller?.restart()?.resume()?.topActivityResumed(true)
                }
                // One thing is handled per pass, in the order of this when, and the looper runs
                // after each, since any step may start or finish more.
                request != null -> answer(request, IntArray(request.requestedPermissions.size))
                serve() -> {}
                else -> break
            }
            looper.idle()
        }
        // ActivityManager's task list is made to match this stack, so the app sees its own base
        // and top activities and their count.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(if (stack.isEmpty()) emptyList() else listOf(RunningTaskInfo().apply {
            baseActivity = stack.first().activity.componentName
            topActivity = top.componentName
            numActivities = stack.size
        }))
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(services.keys.map { RunningServiceInfo().apply { service = ComponentName(app, it) } })
        note()
    }

    /** Starts or stops one of the app's services as Android would; false when none is due. */
    private fun serve(): Boolean {
        val start = shadowOf(app).nextStartedService
        // Only services from the app's own package are built and run.
        val name = start?.component?.takeIf { it.packageName == app.packageName }?.className
        if (name != null) {
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, start).create() }.withIntent(start).startCommand(0, ++serviceStarts)
            return true
        }
        // A service stops when it is stopped from outside or when it stops itself.
        val stop = shadowOf(app).nextStoppedService?.component?.className ?: services.keys.firstOrNull { shadowOf(services[it]!!.get()).isStoppedBySelf }
            ?: return start != null // a start of another app's service was taken too
        services.remove(stop)?.destroy()
        return true
    }

    private fun launch(intent: Intent, caller: Activity?, forResult: Boolean) {
        // An explicit component in this package is used as is; otherwise the intent is resolved,
        // and only a match inside the package counts.
        val name = intent.component?.takeIf { it.packageName == app.packageName }?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }?.name
        // Permission dialogs are not activities here; the grant and deny steps answer them.
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return // the grant step answers it
        if (name == null) {
            asked += Asked(intent, caller)
            println("asks another app: " + listOfNotNull(intent.action, intent.dataString).joinToString(" ") + " (the picture step answers pictures)")
            return
        }
        // The cleared frames are only finished here; settle takes them off the stack later.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.forEach { it.activity.finish() }
        val below = stack.lastOrNull { !it.activity.isFinishing }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<Activity>
        // Any launch mode other than standard (0) is treated like the single-top flag.
        val singleTop = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 ||
            runCatching { app.packageManager.getActivityInfo(ComponentName(app, name), 0).launchMode != 0 }.getOrDefault(false)
        // When the activity below is already of this class, it gets the intent through newIntent
        // and no new instance is made.
        if (below != null && below.activity.javaClass == type && singleTop) {
            below.controller.newIntent(intent)
            return
        }
        // The order follows Android: the old top pauses, the new activity is created and resumed,
        // then the old one stops.
        stack.lastOrNull()?.controller?.pause()
        val controller = Robolectric.buildActivity(type, intent).setup()
        stack.lastOrNull()?.controller?.stop()
        stack += Frame(controller, intent, caller, forResult)
    }

    /** 50 ms of the phone's time in 10 ms of real time (its network and threads run in real time), and a frame drawn. */
    private fun tick() {
        // The 10 ms of real time lets the app's network and threads, which run in real time, make
        // progress between phone steps.
        Thread.sleep(10)
        settle()
        // A frame is drawn so that code tied to layout and drawing runs as on a real screen.
        if (stack.isNotEmpty()) top.window.decorView.let { if (it.width > 0 && it.height > 0) it.draw(Canvas(frame(it.width, it.height))) }
    }

    private var frame: Bitmap? = null

    /**
     * The bitmap is reused until the window's size changes.
     */
    private fun frame(width: Int, height: Int) = frame?.takeIf { it.width == width && it.height == height }
        ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { frame = it }

    /** Lets the phone run until its screen stays the same for 3 s of its time and 0.5 s of real time (at most 10 s). */
    private fun waitSettled() {
        val end = System.currentTimeMillis() + 10_000
        var last = ""
        var since = System.currentTimeMillis()
        var ticks = 0
        while (System.currentTimeMillis() < end) {
            tick()
            val now = Screen.describe(top, dialog, popups())
            if (now != last) {
                last = now
                since = System.currentTimeMillis()
                ticks = 0
            } else if (++ticks >= 60 && System.currentTimeMillis() - since > 500) return
        }
        println("(still changing after 10 s)")
    }

    /** Remembers snackbars, toasts and notifications, which may be gone by the time the screen is printed. */
    private fun note() {
        // notified keeps a notification from being reported again while it stays posted.
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { notified.add(it) }.forEach {
            seen += "notification: " + it.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + it.extras.getCharSequence(Notification.EXTRA_TEXT)
        }
        // Snackbars are looked for only while an activity is open, because roots() needs the top
        // one.
        if (stack.isNotEmpty()) roots().flatMap { Screen.all(it).toList() }.filter { it.javaClass.name.endsWith("\$SnackbarLayout") && it.isShown }
            .forEach { seen += "snackbar: " + Screen.texts(it) }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            seen += "toast: " + ShadowToast.getTextOfLatestToast()
        }
    }

    private fun show() {
        if (stack.isEmpty()) return println("(the app is closed)")
        val screen = Screen.describe(top, dialog, popups())
        // Anything already in the screen text is left out; a snackbar missing from it is marked as
        // gone, and a permission still waiting for an answer is listed.
        val more = seen.filter { it !in screen }.map { if (it.startsWith("snackbar")) "  (gone) $it" else "  $it" } +
            listOfNotNull(shadowOf(top).lastRequestedPermission?.takeIf { it !in answered }?.let { "  asks permission: " + it.requestedPermissions.joinToString() })
        println((screen + more.joinToString("\n")).trimEnd())
        seen.clear()
    }

    /** The phone's geocoder: at given coordinates, the nearest place (within 100 m) that the place search has given. */
    @Implements(Geocoder::class)
    class PhoneGeocoder {
        companion object {
            /**
             * Shared by every geocoder instance and filled by settle from each successful place
             * pick.
             */
            val places = ArrayList<Place>()
        }

        @Implementation
        protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
            // Distance in metres from the asked point to a place.
            val distance = { p: Place -> FloatArray(1).also { Location.distanceBetween(latitude, longitude, p.latLng.latitude, p.latLng.longitude, it) }[0] }
            // Newer places come first, and sortedBy keeps that order for equal distances; only
            // places closer than 100 m count, and each Address carries only the place's name.
            return places.reversed().filter { distance(it) < 100 }.sortedBy(distance).take(maxResults).map { p ->
                Address(java.util.Locale.getDefault()).apply { featureName = p.name.toString() }
            }
        }
    }
}
