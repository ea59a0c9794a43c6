/*
 * Holds WeChat prepay parameters: app and merchant ids, prepay id, package value, nonce,
 * timestamp, extension data and signature. Each is nullable and stays null until set.
 */
package com.lorrano.confession.networkservice.model

class WechatPreOrderInfoModel : DataWapper.DataFlag {
    /**
     *  应用APPID
     */
    var appId: String? = null

    /**
     *  商户号
     */
    var partnerId: String? = null

    /**
     * 支付交易会话ID
     */
    var prepayId: String? = null

    /**
     * package字段的值
     */
    var packageValue: String? = null

    /**
     * 随机字符串
     */
    var nonceStr: String? = null

    /**
     * 时间戳
     */
    var timeStamp: String? = null

    /**
     * 扩展字段
     */
    var extData: String? = null

    /**
     * 签名
     */
    var sign: String? = null
}
