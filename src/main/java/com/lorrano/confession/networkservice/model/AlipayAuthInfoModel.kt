/*
 * Wraps the Alipay authorization string so it can travel as DataWapper data.
 */
package com.lorrano.confession.networkservice.model

class AlipayAuthInfoModel(authInfoStr:String):DataWapper.DataFlag {
    var authInfo: String? = authInfoStr
}
