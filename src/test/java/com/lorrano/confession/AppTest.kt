package com.lorrano.confession

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import appserver.AppServer
import com.alipay.sdk.app.AuthTask
import com.alipay.sdk.app.PayTask
import com.lorrano.confession.networkservice.AlipayAndWechatService
import com.lorrano.confession.networkservice.ConfessionService
import com.lorrano.confession.networkservice.model.ConfessionListModel
import com.lorrano.confession.networkservice.model.DataWapper
import com.lorrano.confession.networkservice.model.UserInfoModel
import com.lorrano.confession.networkservice.model.WechatPreOrderInfoModel
import com.lorrano.confession.util.NetManager
import com.lorrano.confession.util.AndroidUtil
import com.lorrano.confession.util.CommonUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/**
 * What the tests share: the server replacement on 127.0.0.1 (the app pointed at it before its first
 * request), a clean state before each test, and waiting for the app's worker threads.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: AppServer by lazy { AppServer().start() }
    }

    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    @Before
    fun cleanState() {
        // As at a fresh start: no request of an earlier test still running, no NetManager built yet.
        (AndroidUtil.executorService as ThreadPoolExecutor?)?.let { pool -> while (pool.activeCount > 0) Thread.sleep(10) }
        NetManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        System.setProperty("confession.server", server.url)
        server.reset()
        CommonUtil.cleanPreference(app)
        CommonUtil.finishActivities()
        SecFragment.isJustLoginFlag = 0
        SecFragment.isJustPayFlag = 0
        PayTask.answer = null
        AuthTask.answer = null
        // A snackbar left showing by an earlier test would hold back every later one.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
                .apply { isAccessible = true }.set(null, null)
    }

    fun login(name: String): UserInfoModel = server.login("wechat:$name", name).also { CommonUtil.saveMyUserInfo(app, it) }

    private val net get() = NetManager.getInsatance(app)

    /** A confession of the stored user, made through the app's own NetManager; answers its id. */
    fun confess(content: String): String = DataWapper.getDataWapper(
            net.createRetrofitService(ConfessionService::class.java).sendConfession("bob", "13800000000", content, 0, "").execute().body()!!.string(),
            ConfessionListModel.UserConfession::class.java).data.confessionId!!

    fun comment(cid: String, content: String) {
        net.createRetrofitService(ConfessionService::class.java).addComment(cid, content, "").execute().body()!!.close()
    }

    /** An order of the stored user that the payment provider confirms. */
    fun buyCoins(amount: Int) {
        val order = DataWapper.getDataWapper(net.createRetrofitService(AlipayAndWechatService::class.java)
                .getWechatOrderSignInfo(amount).execute().body()!!.string(), WechatPreOrderInfoModel::class.java)
        server.confirmPayment(order.data.prepayId!!)
    }

    /** Makes WeChat look installed, as the real WeChat SDK checks it. */
    fun installWeChat() {
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry") }
            }
        })
    }

    /** The Intent the WeChat app sends back to [target] with [resp]. */
    fun weChatAnswer(target: Class<*>, resp: BaseResp): Intent = Intent(app, target).apply {
        val version = com.tencent.mm.opensdk.constants.Build.SDK_INT
        val s = "" + version + "com.tencent.mm" + "mMcShCsTr"
        val checksum = MessageDigest.getInstance("MD5").digest(s.substring(1, 9).toByteArray()).joinToString("") { "%02x".format(it) }
        putExtras(Bundle().also { resp.toBundle(it) })
        putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        putExtra(ConstantsAPI.SDK_VERSION, version)
        putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
        putExtra(ConstantsAPI.CHECK_SUM, checksum.toByteArray())
    }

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
