/*
 * Handles the WeChat SDK's payment result and reports it to the user. onCreate adds the activity
 * to CommonUtil, creates the API and hands the launching intent to the SDK, which calls back
 * onResp; onNewIntent repeats this for later intents. onResp shows a toast and sets
 * SecFragment.isJustPayFlag only on success.
 */
package com.lorrano.confession.wxapi

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.lorrano.confession.SecFragment
import com.lorrano.confession.util.CommonUtil
import com.lorrano.confession.util.LogUtil
import com.lorrano.confession.util.UIUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : AppCompatActivity(),
    IWXAPIEventHandler {
    private var api: IWXAPI? = null
    private val TAG = "WXPayEntryActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CommonUtil.addActivity(this)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        api!!.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {}

    override fun onResp(baseResp: BaseResp?) {
        LogUtil.info(TAG, "onPayFinish, errCode = " + baseResp?.errCode)

        // ERR_OK sets the pay flag to 1, and ERR_COMM is logged as a failure. A null
        // response or any other code is shown as a cancel.
        if (baseResp != null && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            UIUtil.showToast("支付成功")
            SecFragment.isJustPayFlag = 1
        } else if (baseResp != null && baseResp.errCode == BaseResp.ErrCode.ERR_COMM) {
            LogUtil.error(TAG, "支付失败")
            LogUtil.error(TAG, "onPayFinish, errStr = " + baseResp.errStr)
            UIUtil.showToast("支付失败")
        } else {
            UIUtil.showToast("取消支付")
        }
        // Runs after every branch, a null response included.
        CommonUtil.finishActivities()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so getIntent returns it instead of the launching one.
        setIntent(intent)
        api?.handleIntent(intent, this)
    }

}
