/*
 * Implements Smack's ConnectionListener for the chat connection. Every callback writes to logcat.
 * When the connection closes on an error and an anchor view was given, an indefinite snackbar is
 * shown, and only a successful reconnection dismisses it. The class is open, so subclasses can add
 * behavior to any event.
 */
package com.norvezo.wya.utils.qb

import android.support.design.widget.Snackbar
import android.util.Log
import android.view.View
import com.norvezo.wya.R
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.XMPPConnection

/**
 * Logs every chat connection event and, with an anchor view, shows a snackbar while the
 * connection is lost.
 */
open class VerboseQbChatConnectionListener(private val snackbarAnchor: View?) : ConnectionListener {

    private val tag = VerboseQbChatConnectionListener::class.java.simpleName
    private var snackbar: Snackbar? = null

    override fun connected(connection: XMPPConnection) {
        Log.i(tag, "connected()")
    }

    override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
        Log.i(tag, "authenticated()")
    }

    override fun connectionClosed() {
        Log.i(tag, "connectionClosed()")
    }

    override fun connectionClosedOnError(e: Exception) {
        Log.i(tag, "connectionClosedOnError(): " + e.localizedMessage)
        if (snackbarAnchor != null) {
            // Each error close creates a new snackbar, and the field keeps only the latest one.
            snackbar = Snackbar.make(snackbarAnchor, R.string.network_connection, Snackbar.LENGTH_INDEFINITE)
            snackbar!!.show()
        }
    }

    override fun reconnectingIn(seconds: Int) {
        Log.i(tag, "reconnectingIn(): $seconds")
    }

    override fun reconnectionSuccessful() {
        Log.i(tag, "reconnectionSuccessful()")
        // Does nothing if no error snackbar was shown; a failed reconnection leaves the snackbar
        // on screen.
        snackbar?.dismiss()
        snackbar = null
    }

    override fun reconnectionFailed(e: Exception) {
        Log.i(tag, "reconnectionFailed(): " + e.localizedMessage)
    }
}
