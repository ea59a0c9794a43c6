/*
 * Holds a user's id, nickname, avatar, token and coin count, each defaulting to empty or zero.
 */
package com.lorrano.confession.networkservice.model

class UserInfoModel : DataWapper.DataFlag {

    companion object {
        private const val serialVersionUID:Long = 1
    }

    var uid:String = ""

    var nickName:String = ""

    var avatar:String = ""

    var token:String = ""

    var coins:Long = 0
}
