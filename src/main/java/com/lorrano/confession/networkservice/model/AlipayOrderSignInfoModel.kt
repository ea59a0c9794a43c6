/*
 * Holds the signed Alipay order string so it can travel as DataWapper data.
 */
package com.lorrano.confession.networkservice.model

class AlipayOrderSignInfoModel(orderSignInfo:String):DataWapper.DataFlag {
    var orderSignInfo:String? = orderSignInfo
}
