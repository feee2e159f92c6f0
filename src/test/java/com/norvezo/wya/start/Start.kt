package com.norvezo.wya.start

import android.app.Activity
import android.app.ActivityManager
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
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import com.google.gson.Gson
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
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
 * system property `script` (a file, or `-` for standard input); without it this test does nothing.
 * Steps, one a line (`#` starts a comment; `$code`, `$code1`... stand for the last `code` and its digits,
 * `$token` and `$id` for the token and user id of the last `as` signup or login):
 *   tap <id|"text">   type <id> <text>   row <list id|-> <n>   hold <list id|-> <n> (a long press)   back   menu <id|title|home>   wait [seconds]
 *   grant <permission>   location <lat> <lng>   picture <file>   push key=value ...   code <email|phone>
 *   as <email> signup <password> [name] [phone] | login <password> | call <METHOD> <path> [json] | chat <text> to <email|qb login>
 *   screenshot <file.png>   start <.activity class> [key=value ...] (as `am start` does)
 * Relative paths are from the project's root. After each step it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    private class Frame(val controller: ActivityController<out Activity>, val intent: Intent, val caller: Activity?, val forResult: Boolean) {
        val activity: Activity get() = controller.get()
    }

    private class Asked(val intent: Intent, val caller: Activity?)

    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
    private val root = File(System.getProperty("user.dir")).absoluteFile.parentFile
    private val stack = ArrayList<Frame>()
    private val asked = ArrayList<Asked>()
    private val vars = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val clients = HashMap<String, Client>()
    private val seen = LinkedHashSet<String>()
    private val answered = HashSet<ShadowActivity.PermissionsRequest>()
    private var toasts = 0
    private val notified = HashSet<Notification>()
    private lateinit var server: Server
    private val okhttpLog = Logger.getLogger("okhttp3").apply { level = Level.WARNING } // logcat, not the screen

    private val top get() = stack.lastOrNull()?.activity ?: throw IllegalArgumentException("the app is closed")
    private val dialog: Dialog? get() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
    private val qbPassword by lazy {
        Class.forName("com.norvezo.wya.utils.Constant").let { it.getMethod("getUserPassword").invoke(it.getField("INSTANCE").get(null)) as String }
    }

    @Test
    fun start() {
        val script = System.getProperty("script") ?: return
        server = Server.start(0)
        server.chat = object : ChatService {
            override fun signUp(login: String, fullName: String, externalId: String) =
                QBBackend.get().signUp(login, qbPassword, fullName, externalId, null).id

            override fun createGroupDialog(name: String, occupants: List<Int>): String =
                QBBackend.get().createDialog(occupants[0], DialogUtils.buildDialog(name, QBDialogType.GROUP, occupants)).dialogId

            override fun push(chatId: Int, data: Map<String, String>) {
                QBBackend.get().createEvent(chatId, QBEvent().apply { userIds = StringifyArrayList(listOf(chatId)); message = Gson().toJson(data) })
            }
        }
        System.setProperty("api.baseurl", server.baseUrl())
        System.setProperty("api.socketurl", server.socketUrl())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a3c9e1f2b7d4c60")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() { // an empty address book
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                MatrixCursor(projection ?: arrayOf(Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER))
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        val interactive = script == "-"
        val lines = if (interactive) System.`in`.bufferedReader() else path(script).bufferedReader()
        try {
            launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, "com.norvezo.wya.main.Splash"), null, false)
            println("> (the launcher opens the app)")
            settle()
            show()
            for (raw in lines.lineSequence()) {
                val line = Regex("\\$(\\w+)").replace(raw.trim()) { vars[it.groupValues[1]] ?: it.value }
                if (line.isEmpty() || line.startsWith("#")) continue
                try {
                    println("\n> $line")
                    step(line)
                    settle()
                    show()
                } catch (e: Exception) {
                    println("!! $line: " + if (e is IllegalArgumentException) e.message else e.stackTraceToString())
                    runCatching { show() }
                    if (!interactive) throw AssertionError("the script stopped at: $line")
                }
            }
        } finally {
            server.stop()
        }
    }

    private fun step(line: String) {
        val w = line.split(Regex("\\s+"))
        fun rest(n: Int) = line.split(Regex("\\s+"), n + 1).getOrElse(n) { "" }
        when (w[0]) {
            "tap" -> Screen.target(view(rest(1))).let { v ->
                val list = v.parent as? AdapterView<*>
                if (list != null && !v.isClickable) list.getPositionForView(v).let { list.performItemClick(v, it, list.getItemIdAtPosition(it)) }
                else v.performClick()
            }
            "type" -> view(w[1]).let { v ->
                val edit = Screen.all(v).filterIsInstance<EditText>().firstOrNull() ?: throw IllegalArgumentException("no text field in ${w[1]}")
                edit.requestFocus()
                edit.setText(rest(2))
            }
            "row" -> row(w[1], w[2].toInt())
            "hold" -> row(w[1], w[2].toInt(), long = true)
            "back" -> {
                val window: Window.Callback = dialog ?: top
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) window.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
            }
            "menu" -> menu(rest(1))
            "wait" -> if (w.size > 1) repeat((w[1].toDouble() * 20).toInt()) { tick() } else waitSettled()
            "grant" -> shadowOf(app).grantPermissions(if ('.' in w[1]) w[1] else "android.permission." + w[1])
            "location" -> location(w[1].toDouble(), w[2].toDouble())
            "picture" -> picture(path(rest(1)))
            "push" -> {
                val extras = Bundle()
                Regex("(\\w+)=(\"[^\"]*\"|\\S*)").findAll(rest(1)).forEach { extras.putString(it.groupValues[1], it.groupValues[2].trim('"')) }
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName("com.norvezo.wya.service.FcmPushListenerService") as Class<Service>
                Robolectric.buildService(type, Intent().putExtras(extras)).create().startCommand(0, 1).destroy()
            }
            "code" -> {
                val code = server.verificationCode(w[1]) ?: throw IllegalArgumentException("no code for ${w[1]}")
                vars["code"] = code
                code.forEachIndexed { i, c -> vars["code${i + 1}"] = c.toString() }
                println("code for ${w[1]}: $code")
            }
            "as" -> other(w[1], w[2], line)
            "start" -> Intent().setClassName(app, if (w[1].startsWith(".")) app.packageName + w[1] else w[1]).let { intent ->
                Regex("(\\w+)=(\"[^\"]*\"|\\S*)").findAll(rest(2)).forEach { intent.putExtra(it.groupValues[1], it.groupValues[2].trim('"')) }
                launch(intent, top, false)
            }
            "screenshot" -> screenshot(path(rest(1)))
            else -> throw IllegalArgumentException("unknown step")
        }
    }

    private fun path(p: String) = File(p).let { if (it.isAbsolute) it else File(root, p) }

    private fun roots() = listOfNotNull(dialog?.window?.decorView, top.window.decorView)

    private fun view(name: String) = Screen.find(roots(), name) ?: throw IllegalArgumentException("no view $name on the screen")

    private fun row(name: String, n: Int, long: Boolean = false) {
        val list = if (name == "-") roots().flatMap { Screen.all(it).toList() }.firstOrNull { Screen.isList(it) && it.isShown } else view(name)
        when (list) {
            is RecyclerView -> {
                list.scrollToPosition(n)
                tick()
                val row = list.findViewHolderForAdapterPosition(n) ?: throw IllegalArgumentException("no row $n")
                if (long) row.itemView.performLongClick() else row.itemView.performClick()
            }
            is AbsListView -> {
                list.setSelection(n)
                tick()
                list.getChildAt(n - list.firstVisiblePosition).let { if (long) it.performLongClick() else list.performItemClick(it, n, list.adapter.getItemId(n)) }
            }
            else -> throw IllegalArgumentException("no list $name")
        }
    }

    private fun menu(name: String) {
        if (name == "home" || name == "up") {
            top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(android.R.id.home))
            return
        }
        val menus = roots().flatMap { Screen.all(it).filterIsInstance<Toolbar>().toList() }.map { it.menu } + listOfNotNull(shadowOf(top).optionsMenu)
        for (menu in menus) for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (Screen.idName(app.resources, item.itemId) == name || item.title?.toString().equals(name, true)) {
                if (!menu.performIdentifierAction(item.itemId, 0)) top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
                return
            }
        }
        throw IllegalArgumentException("no menu item $name")
    }

    private fun location(lat: Double, lng: Double) {
        val manager = app.getSystemService(LocationManager::class.java)!!
        if (!manager.isLocationEnabled) shadowOf(manager).setLocationEnabled(true)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)) {
            if (provider !in manager.allProviders) continue
            if (!manager.isProviderEnabled(provider)) shadowOf(manager).setProviderEnabled(provider, true)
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
        val ask = asked.lastOrNull { pictures.contains((it.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it.intent).action) }
            ?: throw IllegalArgumentException("nothing asks for a picture")
        asked.remove(ask)
        val request = ask.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: ask.intent
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        if (output != null) app.contentResolver.openOutputStream(output)!!.use { it.write(file.readBytes()) }
        shadowOf(ask.caller).receiveResult(ask.intent, Activity.RESULT_OK, if (output != null) null else Intent().setData(Uri.fromFile(file)))
    }

    /** Another person, through the server stand-in (token kept per e-mail) and the QuickBlox stand-in. */
    private fun other(email: String, what: String, line: String) {
        val args = line.split(Regex("\\s+"), 4).getOrElse(3) { "" }
        when (what) {
            "signup", "login" -> {
                val a = args.split(Regex("\\s+"))
                val body = mapOf("email" to email, "password" to a[0], "name" to a.getOrElse(1) { email.substringBefore('@') },
                    "phoneNumber" to a.getOrElse(2) { "" })
                val answer = api(email, "POST", "user/" + if (what == "signup") "signUp" else "login", Gson().toJson(body))
                tokens[email] = answer["token"].asString
                vars["token"] = answer["token"].asString
                vars["id"] = (answer["user"]?.asJsonObject ?: answer)["_id"].asString
            }
            "call" -> args.split(Regex("\\s+"), 3).let { api(email, it[0], it[1], it.getOrElse(2) { "" }) }
            "chat" -> {
                val m = Regex("(.*) to (\\S+)").matchEntire(args) ?: throw IllegalArgumentException("chat <text> to <who>")
                val client = clients.getOrPut(email) {
                    QBBackend.get().logIn(api(email, "GET", "user/getQuickBloxDetail", "")["qbDetail"].asJsonObject["qbLogin"].asString, qbPassword)
                }
                client.sendPrivateMessage(chatId(email, m.groupValues[2]), m.groupValues[1])
            }
            else -> throw IllegalArgumentException("as <email> signup|login|call|chat ...")
        }
    }

    /** The chat id of a user given by chat login or by e-mail (looked up through the server as `email`). */
    private fun chatId(email: String, who: String): Int {
        if ('@' !in who) return QBBackend.get().getUserByLogin(who).id
        var id = 1
        while (true) {
            val user = try { QBBackend.get().getUser(id++) } catch (e: Exception) { throw IllegalArgumentException("no chat user $who") }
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
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        if (!quiet) println("as $email: $method $path -> ${c.responseCode} $text")
        if (c.responseCode >= 400) throw IllegalArgumentException("the server said ${c.responseCode}")
        return JsonParser().parse(text).asJsonObject
    }

    private fun screenshot(file: File) {
        val decor = top.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        dialog?.window?.decorView?.let {
            canvas.translate((decor.width - it.width) / 2f, (decor.height - it.height) / 2f)
            it.draw(canvas)
        }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${decor.width}x${decor.height}: $file")
    }

    // ---------------------------------------------------------------- the phone's side

    /** Runs what is due on the main thread, then brings up started activities, closes finished ones, answers granted permissions. */
    private fun settle() {
        looper.idleFor(Duration.ofMillis(50))
        while (true) {
            val intent = shadowOf(app).nextStartedActivity
            val done = stack.lastOrNull { it.activity.isFinishing }
            val request = stack.lastOrNull()?.let { shadowOf(it.activity).lastRequestedPermission }
                ?.takeIf { it !in answered && it.requestedPermissions.all { p -> app.checkSelfPermission(p) == 0 } }
            when {
                intent != null -> {
                    val caller = stack.lastOrNull()?.activity
                    val result = caller?.let { shadowOf(it).peekNextStartedActivityForResult() }?.takeIf { it.intent.filterEquals(intent) }
                    if (result != null) shadowOf(caller).nextStartedActivityForResult
                    launch(intent, caller, result != null && result.requestCode >= 0)
                }
                done != null -> {
                    val wasTop = done === stack.last()
                    stack.remove(done)
                    done.controller.close()
                    if (done.forResult) shadowOf(done.caller).receiveResult(done.intent, shadowOf(done.activity).resultCode, shadowOf(done.activity).resultIntent)
                    if (wasTop) stack.lastOrNull()?.controller?.restart()?.resume()?.topActivityResumed(true)
                }
                request != null -> {
                    answered += request
                    shadowOf(top).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size)))
                }
                else -> break
            }
            looper.idle()
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(if (stack.isEmpty()) emptyList() else listOf(RunningTaskInfo().apply {
            baseActivity = stack.first().activity.componentName
            topActivity = top.componentName
            numActivities = stack.size
        }))
        note()
    }

    private fun launch(intent: Intent, caller: Activity?, forResult: Boolean) {
        val name = intent.component?.takeIf { it.packageName == app.packageName }?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }?.name
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return // the grant step answers it
        if (name == null) {
            asked += Asked(intent, caller)
            println("asks another app: ${intent.action} (the picture step answers pictures)")
            return
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.forEach { it.activity.finish() }
        val below = stack.lastOrNull { !it.activity.isFinishing }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<Activity>
        val singleTop = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 ||
            runCatching { app.packageManager.getActivityInfo(ComponentName(app, name), 0).launchMode != 0 }.getOrDefault(false)
        if (below != null && below.activity.javaClass == type && singleTop) {
            below.controller.newIntent(intent)
            return
        }
        stack.lastOrNull()?.controller?.pause()
        val controller = Robolectric.buildActivity(type, intent).setup()
        stack.lastOrNull()?.controller?.stop()
        stack += Frame(controller, intent, caller, forResult)
    }

    /** 50 ms of the phone's time in 10 ms of real time (its network and threads run in real time), and a frame drawn. */
    private fun tick() {
        Thread.sleep(10)
        settle()
        if (stack.isNotEmpty()) top.window.decorView.let { if (it.width > 0 && it.height > 0) it.draw(Canvas(frame(it.width, it.height))) }
    }

    private var frame: Bitmap? = null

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
            val now = Screen.describe(top, dialog)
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
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { notified.add(it) }.forEach {
            seen += "notification: " + it.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + it.extras.getCharSequence(Notification.EXTRA_TEXT)
        }
        if (stack.isNotEmpty()) roots().flatMap { Screen.all(it).toList() }.filter { it.javaClass.name.endsWith("\$SnackbarLayout") && it.isShown }
            .forEach { seen += "snackbar: " + Screen.texts(it) }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            seen += "toast: " + ShadowToast.getTextOfLatestToast()
        }
    }

    private fun show() {
        if (stack.isEmpty()) return println("(the app is closed)")
        val screen = Screen.describe(top, dialog)
        val more = seen.filter { it !in screen }.map { if (it.startsWith("snackbar")) "  (gone) $it" else "  $it" } +
            listOfNotNull(shadowOf(top).lastRequestedPermission?.takeIf { it !in answered }?.let { "  asks permission: " + it.requestedPermissions.joinToString() })
        println((screen + more.joinToString("\n")).trimEnd())
        seen.clear()
    }
}
