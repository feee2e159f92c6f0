/*
 * Declares the MVP contract for creating a post: the Presenter takes a multipart part plus a desc
 * request body, and the View gets a nullable CreatePostResponse or an error message.
 */
package com.norvezo.wya.main.social.createpost

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.socialmedia.CreatePostResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

object CreatePost {
    interface Presenter : BaseMvpPresenter<View> {
        fun createPost(activity: FragmentActivity, part: MultipartBody.Part, desc: RequestBody)
    }

    interface View : BaseMvpView {
        fun showUpdatedData(getPostResponse: CreatePostResponse?)
        fun error(message: String?)
    }
}
