/*
 * Presenter contract for a view of type V: attach, detach, and send invite and family-request
 * replies on behalf of an activity.
 */
package com.norvezo.wya.base

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.model.RespondFamilyModel
import com.norvezo.wya.model.RespondInviteRequest

interface BaseMvpPresenter<in V : BaseMvpView> {
    fun attachView(view: V)
    fun detachView()
    fun loadUpdatedData(activity: FragmentActivity,respondInviteRequest: RespondInviteRequest)
    fun updateFamilyStatue(activity: FragmentActivity, respondFamilyModel: RespondFamilyModel)
}
