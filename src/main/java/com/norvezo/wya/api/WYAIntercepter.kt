/*
 * Adds a JSON Content-Type header to every request passing through the client and, only when the
 * stored token is non-empty, the x-auth-token header, then forwards the request and logs the
 * response headers.
 */
package com.norvezo.wya.api

import android.util.Log
import com.norvezo.wya.utils.PrefKeys
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Purpose: Extra http parameter that are add into service request
 **/


class WYAIntercepter(
    var _secretToken: String?

) : Interceptor {

    override fun intercept(chain: Interceptor.Chain?): Response {
        val original = chain!!.request()
        val requestBuilder = original.newBuilder()
            .addHeader("Content-Type", "application/json")
        // The token is read on every request rather than captured at construction.
        if (PrefKeys.TOKEN.isNotEmpty())
            requestBuilder.addHeader(APIConstant.X_AUTH_TOKEN, PrefKeys.TOKEN)

        Log.i("WYAService", "PrefKeys.TOKEN present:" + PrefKeys.TOKEN.isNotEmpty())
        val request = requestBuilder.build()
        val response = chain.proceed(request)
        Log.d("Request: ", response.headers().toString())
        return response
    }
}
