/*
 * Lets the user top up coins by entering an amount in yuan and paying with Alipay or WeChat Pay. A
 * click on either pay row opens one input dialog whose confirm handler checks the amount and sends
 * it to createAlipayOrder or createWxPayOrder. Both methods ask the server for signed order data
 * on a worker thread, showing a progress dialog meanwhile. Alipay orders then go through PayTask
 * in alipayAddMoney, and WeChat orders go through wxApi. The dialog kept in addCoinDialog is
 * closed only once an order or payment succeeds.
 */
package com.lorrano.confession

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input
import com.alipay.sdk.app.PayTask
import com.lorrano.confession.networkservice.AlipayAndWechatService
import com.lorrano.confession.networkservice.model.AlipayOrderSignInfoModel
import com.lorrano.confession.networkservice.model.AlipayResultModel
import com.lorrano.confession.networkservice.model.DataWapper
import com.lorrano.confession.networkservice.model.WechatPreOrderInfoModel
import com.lorrano.confession.util.AndroidUtil
import com.lorrano.confession.util.CommonUtil
import com.lorrano.confession.util.LogUtil
import com.lorrano.confession.util.NetManager
import com.lorrano.confession.util.UIUtil
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class PayMainActivity : BaseActivity() {

    /**
     * Holds the most recently shown amount dialog, so the success paths, which run later from
     * other methods, can cancel it.
     */
    var addCoinDialog: MaterialDialog? = null

    /**
     * Created and registered in onCreate; createWxPayOrder later uses it to hand the signed PayReq
     * to WeChat.
     */
    private var wxApi: IWXAPI? = null

    override fun onBackPressed() {
        super.onBackPressed()
        // Mirrors the addActivity call in onCreate; alipayAddMoney makes the same call after a
        // successful payment before finishing.
        CommonUtil.removeActivity(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        CommonUtil.addActivity(this)
        // The same app id string is passed to createWXAPI and registerApp; registration happens
        // here, before any sendReq call.
        this.wxApi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", false)
        wxApi!!.registerApp("WECHAT_APP_ID_PLACEHOLDER")
        // the view tag holds the pay type: 1 Alipay, 2 WeChat
        findViewById<LinearLayout>(R.id.doAlipayAddMoney).tag = 1
        findViewById<LinearLayout>(R.id.doAlipayAddMoney).setOnClickListener {
            showInputDialog(it.tag as Int)
        }
        findViewById<LinearLayout>(R.id.doWXPay).tag = 2
        findViewById<LinearLayout>(R.id.doWXPay).setOnClickListener {
            showInputDialog(it.tag as Int)
        }
    }

    /**
     * Because noAutoDismiss is set, a failed check leaves the dialog open with a snackbar, and the
     * user can correct the amount.
     */
    fun showInputDialog(payType: Int) {
        val dialog = MaterialDialog(this)
        dialog.title(R.string.add_coin)
        dialog.message(R.string.add_coin_description)
        dialog.input(hint = "元", inputType = InputType.TYPE_CLASS_NUMBER)
        dialog.positiveButton(R.string.confirm, click = { materialDialog ->
            val amountString = materialDialog.getInputField().text.toString()
            if (TextUtils.isEmpty(amountString)) {
                UIUtil.showSnackbar(materialDialog.getInputField(), "请输入金额")
                return@positiveButton
            }
            if (amountString.startsWith("0")) {
                UIUtil.showSnackbar(materialDialog.getInputField(), "请输入正确金额")
                return@positiveButton
            }
            try {
                // The same text is parsed per pay type: "50" becomes 50.0 for Alipay and 50 for
                // WeChat. A value too large for Int, such as "99999999999", throws
                // NumberFormatException and lands in the catch below.
                if (payType == 1) {
                    //支付宝
                    createAlipayOrder(amountString.toDouble())
                } else if (payType == 2) {
                    //微信
                    createWxPayOrder(amountString.toInt())
                }

            } catch (e: Exception) {
                UIUtil.showSnackbar(materialDialog.getInputField(), "请输入正确金额")
            }

        })
        dialog.negativeButton(R.string.cancel, click = { materialDialog ->
            materialDialog.cancel()
        })
        dialog.noAutoDismiss()
        dialog.show()
        addCoinDialog = dialog
    }

    /**
     * Runs the order request synchronously via execute() inside runOnThread, so the network call
     * stays off the UI thread. UI work after it is sent back with runOnUiThread or through UIUtil.
     */
    fun createWxPayOrder(amount: Int) {
        AndroidUtil.runOnThread {
            try {
                UIUtil.showProgressDialog(this)
                val response = NetManager.getInsatance(application)
                        .createRetrofitService(AlipayAndWechatService::class.java)
                        .getWechatOrderSignInfo(amount)
                        .execute()

                // A failed HTTP response, a non-zero server code and any thrown exception all end
                // in a snackbar plus closing the progress dialog, so the spinner never stays up on
                // these paths.
                if (response.isSuccessful && response.code() == 200) {
                    val orderSignInfoString = response.body()!!.string()
                    LogUtil.info(TAG, "createWxPayOrder success. $orderSignInfoString")
                    val wechatOrderSigninInfo: DataWapper<WechatPreOrderInfoModel> =
                            DataWapper.getDataWapper(orderSignInfoString,
                                    WechatPreOrderInfoModel::class.java)
                    if (wechatOrderSigninInfo.code == 0) {
                        //调微信支付
                        runOnUiThread {
                            addCoinDialog?.cancel()
                            UIUtil.dismissProgressDialog(null)
                            val req = PayReq()
                            req.appId = wechatOrderSigninInfo.data.appId;
                            req.nonceStr = wechatOrderSigninInfo.data.nonceStr;
                            req.partnerId = wechatOrderSigninInfo.data.partnerId;
                            req.prepayId = wechatOrderSigninInfo.data.prepayId;
                            req.sign = wechatOrderSigninInfo.data.sign;
                            req.timeStamp = wechatOrderSigninInfo.data.timeStamp;
                            req.packageValue = wechatOrderSigninInfo.data.packageValue;
                            wxApi!!.sendReq(req)
                        }
                    } else {
                        UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doWXPay), wechatOrderSigninInfo.msg)
                    }
                } else {
                    LogUtil.error(TAG, "createWxPayOrder fail. ${response.body()!!.string()}")
                    UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doWXPay), "服务器异常")
                }
            } catch (e: Exception) {
                LogUtil.error(TAG, "createWxPayOrder fail. ", e)
                UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doWXPay), "服务器异常")
            }

        }
    }

    /**
     * Wraps the request in a Runnable so that return@Runnable can leave early when execute()
     * throws. That failure gets its own message ("请求服务器失败1"), separate from later errors caught by
     * the outer catch ("请求服务器失败2").
     */
    fun createAlipayOrder(amount: Double) {
        LogUtil.info(TAG, "addMoney()")
        val createAlipayOrder = Runnable {
            try {
                UIUtil.showProgressDialog(this)
                val service: AlipayAndWechatService = NetManager.getInsatance(application)
                        .createRetrofitService(AlipayAndWechatService::class.java)
                val response = try {
                    service
                            .getAlipayOrderSignInfo(amount)
                            .execute()
                } catch (e: Exception) {
                    LogUtil.error(TAG, "获取订单信息失败", e)
                    UIUtil.showSnackbarAndCancelProgressDialog(
                            findViewById<LinearLayout>(R.id.doAlipayAddMoney), "请求服务器失败1")
                    return@Runnable
                }
                // Both non-success and non-200 responses give the same "网络异常" message; only a 200
                // body is parsed into a DataWapper.
                if (response.isSuccessful) {
                    if (response.code() == 200) {
                        val result = response.body()!!.string()
                        LogUtil.info(TAG, "response string : $result")
                        val wapper: DataWapper<AlipayOrderSignInfoModel> = DataWapper.getDataWapper(result,
                                AlipayOrderSignInfoModel::class.java)
                        // Server code 0 carries the signed order string, code 1 shows the server's
                        // own msg, and code 2 shows a generic server error.
                        if (wapper.code == 0) {
                            val orderSignInfo = wapper.data.orderSignInfo
                            LogUtil.info(TAG, "orderSigninfo : $orderSignInfo")
                            // Called from this worker thread, so the PayTask call in
                            // alipayAddMoney also runs off the UI thread.
                            alipayAddMoney(orderSignInfo!!)
                        } else if (wapper.code == 1) {
                            UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doAlipayAddMoney), wapper.msg)
                        } else if (wapper.code == 2) {
                            UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doAlipayAddMoney), "服务器异常")
                        }
                    } else {
                        UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doAlipayAddMoney), "网络异常")
                    }
                } else {
                    UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doAlipayAddMoney), "网络异常")
                }
            } catch (e: Exception) {
                LogUtil.error(TAG, "addMoney()", e)
                UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doAlipayAddMoney), "请求服务器失败2")
            }
        }
        AndroidUtil.runOnThread(createAlipayOrder)
    }

    /**
     * Reads the map returned by payV2. resultStatus 9000 leads to parsing the JSON "result" and
     * switching on its trade response code, while 4000, 6001 and 6002 each map straight to a
     * message. A non-numeric status or an unparsable result throws, and the catch in
     * createAlipayOrder handles it.
     */
    fun alipayAddMoney(orderSignInfo: String) {
        val alipay = PayTask(this)
        val mResultMap = alipay.payV2(orderSignInfo, true)
        // A missing "resultStatus" key gives null, which fails every branch below.
        val resultStatus = mResultMap["resultStatus"]?.toInt()
        if (resultStatus != null && resultStatus == 9000) {
            val result = mResultMap["result"]
            LogUtil.info(TAG, "result " + result)
            val alipayResult = Gson().fromJson(result, AlipayResultModel::class.java)
            val response = alipayResult.alipay_trade_app_pay_response
            // Only 10000 closes the dialogs and the activity; each listed failure code shows its
            // own Alipay message and keeps the page open so the user can retry.
            when (response!!.code.toInt()) {
                10000 -> {
                    //支付成功
                    addCoinDialog?.cancel()
                    SecFragment.isJustPayFlag = 1
                    UIUtil.showToast("支付成功")
                    // The activity is removed and finished only in the callback passed to
                    // dismissProgressDialog, so finishing waits until the dismissal has been
                    // handled.
                    UIUtil.dismissProgressDialog {
                        CommonUtil.removeActivity(this)
                        finish()
                    }
                }
                20000 -> {
                    UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doAlipayAddMoney), "支付失败，支付宝：支付宝服务暂不可用")
                }
                20001 -> {
                    UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doAlipayAddMoney), "支付失败，支付宝：支付宝授权不足")
                }
                40001 -> {
                    UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doAlipayAddMoney), "支付失败，支付宝：缺少必选参数")
                }
                40002 -> {
                    UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doAlipayAddMoney), "支付失败，支付宝：非法的参数")
                }
                40004 -> {
                    UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doAlipayAddMoney), "支付失败，支付宝：业务处理失败")
                }
                40006 -> {
                    UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doAlipayAddMoney), "支付失败，支付宝：权限不足")
                }
            }
        } else if (resultStatus != null && resultStatus == 4000) {
            UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doAlipayAddMoney), "支付宝系统异常")
        } else if (resultStatus != null && resultStatus == 6001) {
            UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doAlipayAddMoney), "取消支付")
        } else if (resultStatus != null && resultStatus == 6002) {
            UIUtil.showSnackbarAndCancelProgressDialog(findViewById<LinearLayout>(R.id.doAlipayAddMoney), "网络连接出错")
        }
    }

    companion object {
        /**
         * Log tag shared by every LogUtil call in this activity.
         */
        const val TAG = "PayMainActivity"
    }

}
