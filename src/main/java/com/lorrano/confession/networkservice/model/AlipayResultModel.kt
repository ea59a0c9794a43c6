/*
 * Holds an Alipay app-payment result in snake_case properties. It does not implement DataFlag, so
 * DataWapper cannot carry it.
 */
package com.lorrano.confession.networkservice.model

class AlipayResultModel {
    var alipay_trade_app_pay_response:PayResponse?=null
    var sign:String = ""

    class PayResponse {
        var out_trade_no:String=""//商户订单号
        var code:String=""//结果码
        var msg:String = ""//结果信息
        var trade_no:String=""//支付宝交易号
        var total_amount:String=""//交易的总金额
        var seller_id:String=""//收款支付宝用户id
    }
}
