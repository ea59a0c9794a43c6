/*
 * Declares one parameterless POST that asks the server for Android version information.
 */
package com.lorrano.confession.networkservice

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.POST

interface CommonService {
    @POST("common/checkandroidversion")
    fun checkVersionInfo(): Call<ResponseBody>
}
