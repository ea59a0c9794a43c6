/*
 * Declares Retrofit POST endpoints for WeChat and Alipay order signing, authorization and login.
 * Every argument is sent as a URL query value, and every call returns the raw ResponseBody, which
 * the caller must parse itself, for example with DataWapper.getDataWapper.
 */
package com.lorrano.confession.networkservice

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

interface AlipayAndWechatService {
    /**
     * 微信支付接口
     */
    @POST("wechat/getordersigninfo")
    fun getWechatOrderSignInfo(
        @Query("amount") amount: Int
    ): Call<ResponseBody>

    /**
     * The WeChat order amount above is an Int, while the Alipay amount below is a Double.
     */
    @POST("wechat/login")
    fun loginByWechat(
        @Query("code") code: String
    ): Call<ResponseBody>
    /**
     * 从服务器拿到签名之后的购买信息
     * [amount] 购买的金额
     * [AlipayOrderSignInfoModel]中带有alipay需要使用的签名信息
     */
    @POST("alipay/getordersigninfo")
    fun getAlipayOrderSignInfo(
        @Query("amount") amount: Double
    ): Call<ResponseBody>

    /**
     * 获取用户的授权信息
     * [AlipayAuthInfoModel] 支付宝的授权信息
     */
    @POST("alipay/getauthinfo")
    fun getAuthInfo():Call<ResponseBody>
    /**
    * alipay登录
    * */
    @POST("alipay/login")
    fun alipayLogin(@Query("authcode") authCode: String,
                    @Query("alipayuserid") alipayUserId: String,
                    @Query("aliopenid") aliopenid: String):Call<ResponseBody>
}
