/*
 * Callbacks a presenter uses to show a message, an invite reply or a family-request reply.
 */
package com.norvezo.wya.base

import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel

interface BaseMvpView {
    fun showMessage(msg: String)

    fun showUpdatedData(respondInviteModel: RespondInviteModel)
    fun showFamilyResponse(resOnlyMessage: ResOnlyMessage)
}
