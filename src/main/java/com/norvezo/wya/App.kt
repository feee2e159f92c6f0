/*
 * Sets up the app process at startup: a static instance, shared preferences, session and push
 * listeners that only log, and two config objects read from named files. In onCreate,
 * initQbConfigs must run before initCredentials, because initCredentials reads the loaded core
 * config to set up QBSettings. The sample config is loaded after that, on its own. Either config
 * field stays null if loading fails. The two getters then throw, so callers must only use them
 * after a load that worked.
 */
package com.norvezo.wya

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex
import android.support.v7.app.AppCompatDelegate
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.common.GoogleApiAvailability
import com.quickblox.auth.session.QBSession
import com.quickblox.auth.session.QBSessionManager
import com.quickblox.auth.session.QBSessionParameters
import com.quickblox.auth.session.QBSettings
import com.quickblox.core.ServiceZone
import com.quickblox.messages.services.QBPushManager
import com.norvezo.wya.model.QbConfigs
import com.norvezo.wya.model.SampleConfigs
import com.norvezo.wya.utils.Constant
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.configs.ConfigUtils
import com.norvezo.wya.utils.configs.CoreConfigUtils
import java.io.IOException

class App : Application() {

    val TAG = App::class.java.simpleName
    private val QB_CONFIG_DEFAULT_FILE_NAME = "qb_config.json"

    /**
     * Null until initQbConfigs runs, and still null if CoreConfigUtils finds no usable config;
     * initCredentials then skips all QBSettings setup.
     */
    private var qbConfigsOrNull: QbConfigs? = null

    /**
     * Stays null when reading the sample config throws IOException, since that exception is only
     * printed.
     */
    private var sampleConfigsOrNull: SampleConfigs? = null

    private fun initPushManager() {
        QBPushManager.getInstance().addListener(object : QBPushManager.QBSubscribeListener {
            override fun onSubscriptionCreated() {
                Log.i(TAG, "SubscriptionCreated")
            }

            override fun onSubscriptionError(e: Exception, resultCode: Int) {
                Log.i(TAG, "SubscriptionError" + e.localizedMessage)
                // Only a non-negative result code is turned into readable text by
                // GoogleApiAvailability; for a negative code only the exception message is logged.
                if (resultCode >= 0) {
                    val error = GoogleApiAvailability.getInstance().getErrorString(resultCode)
                    Log.i(TAG, "SubscriptionError playServicesAbility: $error")
                }
            }

            // Deleting a subscription is ignored.
            override fun onSubscriptionDeleted(success: Boolean) {

            }

        })
    }

    private fun initQBSessionManager() {
        QBSessionManager.getInstance().addListener(object : QBSessionManager.QBSessionListener {
            override fun onSessionCreated(qbSession: QBSession) {
                Log.d(TAG, "Session Created")
            }

            override fun onSessionUpdated(qbSessionParameters: QBSessionParameters) {
                Log.d(TAG, "Session Updated")
            }

            override fun onSessionRestored(qbSession: QBSession) {
                Log.d(TAG, "Session Restored")
            }

            override fun onSessionDeleted() {
                Log.d(TAG, "Session Deleted")
            }

            override fun onSessionExpired() {
                Log.d(TAG, "Session Expired")
            }

            override fun onProviderSessionExpired(provider: String) {
                Log.d(TAG, "Session Expired for provider:" + provider)
            }
        })
    }

    private fun initQbConfigs() {
        Log.e(TAG, "QB CONFIG FILE NAME: " + getQbConfigFileName())
        qbConfigsOrNull = CoreConfigUtils.getCoreConfigsOrNull(getQbConfigFileName())
    }

    private fun initSampleConfigs() {
        try {
            sampleConfigsOrNull = ConfigUtils.getSampleConfigs(Constant.SAMPLE_CONFIG_FILE_NAME)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    protected fun getQbConfigFileName() = QB_CONFIG_DEFAULT_FILE_NAME

    /**
     * Throws NullPointerException if the core config did not load.
     */
    fun getQbConfigs() = qbConfigsOrNull!!

    fun getSampleConfigs() = sampleConfigsOrNull!!

    /**
     * Does nothing when the config is missing. Custom endpoints and the production zone are set
     * only when both apiDomain and chatDomain are non-empty; if either is empty, only the app keys
     * and account key are applied.
     */
    fun initCredentials() {
        if (qbConfigsOrNull != null) {
            QBSettings.getInstance().init(applicationContext, getQbConfigs().appId, getQbConfigs().authKey,
                    getQbConfigs().authSecret)
            QBSettings.getInstance().accountKey = getQbConfigs().accountKey

            if (!TextUtils.isEmpty(getQbConfigs().apiDomain) &&
                    !TextUtils.isEmpty(getQbConfigs().chatDomain)) {
                QBSettings.getInstance().setEndpoints(getQbConfigs().apiDomain, getQbConfigs().chatDomain,
                        ServiceZone.PRODUCTION)
                QBSettings.getInstance().zone = ServiceZone.PRODUCTION
            }
        }
    }

    companion object {
        /**
         * Renames the JVM getter so it does not clash with the explicit getInstance function
         * below, which would have the same signature.
         */
        @get:JvmName("instance")
        lateinit var instance: App
            /**
             * Only setInstance assigns it, so reading it before onCreate runs throws
             * UninitializedPropertyAccessException.
             */
            private set

        private fun setInstance(app: App) {
            instance = app
        }

        fun getInstance(): App {
            return instance
        }
    }

    override fun onCreate() {
        super.onCreate()
        SharedPreferenceUtil.init(applicationContext)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Set before the init calls, so code they trigger can already reach the instance.
        setInstance(this)
        initQBSessionManager()
        initQbConfigs()
        initCredentials()
        initSampleConfigs()
        initPushManager()
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs here rather than in onCreate so secondary dex files are loaded before any onCreate
        // code needs their classes.
        MultiDex.install(this)
    }
}
