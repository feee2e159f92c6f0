package com.norvezo.wya.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object WYAService {

    fun createWYAService(secrectToken: String): WyaAPI {
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
        val interceptor: HttpLoggingInterceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BASIC
        // WYAIntercepter is added before the logging interceptor, so the logged requests already
        // carry Content-Type and x-auth-token. Level.BASIC logs only the request and response
        // lines, without headers or bodies.
        builder.addInterceptor(
            WYAIntercepter(
                secrectToken
            )
        )
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .addInterceptor(interceptor)
            .build()
        // The RxJava adapter lets WyaAPI methods return Observables. Gson maps the JSON bodies.
        return Retrofit.Builder()
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(builder.build())
            .baseUrl(APIConstant.BASEURL)
            .build().create(WyaAPI::class.java)
    }
}
