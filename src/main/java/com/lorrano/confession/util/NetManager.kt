/*
 * Builds one shared OkHttp client with 20-second timeouts and an interceptor that adds query
 * parameters, wraps it in a Retrofit instance, and hands out Retrofit service proxies from it.
 * This happens on first use. The companion fields hold the only client, Retrofit and instance. So
 * getInsatance must run before createRetrofitService, which otherwise dereferences a null
 * retrofit.
 */
package com.lorrano.confession.util

import android.app.Application
import android.content.Context

import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit

class NetManager {

    fun<T> createRetrofitService(service : Class<T>) : T {
        return retrofit!!.create(service)
    }

    companion object {
        private var instance : NetManager ?= null
        private var okHttpClient : OkHttpClient ?= null
        private var retrofit : Retrofit ?= null
        private var app : Application? = null

        /**
         * Uses the application held by AndroidUtil, which must already be set when this is called.
         */
        fun getInsatance() : NetManager{
            return getInsatance(AndroidUtil.app!!)
        }

        fun getInsatance(app : Application) : NetManager{
            // Only the first call builds anything; later calls ignore the app argument and return
            // the cached instance.
            if(instance == null){
                NetManager.app = app
                val builder = OkHttpClient().newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20,TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .callTimeout(20,TimeUnit.SECONDS)

                okHttpClient = builder.addInterceptor(MyIntercepter(NetManager.app!!)).build()
                // The base URL comes from the confession.server system property when it is set,
                // otherwise from the built-in default.
                retrofit = Retrofit.Builder()
                    .baseUrl(System.getProperty("confession.server", "http://app.example/"))
                    .client(okHttpClient)
                    .build()
                instance = NetManager()
            }

            return instance!!
        }

    }

    // Adds the logged-in user's uid and token to every request URL
    class MyIntercepter(ctx: Context) : Interceptor {
        var ctx:Context? =ctx

        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            var httpUrl = request.url()

            var modifiedHttpUrl : HttpUrl
            // User info is read again on every request, so a login or logout takes effect on the
            // next call without rebuilding the client.
            var myUserInfo = CommonUtil.getMyUserInfo(ctx!!)
            if(myUserInfo != null) {
                modifiedHttpUrl = httpUrl.newBuilder()
                    .addQueryParameter("uid", myUserInfo.uid)
                    .addQueryParameter("token", myUserInfo.token)
                    .build()

            }
            else{
                // With no user info the URL is passed on unchanged.
                modifiedHttpUrl = httpUrl.newBuilder().build()
            }

            var modifiedRequest = request.newBuilder().url(modifiedHttpUrl).build()

            return chain.proceed(modifiedRequest)
        }
    }

}
