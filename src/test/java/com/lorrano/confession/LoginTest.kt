package com.lorrano.confession

import android.view.View
import android.widget.TextView
import com.alipay.sdk.app.AuthTask
import com.lorrano.confession.util.CommonUtil
import com.lorrano.confession.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    @Test
    fun weChatLoginStoresTheUserAndTheMeTabShowsIt() {
        installWeChat()
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        main.findViewById<View>(R.id.goLoginMainActivity).performClick()
        val login = Robolectric.buildActivity(LoginMainActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        login.findViewById<View>(R.id.doWechatLogin).performClick()
        val toWeChat = shadowOf(login).nextStartedActivity
        assertEquals("com.tencent.mm", toWeChat.component!!.packageName)
        assertEquals("snsapi_userinfo", toWeChat.getStringExtra("_wxapi_sendauth_req_scope"))

        Robolectric.buildActivity(WXEntryActivity::class.java,
                weChatAnswer(WXEntryActivity::class.java, SendAuth.Resp().apply { errCode = 0; code = "C1" })).setup()
        waitFor { login.isFinishing }
        assertEquals("微信用户", CommonUtil.getMyUserInfo(app)!!.nickName)

        mainController.pause().resume()
        assertEquals("微信用户", main.findViewById<TextView>(R.id.tvUserName).text.toString())
        assertEquals("积分: 0", main.findViewById<TextView>(R.id.tvCoins).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.goLogout).visibility)
        assertEquals(0, SecFragment.isJustLoginFlag)
    }

    @Test
    fun approvedAlipayLoginStoresTheUser() {
        var askedWith: String? = null
        AuthTask.answer = { authInfo ->
            askedWith = authInfo
            mapOf("resultStatus" to "9000", "result" to "success=true&auth_code=A1&result_code=200&alipay_open_id=O1&user_id=2088001")
        }
        val login = Robolectric.buildActivity(LoginMainActivity::class.java).setup().get()
        login.findViewById<View>(R.id.doAlipayLogin).performClick()
        waitFor { login.isFinishing }
        assertEquals("支付宝用户", CommonUtil.getMyUserInfo(app)!!.nickName)
        assertEquals(1, SecFragment.isJustLoginFlag)
        assert(askedWith!!.startsWith("apiname=com.alipay.account.auth"))
        // The same Alipay user logs in as the same user.
        assertEquals(server.login("alipay:2088001", "").uid, CommonUtil.getMyUserInfo(app)!!.uid)
    }

    @Test
    fun alipayResultWithoutAnOpenIdStillAsksTheServer() {
        AuthTask.answer = { mapOf("resultStatus" to "9000", "result" to "success=true&auth_code=A1&result_code=200&user_id=2088001") }
        val login = Robolectric.buildActivity(LoginMainActivity::class.java).setup().get()
        login.findViewById<View>(R.id.doAlipayLogin).performClick()
        waitFor { shows(login, "缺少参数 aliopenid") }
    }

    @Test
    fun cancelledAlipayLoginStoresNobody() {
        val login = Robolectric.buildActivity(LoginMainActivity::class.java).setup().get()
        login.findViewById<View>(R.id.doAlipayLogin).performClick()
        waitFor { shows(login, "取消登录") }
        assertNull(CommonUtil.getMyUserInfo(app))
        assertFalse(login.isFinishing)
    }
}
