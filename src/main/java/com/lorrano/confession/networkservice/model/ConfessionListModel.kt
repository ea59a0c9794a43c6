/*
 * Holds a page of confessions. Each UserConfession carries its id, content, an optional reply with
 * its time, the target phone and the author's UserInfoModel, and all of these are nullable.
 */
package com.lorrano.confession.networkservice.model

import java.util.Date

class ConfessionListModel(var userConfessionList: List<UserConfession>) : DataWapper.DataFlag {

    class UserConfession : DataWapper.DataFlag {

        //忏悔标识符id
        var confessionId: String? = null

        //忏悔内容
        var confessionContent: String? = null

        //对该条忏悔的回复
        var replyContent: String? = null

        //回复时间
        var replyTime: Date? = null

        //对方手机号码
        var targetPhone: String? = null

        //忏悔插入时间
        var insertDate: Date? = null

        //对应的用户信息
        var user: UserInfoModel? = null
    }
}
