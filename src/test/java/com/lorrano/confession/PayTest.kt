/*
 * Drives the payment screens through Robolectric: a pay row of PayMainActivity opens an amount
 * dialog, and each flow is judged by whether the screen finishes, the toast it shows, and the
 * static SecFragment.isJustPayFlag. The Alipay path goes through the stubbed PayTask, whose answer
 * callback here plays the Alipay app and calls server.confirmPayment. The WeChat path is checked
 * in two steps: first the launch intent aimed at com.tencent.mm, then a separately started
 * WXPayEntryActivity that carries a PayResp. A paid answer sets the flag to 1, and only a
 * MainActivity resume brings it back to 0. Each test relies on starting with the flag at 0.
 */
package com.lorrano.confession

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.alipay.sdk.app.PayTask
import com.lorrano.confession.util.CommonUtil
import com.lorrano.confession.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PayTest : AppTest() {

    /**
     * Builds PayMainActivity directly, without going through MainActivity, for tests that only
     * need its dialogs.
     */
    private fun payScreen() = Robolectric.buildActivity(PayMainActivity::class.java).setup().get()

    /** Opens the amount dialog of a pay row, types [amount] and confirms it. */
    private fun askToPay(pay: PayMainActivity, row: Int, amount: String): MaterialDialog {
        pay.findViewById<View>(row).performClick()
        // The latest dialog is the one this click just opened; the cast fails if the row opens
        // anything other than a MaterialDialog.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getInputField().setText(amount)
        // The dialog is returned so a test can read its error text, or check that it stays open
        // after a refusal.
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        return dialog
    }

    @Test
    fun approvedAlipayPaymentClosesThePayScreenAndTheMeTabShowsTheCoins() {
        login("alice")
        // Plays the Alipay app. It reads out_trade_no from the order string the server built and
        // confirms that order, so the server credits 50 coins. It then answers resultStatus 9000
        // with response code 10000, which the pay screen takes as paid.
        PayTask.answer = { orderInfo ->
            val tradeNo = CommonUtil.getUriQueryParam(orderInfo, "out_trade_no")
            server.confirmPayment(tradeNo)
            mapOf("resultStatus" to "9000",
                    "result" to """{"alipay_trade_app_pay_response":{"code":"10000","out_trade_no":"$tradeNo"},"sign":"s"}""")
        }
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        main.findViewById<View>(R.id.goPayMainActivity).performClick()
        // PayMainActivity is started from the very intent MainActivity fired, not built on its
        // own.
        val pay = Robolectric.buildActivity(PayMainActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        askToPay(pay, R.id.doAlipayAddMoney, "50")
        waitFor { pay.isFinishing }
        assertEquals(1, SecFragment.isJustPayFlag)

        // The Me tab shows 50 coins only after a pause and resume, and the flag drops back to 0 at
        // the same time, so that resume is what refreshes the coins and clears the flag.
        mainController.pause().resume()
        waitFor { main.findViewById<TextView>(R.id.tvCoins).text.toString() == "积分: 50" }
        assertEquals(0, SecFragment.isJustPayFlag)
    }

    @Test
    fun alipayPaymentIsUnpaidByDefault() {
        login("alice")
        val pay = payScreen()
        // With no answer set, the stubbed PayTask answers 6001, so the screen reports a cancel,
        // stays open and leaves the flag alone.
        askToPay(pay, R.id.doAlipayAddMoney, "50")
        waitFor { shows(pay, "取消支付") }
        assertFalse(pay.isFinishing)
        assertEquals(0, SecFragment.isJustPayFlag)
    }

    @Test
    fun emptyAndLeading0AmountsAreRefused() {
        login("alice")
        val pay = payScreen()
        val empty = askToPay(pay, R.id.doAlipayAddMoney, "")
        waitFor { texts(empty.window!!.decorView).contains("请输入金额") }
        // The second refusal uses the WeChat row, so the amount check is proven on both rows; "05"
        // is refused even though it parses as 5.
        val leading0 = askToPay(pay, R.id.doWXPay, "05")
        waitFor { texts(leading0.window!!.decorView).contains("请输入正确金额") }
        assertTrue(leading0.isShowing)
    }

    @Test
    fun weChatOrderSendsItsPayReqAndAPaidAnswerSetsTheFlag() {
        installWeChat()
        login("alice")
        val pay = payScreen()
        askToPay(pay, R.id.doWXPay, "30")
        // The PayReq leaves as an activity start toward the WeChat package. Its prepay id is the
        // server's trade number, which always begins with T.
        val toWeChat = waitFor { shadowOf(pay).nextStartedActivity }
        assertEquals("com.tencent.mm", toWeChat.component!!.packageName)
        assertTrue(toWeChat.getStringExtra("_wxapi_payreq_prepayid")!!.startsWith("T"))

        // WeChat's answer is played by starting WXPayEntryActivity with an errCode 0 PayResp. This
        // answer is what brings the success toast, the flag and the closing of the pay screen.
        Robolectric.buildActivity(WXPayEntryActivity::class.java,
                weChatAnswer(WXPayEntryActivity::class.java, PayResp().apply { errCode = 0 })).setup()
        waitFor { ShadowToast.getTextOfLatestToast() == "支付成功" }
        assertEquals(1, SecFragment.isJustPayFlag)
        assertTrue(pay.isFinishing)
    }

    @Test
    fun cancelledOrFailedWeChatPaymentSaysSo() {
        // In the WeChat SDK, errCode -2 is a user cancel and -1 a general failure. Neither sets
        // the flag, and the entry activity finishes in both cases.
        for ((code, toast) in listOf(-2 to "取消支付", -1 to "支付失败")) {
            val payEntry = Robolectric.buildActivity(WXPayEntryActivity::class.java,
                    weChatAnswer(WXPayEntryActivity::class.java, PayResp().apply { errCode = code })).setup().get()
            waitFor { ShadowToast.getTextOfLatestToast() == toast }
            assertEquals(0, SecFragment.isJustPayFlag)
            assertTrue(payEntry.isFinishing)
        }
    }
}
