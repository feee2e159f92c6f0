package com.norvezo.wya.utils.qb.callback

import android.os.Bundle
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException

/**
 * A callback that does nothing; subclasses override what they need.
 */
open class QbEntityCallbackImpl<T> : QBEntityCallback<T> {

    override fun onSuccess(result: T, bundle: Bundle) {
    }

    override fun onError(e: QBResponseException) {
    }
}
