/*
 * All instances share the companion answer; it stays set until reassigned.
 */
package com.alipay.sdk.app

import android.app.Activity

/**
 * Stand-in for the Alipay SDK's AuthTask, which no registry serves. It does not reach the Alipay
 * app: it answers as a user who cancelled the login (resultStatus 6001), unless a test's own call
 * sets [answer] to what the Alipay app would give for the auth info.
 */
class AuthTask(val activity: Activity) {

    fun authV2(authInfo: String?, isShowLoading: Boolean): Map<String, String> {
        return answer?.invoke(authInfo) ?: mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户取消")
    }

    companion object {
        var answer: ((authInfo: String?) -> Map<String, String>)? = null
    }
}
