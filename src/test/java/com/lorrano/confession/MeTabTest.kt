package com.lorrano.confession

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.lorrano.confession.util.CommonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket

class MeTabTest : AppTest() {

    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun aboutRowOpensAbout() {
        val main = startMain()
        main.findViewById<View>(R.id.goAboutButton).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        assertEquals("版本 1.0", about.findViewById<TextView>(R.id.tvVersion).text.toString())
    }

    @Test
    fun rowsThatNeedALoginSaySo() {
        val main = startMain()
        main.findViewById<View>(R.id.goPayMainActivity).performClick()
        waitFor { shows(main, "请先登录") }
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun redDotFollowsTheServersUnreadState() {
        val alice = login("alice")
        val cid = confess("对不起")
        CommonUtil.setHasUnreadMsg(true)
        val main = startMain()
        val dot = main.findViewById<ImageView>(R.id.ivRedDot)
        waitFor { !CommonUtil.getHasUnreadMsg() }
        waitFor { dot.visibility == View.INVISIBLE }

        login("bob")
        comment(cid, "没关系")
        CommonUtil.saveMyUserInfo(app, alice)
        main.loadUnreadInfo()
        waitFor { dot.visibility == View.VISIBLE }
    }

    @Test
    fun logoutClearsTheHeader() {
        login("alice")
        val main = startMain()
        assertEquals("alice", main.findViewById<TextView>(R.id.tvUserName).text.toString())
        main.findViewById<View>(R.id.goLogout).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("点击登录", main.findViewById<TextView>(R.id.tvUserName).text.toString())
        assertEquals("积分: 0", main.findViewById<TextView>(R.id.tvCoins).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.goLogout).visibility)
        assertNull(CommonUtil.getMyUserInfo(app))
    }

    @Test
    fun refreshCoinsShowsTheServersCoinsAtMostOncePer15s() {
        login("alice")
        buyCoins(50)
        val main = startMain()
        val coins = main.findViewById<TextView>(R.id.tvCoins)
        assertEquals("积分: 0", coins.text.toString())
        main.findViewById<View>(R.id.tvRefreshCoins).performClick()
        waitFor { coins.text.toString() == "积分: 50" }
        assertEquals(50L, CommonUtil.getMyUserInfo(app)!!.coins)

        buyCoins(20)
        main.findViewById<View>(R.id.tvRefreshCoins).performClick()
        waitFor { shows(main, "查询过于频繁，请15秒后重试。") }
        assertEquals("积分: 50", coins.text.toString())
    }

    @Test
    fun refreshCoinsWithTheServerDownSaysSo() {
        login("alice")
        System.setProperty("confession.server", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        val main = startMain()
        main.findViewById<View>(R.id.tvRefreshCoins).performClick()
        waitFor { shows(main, "网络异常") }
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
    }
}
