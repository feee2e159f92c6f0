package com.norvezo.wya

import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.norvezo.wya.utils.Constant
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.chat.ChatHelper
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.model.QBUser
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicLong

/**
 * Signed-up, verified users on the server stand-in, for tests: they act over HTTP with their token, and
 * [logIn] stores in the app what LoginFragment stores after a login.
 */
object Users {
    class User(val id: String, val token: String, val name: String, val email: String, val phone: String,
               val qbId: String, val qbLogin: String)

    private val http = OkHttpClient()
    private val next = AtomicLong(System.currentTimeMillis() % 1_000_000 * 100)

    /** Calls the server as the user with this token (null: no token); returns the JSON body, throws on an error status. */
    fun call(token: String?, method: String, path: String, body: Any? = null): JsonObject {
        val request = Request.Builder().url(Stands.server.baseUrl() + path)
        if (token != null) request.header("x-auth-token", token)
        val payload = if (body == null && method == "GET") null
        else RequestBody.create(MediaType.parse("application/json"), Gson().toJson(body ?: emptyMap<String, Any>()))
        http.newCall(request.method(method, payload).build()).execute().use { response ->
            val json = JsonParser().parse(response.body()!!.string()).asJsonObject
            if (!response.isSuccessful) throw IllegalStateException("$path: ${response.code()} $json")
            return json
        }
    }

    /** A new user with a unique e-mail and phone, signed up, phone verified and logged in on the server. */
    fun signUp(name: String): User {
        val n = next.incrementAndGet()
        val email = "u$n@example.com"
        val phone = "+1555" + (n % 10_000_000).toString().padStart(7, '0')
        val token = call(null, "POST", "user/signUp", mapOf("name" to name, "email" to email, "password" to "secret1",
                "phoneNumber" to phone, "userImage" to "", "deviceType" to "android"))["token"].asString
        call(token, "POST", "user/verifyPhoneNumber", mapOf("otp" to Stands.server.verificationCode(email)))
        val login = call(null, "POST", "user/login", mapOf("email" to email, "password" to "secret1", "deviceType" to "android"))
        val user = login["user"].asJsonObject
        return User(user["_id"].asString, login["token"].asString, name, email, phone, user["qbId"].asString, user["qbLogin"].asString)
    }

    /** Stores the user in the app's preferences as LoginFragment does after a login. */
    fun logIn(user: User) {
        val prefs = PrefrenceHelper(RuntimeEnvironment.application)
        prefs.setSecretToken(user.token)
        prefs.setValueString("email", user.email)
        prefs.setValueString("phone", user.phone)
        prefs.setUserName(user.name)
        prefs.setValueString("user_id", user.id)
        prefs.setValueString("qbId", user.qbId)
        prefs.setValueString("qbLogin", user.qbLogin)
        SharedPreferenceUtil.init(RuntimeEnvironment.application)
        SharedPreferenceUtil.putValue("is_phone_verified", true)
        com.norvezo.wya.utils.PrefKeys.TOKEN = user.token // as MainActivity does on start
    }

    /** Logs the user into chat as the app's login does (ChatHelper.login, which also makes the REST session theirs). */
    fun chatLogIn(user: User) {
        val qbUser = QBUser(user.qbLogin, Constant.userPassword)
        qbUser.id = user.qbId.toInt()
        ChatHelper.login(qbUser, object : QBEntityCallback<Void> {
            override fun onSuccess(result: Void?, bundle: Bundle?) {}
            override fun onError(e: QBResponseException?) { throw AssertionError(e) }
        })
        until(what = "chat login") { ChatHelper.currentUser?.id == qbUser.id }
    }

    /** Runs the main looper and lets background threads work until [done] holds; fails after [seconds]. */
    fun until(seconds: Int = 30, what: String = "the expected state", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /** a asks b to be friends and b accepts. */
    fun befriend(a: User, b: User) {
        call(a.token, "POST", "friend/addFriend", mapOf("userId" to a.token, "friends" to listOf(b.id)))
        val requests = call(b.token, "GET", "friend/getFriendRequests?page=1")["friendRequests"].asJsonArray
        val request = requests.map { it.asJsonObject }.last { it["name"].asString == a.name }
        call(b.token, "POST", "friend/respondFriendRequest", mapOf("requestId" to request["_id"].asString, "status" to "1"))
    }
}
