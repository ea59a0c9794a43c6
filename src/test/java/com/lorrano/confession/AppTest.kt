package com.lorrano.confession

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import appserver.AppServer
import com.alipay.sdk.app.AuthTask
import com.alipay.sdk.app.PayTask
import com.lorrano.confession.networkservice.model.UserInfoModel
import com.lorrano.confession.util.CommonUtil
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * What the tests share: the server replacement on 127.0.0.1 (the app pointed at it before its first
 * request), a clean state before each test, and waiting for the app's worker threads.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: AppServer by lazy { AppServer().start().also { System.setProperty("confession.server", it.url) } }
    }

    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    @Before
    fun cleanState() {
        server.reset()
        CommonUtil.cleanPreference(app)
        CommonUtil.finishActivities()
        SecFragment.isJustLoginFlag = 0
        SecFragment.isJustPayFlag = 0
        PayTask.answer = null
        AuthTask.answer = null
    }

    fun login(name: String): UserInfoModel = server.login("wechat:$name", name).also { CommonUtil.saveMyUserInfo(app, it) }

    /** Runs the main looper (and its clock) until [what] gives a value other than null or false. */
    fun <T> waitFor(what: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val value = what()
            if (value != null && value != false) return value
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    fun texts(root: View): List<String> = when (root) {
        is TextView -> listOf(root.text.toString())
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun shows(activity: Activity, text: String) = texts(activity.window.decorView).contains(text)
}
