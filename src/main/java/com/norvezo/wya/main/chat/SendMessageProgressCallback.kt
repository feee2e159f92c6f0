/*
 * Singleton progress callback that ignores every progress value it receives.
 */
package com.norvezo.wya.main.chat

import com.quickblox.core.QBProgressCallback

internal object SendMessageProgressCallback : QBProgressCallback {

    override fun onProgressUpdate(progress: Int) {
    }
}
