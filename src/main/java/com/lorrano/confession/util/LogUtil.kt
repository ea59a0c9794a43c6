/*
 * Sends logs to Logcat only when print is true, and it is fixed to false here. Both error
 * overloads always report to Umeng's MobclickAgent with AndroidUtil.appCtx.
 */
package com.lorrano.confession.util

import android.util.Log

import com.umeng.analytics.MobclickAgent

object LogUtil {
    val print = false

    fun info(tag: String, msg: String, e: Throwable?) {
        if (print) {
            Log.i(tag, msg, e)
        }
    }

    fun info(tag: String, msg: String) {
        if (print) {
            info(tag, msg, null)
        }
    }

    fun error(tag: String, msg: String, e: Throwable?) {
        MobclickAgent.reportError(AndroidUtil.appCtx, e)
        if (print) {
            Log.e(tag, msg, e)
        }
    }

    fun error(tag: String, msg: String) {
        MobclickAgent.reportError(AndroidUtil.appCtx, msg)
        if (print) {
            Log.e(tag, msg)
        }
    }
}
