/*
 * Handles the WeChat SDK's reply to a login (auth) request and trades the returned code with the
 * app's own server for the user's info. onCreate adds the activity to CommonUtil and creates the
 * API, then hands the launching intent to the SDK, which calls back onResp or onReq on this
 * activity; onNewIntent does the same for later intents. A successful SendAuth reply passes its
 * code to MyAsyncTask, which shows a progress dialog, calls loginByWechat on a background thread,
 * then on the main thread saves the parsed user info and sets SecFragment.isJustLoginFlag. A
 * denied or cancelled reply shows a toast and calls CommonUtil.finishActivities().
 */
package com.lorrano.confession.wxapi

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity

import com.lorrano.confession.SecFragment
import com.lorrano.confession.networkservice.AlipayAndWechatService
import com.lorrano.confession.networkservice.model.DataWapper
import com.lorrano.confession.networkservice.model.UserInfoModel
import com.lorrano.confession.util.CommonUtil
import com.lorrano.confession.util.LogUtil
import com.lorrano.confession.util.NetManager
import com.lorrano.confession.util.UIUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.lang.ref.WeakReference

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    /**
     * Stays null until regToWx runs in onCreate, so onNewIntent uses a safe call and skips the SDK
     * when it is unset.
     */
    private var wechatApi: IWXAPI? = null

    override fun onResp(resp: BaseResp?) {
        if (resp == null) {
            throw NullPointerException()
        }
        // Only ERR_OK, ERR_AUTH_DENIED and ERR_USER_CANCEL are handled. Any other code shows no toast and finishes nothing.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            LogUtil.info(TAG, "用户同意授权")
            if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
                // The cast only holds because the type check above confirms a COMMAND_SENDAUTH
                // reply.
                val code = (resp as SendAuth.Resp).code
                LogUtil.info(TAG, "code " + code)
                MyAsyncTask(this@WXEntryActivity).execute(code)
            }
        } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            LogUtil.info(TAG, "用户拒绝授权, " + resp.errStr)
            UIUtil.showToast("取消登录")
            CommonUtil.finishActivities()
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            LogUtil.info(TAG, "用户取消授权, " + resp.errStr)
            UIUtil.showToast("取消登录")
            CommonUtil.finishActivities()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CommonUtil.addActivity(this)
        regToWx()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the new one, not the launching
        // one.
        setIntent(intent)
        wechatApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {

    }

    private fun regToWx() {
        wechatApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        wechatApi!!.registerApp("YOUR_WECHAT_APP_ID")
        // Passes the launching intent to the SDK, which dispatches it to this handler's onReq or
        // onResp.
        wechatApi!!.handleIntent(intent, this)
    }

    /**
     * Holds the activity only through a WeakReference, and every callback dereferences it with !!,
     * so it must be built with the activity constructor, not the empty one.
     */
    class MyAsyncTask : AsyncTask<String, Void, String> {

        var context: WeakReference<Activity>? = null

        constructor() : super()

        constructor(context: Activity) : this() {
            this.context = WeakReference(context)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            UIUtil.showProgressDialog(context!!.get()!!)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // doInBackground returns an empty string for every failure, so this empty check is
            // what tells success from failure.
            if (!TextUtils.isEmpty(result)) {
                LogUtil.info(TAG, "wechat login result : " + result!!)
                val dataWapper = DataWapper.getDataWapper(result, UserInfoModel::class.java)
                CommonUtil.saveMyUserInfo(context!!.get()!!, dataWapper.data)
                UIUtil.showToast("登录成功")
                SecFragment.isJustLoginFlag = 1
            } else {
                UIUtil.showToast("登录失败")
            }
            // Runs after both branches, and hands a cancel listener that calls
            // CommonUtil.finishActivities().
            UIUtil.dismissProgressDialog(DialogInterface.OnCancelListener { CommonUtil.finishActivities() })
        }

        /**
         * Returns the raw body only when the call succeeds with exactly status 200; for example, a
         * 201 or 500 reply, or any thrown exception, gives an empty string.
         */
        override fun doInBackground(vararg params: String): String {
            val retrofit = NetManager.getInsatance(context!!.get()!!.application).createRetrofitService(AlipayAndWechatService::class.java)
            try {
                val response = retrofit.loginByWechat(params[0]).execute()
                if (response.isSuccessful && response.code() == 200) {
                    return response.body()!!.string()
                }
            } catch (e: Exception) {
                LogUtil.error(TAG, "微信登录--登录自己服务器失败", e)
            }

            return ""
        }
    }

    companion object {
        const val TAG = "WXEntryActivity"
    }
}
