/*
 * Handles incoming FCM pushes, but only when an access token is stored. It first passes each
 * message to the QuickBlox base class, then flattens it into a Bundle and branches on its
 * "notificationType" value. Most types raise a system notification whose launch activity depends
 * on login and phone-verification state. "video" stores the caller name and starts CallService
 * with a QuickBlox user, while invite-style types are posted to the default EventBus and may also
 * notify when the app is not in the foreground. onMessageReceived assigns the eventBus field
 * before calling showInviteNotificationDialog, which dereferences it with !!, so that order must
 * be kept.
 */
package com.norvezo.wya.service

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.firebase.messaging.RemoteMessage
import com.quickblox.messages.services.fcm.QBFcmPushListenerService
import com.quickblox.users.model.QBUser
import com.norvezo.wya.R
import com.norvezo.wya.main.chat.ChatDetailActivity
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.event_bus.AcceptInviteNotification
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.event_bus.UnFriendNotification
import com.norvezo.wya.main.home.HomeActivity
import com.norvezo.wya.main.home.HomeFragment
import com.norvezo.wya.main.invite.InviteActivity
import com.norvezo.wya.utils.Constant
import com.norvezo.wya.utils.NotificationUtils
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.chat.ChatHelper

import org.greenrobot.eventbus.EventBus

class FcmPushListenerService :  QBFcmPushListenerService(){
    companion object {
        /**
         * Passed as the ID to every NotificationUtils.showNotification call in this class.
         */
        private const val NOTIFICATION_ID = 1
    }


    /**
     * Stays null until a message arrives while a token is stored; showInviteNotificationDialog
     * relies on it having been set by onMessageReceived.
     */
    private var eventBus : EventBus? = null


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // An empty stored token makes the whole message, including the base class handling, be
        // ignored.
        val token = PrefrenceHelper(applicationContext).getValueString("access_token")
        if(token.isNotEmpty()) {
            super.onMessageReceived(remoteMessage)
            eventBus = EventBus.getDefault()
            var pushData : Bundle
            // Messages with a notification payload keep only selected data keys, while data-only
            // messages keep every key.
            if(remoteMessage.notification!=null){
              pushData = getValueFromNotification(remoteMessage)
            }
            else{
                pushData = getValueFromData(remoteMessage.data)
            }
            val foregroundActivity = getForegroundActivity(applicationContext)
            val notificationType = pushData.getString("notificationType")
            Log.i("FcmPushListenerService", "notificationType:" + notificationType)
            // These four types notify here and then fall into the final else of
            // showInviteNotificationDialog, which returns, so each yields one notification.
            if(notificationType==("addFriend") || notificationType==("acceptFriend") || notificationType ==("event") || notificationType ==("group") ){
                NotificationUtils.showNotification(this, getActivityClass(pushData), pushData,
                        R.drawable.ic_notification_icon, NOTIFICATION_ID)
            } else if(notificationType==("chat")){
                    // Skip the notification only while already chatting with the sender
                    if(foregroundActivity== ChatDetailActivity::class.java.name){
                        // The stored key is compared with the push's "name". Example: stored "abc"
                        // and name "abc" skips the notification, while name "xyz" shows it.
                        val currentUserDialogId =  SharedPreferenceUtil.getString("currently_user_chat_with", "")
                        if(currentUserDialogId!=pushData.getString("name")){
                            NotificationUtils.showNotification(this, getActivityClass(pushData), pushData,
                                    R.drawable.ic_notification_icon, NOTIFICATION_ID)
                        }
                    }else{
                        NotificationUtils.showNotification(this, getActivityClass(pushData), pushData,
                                R.drawable.ic_notification_icon, NOTIFICATION_ID)
                    }
            }
            else if(notificationType == ("video")){
                // Video pushes raise no notification; the caller name is kept in preferences for
                // later reads.
                SharedPreferenceUtil.putValue("incomingVideoCaller", pushData.getString("name"))
                prepareVideoCall()

            }
            else if (notificationType ==("addFamily")){
                // addFamily only logs here; its event post and any notification happen in
                // showInviteNotificationDialog.
                Log.e("notificationType", "is $notificationType")

            }else
                if (notificationType == ("acceptInvite") || notificationType == ("sendInvite") || notificationType == ("unfriend")){
                // These three types are likewise handled only in showInviteNotificationDialog.
                Log.e("notificationType", "is $notificationType")
            }
            else {
                // Every other type, including a missing one, shows a notification here.
                NotificationUtils.showNotification(this, getActivityClass(pushData), pushData,
                        R.drawable.ic_notification_icon, NOTIFICATION_ID)
            }
            // Runs for every type, but acts only on sendInvite, acceptInvite, unfriend and
            // addFamily, so the other types are not notified twice.
            showInviteNotificationDialog(notificationType, pushData)
        }
    }

    /**
     * Chooses the QuickBlox user to log in with. When ChatHelper reports a logged-in session it
     * uses the session user; otherwise it rebuilds one from the stored "qbId" and "qbLogin" plus
     * the constant password.
     */
    private fun prepareVideoCall() {
        var currentUser: QBUser?
        if(ChatHelper.getInstance()!!.isLogged) {
            Log.e(FcmPushListenerService::class.java.simpleName, "App have logined user")
            currentUser = ChatHelper.getCurrentUser()
        } else{
                currentUser = QBUser()
                val preferenceHelper = PrefrenceHelper(applicationContext)
                currentUser.id = preferenceHelper.getValueString("qbId").toInt()
                currentUser.login = preferenceHelper.getValueString("qbLogin")
                currentUser.password = Constant.userPassword
            }

        startLoginService(currentUser)
    }

    private fun startLoginService(qbUser: QBUser) {
        CallService.start(this, qbUser)
    }


    /**
     * Posts the matching EventBus event for the four invite-style types and then decides whether
     * to also raise a system notification; any other type returns at once.
     */
    private fun showInviteNotificationDialog(notificationType: String?, pushData: Bundle) {
        val foregroundActivity = getForegroundActivity(applicationContext)

        // For sendInvite the event is always posted, and the notification below is reached only
        // when the app is not in the foreground.
        if(notificationType == ("sendInvite")){
            val sendInviteNotification = SendInviteNotification()
            sendInviteNotification.bundle = pushData
            eventBus!!.post(sendInviteNotification)
                if(!isAppOnBackground(applicationContext)){
                    return
                }
        }else if(notificationType == ("acceptInvite")){
            val allConnectionsNotification = AcceptInviteNotification()
            allConnectionsNotification.bundle = pushData
            eventBus!!.post(allConnectionsNotification)

                // The notification is suppressed only when the app is in the foreground and either
                // the invite screen or the home fragment is current. Example: foreground on
                // another screen still notifies.
                if(foregroundActivity==InviteActivity::class.java.name || SharedPreferenceUtil.getString("current_fragment", "")==(HomeFragment::class.java.simpleName)){
                    if(!isAppOnBackground(applicationContext)){
                        return
                    }
                }
        }else if((notificationType ==("unfriend"))){
            // For unfriend, returning right after the post means no notification is ever produced.
            val response = UnFriendNotification()
            response.bundle = pushData
            eventBus!!.post(response)
            return
        }else if((notificationType ==("addFamily"))){
            // For addFamily the event is always posted, and the notification follows only when the
            // app is in the background.
            val response = FamilyRespondNotification()
            response.bundle = pushData
            eventBus!!.post(response)
            if(!isAppOnBackground(applicationContext)){
                return
            }
        }else{
            return
        }
        NotificationUtils.showNotification(this, getActivityClass(pushData), pushData,
                R.drawable.ic_notification_icon, NOTIFICATION_ID)
    }

    /**
     * Returns false only if a process named after this app's package is at foreground importance.
     * A null process list, or no such process, counts as background.
     */
    private fun isAppOnBackground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = am.runningAppProcesses
        if (runningProcesses != null) {
            val packageName = context.packageName
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName == packageName) {
                    return false
                }
            }
        }

        return true
    }

    /**
     * Copies every data entry as a string, so notificationType and any extra keys pass through
     * unchanged.
     */
    private fun getValueFromData(data: Map<String, String>): Bundle {
        val bundle = Bundle()
        for (key in data.keys) {
            bundle.putString(key, data[key])
            Log.i("FcmPushListenerService ", "remoteMessage.data key: "+key+" value:"+data[key])
        }

        return bundle
    }

    private fun getValueFromNotification(remoteMessage: RemoteMessage): Bundle {
        val notification = remoteMessage.notification!!
        val bundle = Bundle()
        Log.i("FcmPushListenerService ", "notification.body"+notification.body)
        Log.i("FcmPushListenerService", "notification.title"+notification.title)
        Log.i("FcmPushListenerService", "notification.data"+remoteMessage.data)
        Log.i("FcmPushListenerService", "notification"+notification.toString())
        // The body is stored under "message" in every case, even when it is null.
        bundle.putString("message", notification.body)
        // The keys are copied one by one, so only these fields reach the bundle. The title is used
        // as "name" only when the data map is empty.
        if(remoteMessage.data.isNotEmpty()){
            bundle.putString("postId", remoteMessage.data["postId"])
            bundle.putString("name", remoteMessage.data["name"])
            bundle.putString("userImage", remoteMessage.data["userImage"])
            bundle.putString("_id", remoteMessage.data["_id"])
            bundle.putString("userId", remoteMessage.data["userId"])
            bundle.putString("notificationType", remoteMessage.data["notificationType"])

        }else{
            bundle.putString("name", notification.title)
        }

        return bundle
    }

    /**
     * pushData is not read, so the choice depends only on stored state. Example: a token present
     * and is_phone_verified true gives MainActivity, while an empty token or a false or missing
     * flag gives HomeActivity.
     */
    private fun getActivityClass(pushData: Bundle): Class<out Activity> {
        var activityClass: Class<out Activity>

    val token = PrefrenceHelper(applicationContext).getValueString("access_token")
        activityClass = if (token.isEmpty() || !SharedPreferenceUtil.getBoolean("is_phone_verified", false)){
            HomeActivity::class.java
        }else{
            MainActivity::class.java
        }
        return activityClass

    }

    /**
     * Returns the fully qualified class name of the foreground task's top activity, which callers
     * compare with ChatDetailActivity and InviteActivity names; an empty string means no task was
     * returned.
     */
    private fun getForegroundActivity(context: Context): String {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
// The first in the list of RunningTasks is always the foreground task; with no task there is none.
        val foregroundTaskInfo = am.getRunningTasks(1).firstOrNull() ?: return ""

        val foregroundTaskPackageName = foregroundTaskInfo.topActivity

        Log.i("current act", foregroundTaskPackageName.className)

        // The class name, not the package name, is returned, since callers match against
        // Class.name values.
        return foregroundTaskPackageName.className
    }
}
