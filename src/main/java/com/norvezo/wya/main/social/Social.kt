/*
 * Declares the contract between a social feed screen and its presenter: the presenter takes user
 * actions on posts (load a page, like or unlike, share, report, delete) and the view receives
 * their outcomes or an error message. Both interfaces are nested in one object, so callers refer
 * to them as Social.View and Social.Presenter.
 */
package com.norvezo.wya.main.social

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.GetFamilyModeResponse
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.socialmedia.DeletePostRequest
import com.norvezo.wya.model.socialmedia.GetPostResponse
import com.norvezo.wya.model.socialmedia.LikePostModel
import com.norvezo.wya.model.socialmedia.LikeUnlikePostRequest
import com.norvezo.wya.model.socialmedia.ReportRequest
import com.norvezo.wya.model.socialmedia.SharePostRequest
import com.norvezo.wya.model.socialmedia.SharePostResponse

object Social {

    interface View : BaseMvpView {
        fun showUpdatedData(getPostResponse: GetPostResponse)
        /**
         * showUpdatedData is overloaded four times, and Kotlin picks the overload from the static
         * type of the argument, so each response type reaches its own handler.
         */
        fun showUpdatedData(likePostReModel: LikePostModel)
        fun showUpdatedData(sharePostResponse: SharePostResponse)
        fun showUpdatedData(getFamilyModeResponse: GetFamilyModeResponse)
        fun postReported(resOnlyMessage: ResOnlyMessage)
        fun error(message: String?)
    }

    interface Presenter : BaseMvpPresenter<View> {

        fun getSocialPosts(activity: FragmentActivity,page:Int)
        fun likeUnlikePost(activity: FragmentActivity, likeUnlikePostRequest: LikeUnlikePostRequest)
        fun sharePost(activity: FragmentActivity, sharePostRequest: SharePostRequest)
        fun reportSocialPost(activity: FragmentActivity,reportRequest: ReportRequest)
        fun deleteSocialPost(activity: FragmentActivity,deletePostRequest: DeletePostRequest)
    }
}
