package com.lorrano.confession.networkservice

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Every argument is sent as a URL query parameter, even though these are POSTs, so long confession
 * or comment text makes the URL longer. Page indexes and ids are passed to the server unchanged.
 */
interface ConfessionService {
    /**
     * 发表自己的忏悔
     * [name] 忏悔的账号名称
     * [phone] 对方的手机号码
     * [content] 忏悔的内容
     * [isAnonymity] 是否匿名
     * [notifyPhone] 通知手机号码
     */
    @POST("confession/addconfession")
    fun sendConfession(@Query("targetname") name: String,
                        @Query("targetphone") phone: String,
                        @Query("content") content: String,
                        @Query("isanonymity") isAnonymity: Int,
                        @Query("notifyphone") notifyPhone: String): Call<ResponseBody>

    /**
     * 获取自己发表的忏悔信息列表(带分页功能)
     * [pageindex] 当前的页码
     * [ConfessionListModel] 用户的忏悔集合
     */
    @POST("confession/getmyconfessions")
    fun getMyConfessionList(@Query("pageindex") pageindex: Int):Call<ResponseBody>

    /**
     * 获取与自己有关的忏悔信息列表(带分页功能)
     * [pageindex] 当前的页码
     * [ConfessionListModel] 用户的忏悔集合
     */
    @POST("confession/getcommonconfessions")
    fun getCommonConfessionList(@Query("pageindex") pageindex: Int):Call<ResponseBody>

    /**
     * 获取自己的忏悔详情
     * [confessionid] 忏悔的id
     * [ConfessionListModel.UserConfession] 忏悔的详情
     */
    @POST("confession/getmyconfession")
    fun getMyConfession(@Query("confessionid") confessionid: String):Call<ResponseBody>

    /**
     * 获取与自己有关忏悔的详情
     * [confessionid] 忏悔的id
     * [ConfessionListModel.UserConfession] 忏悔的详情
     */
    @POST("confession/getcommonconfession")
    fun getCommonConfession(@Query("confessionid") confessionid: String):Call<ResponseBody>

    /**
     * 获取评论列表(带分页功能)
     * [confessionid] 忏悔的id
     * [pageindex] 当前的页码
     * [CommentListModel] 忏悔的评论列表
     */
    @POST("confession/getcomments")
    fun getComments(@Query("confessionid") confessionid: String,
                    @Query("pageindex") pageindex: Int):Call<ResponseBody>

    /**
     * 给某条忏悔留下评论
     * [confessionid] 忏悔的id
     * [commentcontent] 评论的内容
     * [tocommentid] 评论对应的id,表示该条评论回复给同级的那条评论
     * [CommentListModel] 忏悔的评论列表(包括新的一条评论信息)
     */
    @POST("confession/addcomment")
    fun addComment(@Query("confessionid") confessionid: String,
                    @Query("commentcontent") commentcontent: String,
                    @Query("tocommentid") tocommentid: String):Call<ResponseBody>
}
