/*
 * Uploads the multipart post through the service on a new thread and handles the outcome on the
 * main thread. On success it dismisses the progress dialog and hands the response to the view. On
 * failure it shows the "error" field of an HTTP error body when there is one, otherwise the
 * exception text, and then dismisses the progress dialog.
 */
package com.norvezo.wya.main.social.createpost

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.utils.ProgressUtil

import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CreatePostPresenter : BaseMvpPresenterImpl<CreatePost.View>(), CreatePost.Presenter {
    override fun createPost(activity: FragmentActivity, data: MultipartBody.Part, desc: RequestBody) {


        getService().createPost( data,desc).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { response ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(response)
                    Log.d("TAG",response.toString())
                },
                { e ->
                    if (e is HttpException) {
                        // A missing, non-JSON or unreadable error body lands in the catch and
                        // falls back to the exception text.
                        try {
                            val errorBody = e.response().errorBody()
                            val responseBody = errorBody!!.string()
                            val jsonObject = JSONObject(responseBody)
                            if (jsonObject.has("error")) {
                                // For a body such as {"error":"x"} the user sees just x.
                                mView!!.showMessage(jsonObject.getString("error"))
                            } else {
                                mView!!.showMessage(e.toString())
                            }
                        } catch (exception: Exception) {

                            exception.printStackTrace()
                            if (mView != null)
                                mView!!.showMessage(e.toString())

                        }
                    } else {
                        if (mView != null)
                            mView!!.showMessage(e.toString())
                    }

                    // Runs after every failure branch, because the catch swallows parsing errors.
                    ProgressUtil.dismiss()
                })

    }
}
