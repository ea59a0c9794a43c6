/*
 * Carries the server's unread-message flag, which stays null until Gson sets it.
 */
package com.lorrano.confession.networkservice.model

class HasUnreadMsgModel:DataWapper.DataFlag {
    var hasUnreadMsg:Boolean? = null
}
