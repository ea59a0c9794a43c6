/*
 * One companion answer serves every PayTask until reassigned.
 */
package com.alipay.sdk.app

import android.app.Activity

/**
 * Stand-in for the Alipay SDK's PayTask, which no registry serves. It does not reach the Alipay
 * app: it answers as a user who cancelled the payment (resultStatus 6001), unless a test's own call
 * sets [answer] to what the Alipay app would give for the order.
 */
class PayTask(val activity: Activity) {

    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> {
        return answer?.invoke(orderInfo) ?: mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户取消")
    }

    companion object {
        var answer: ((orderInfo: String) -> Map<String, String>)? = null
    }
}
