/*
 * Declares parameterless POSTs for the user's coin info and unread-message state. Each returns a
 * raw ResponseBody, so the caller picks the model to parse it into.
 */
package com.lorrano.confession.networkservice

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.POST

interface UserService {
    /**
     * 获取金币相关信息
     */
    @POST("user/getcoinsinfo")
    fun getCoinsInfo(): Call<ResponseBody>

    /**
     * 是否有未读的消息
     * [HasUnreadMsgModel] 是否有未读的消息
     */
    @POST("user/hasunreadmsg")
    fun hasUnreadMsg(): Call<ResponseBody>

    /**
     * 设置未读信息已读
     */
    @POST("user/setunreadmsgreaded")
    fun setUnreadMsgReaded(): Call<ResponseBody>
}
