/*
 * Holds one confession and its list of comments. Each Comment nests a UserInfoModel and an insert
 * Date, which DataWapper's Gson reads in the yyyy-MM-dd HH:mm pattern.
 */
package com.lorrano.confession.networkservice.model

import java.util.Date

class CommentListModel : DataWapper.DataFlag {

    //忏悔对象
    var confession:ConfessionListModel.UserConfession? = null

    //忏悔评论列表
    var userComments:List<Comment>? = null

    //忏悔评论
    class Comment : DataWapper.DataFlag {
        //评论内容
        var commentContent:String? = null
        //评论插入时间
        var insertDate: Date? = null
        //用户信息（没有token）
        var user: UserInfoModel? = null

        //评论id
        var commentId:String? = null
    }
}
