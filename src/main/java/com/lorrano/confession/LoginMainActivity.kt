package com.lorrano.confession

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.alipay.sdk.app.AuthTask
import com.lorrano.confession.networkservice.AlipayAndWechatService
import com.lorrano.confession.networkservice.model.AlipayAuthInfoModel
import com.lorrano.confession.networkservice.model.DataWapper
import com.lorrano.confession.networkservice.model.UserInfoModel
import com.lorrano.confession.util.AndroidUtil
import com.lorrano.confession.util.CommonUtil
import com.lorrano.confession.util.LogUtil
import com.lorrano.confession.util.NetManager
import com.lorrano.confession.util.UIUtil
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Login by WeChat (answered in wxapi.WXEntryActivity) or by Alipay.
 */
class LoginMainActivity : BaseActivity() {

    private var wxApi: IWXAPI? = null

    override fun onBackPressed() {
        super.onBackPressed()
        // Pairs with addActivity in onCreate.
        CommonUtil.removeActivity(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Tracked so the login answers close this screen through finishActivities().
        CommonUtil.addActivity(this)
        if (intent.getBooleanExtra("needShowLoginTip", false)) {
            findViewById<TextView>(R.id.tvLoginTip).visibility = View.VISIBLE
        }
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        wxApi!!.registerApp("YOUR_WECHAT_APP_ID")
        findViewById<LinearLayout>(R.id.doWechatLogin).setOnClickListener {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            wxApi!!.sendReq(req)
        }
        findViewById<LinearLayout>(R.id.doAlipayLogin).setOnClickListener {
            alipayLogin()
        }
    }

    private fun alipayLogin() {
        AndroidUtil.runOnThread(Runnable {
            val view = findViewById<LinearLayout>(R.id.doAlipayLogin)
            try {
                UIUtil.showProgressDialog(this)
                val service = NetManager.getInsatance(application).createRetrofitService(AlipayAndWechatService::class.java)
                val authResponse = service.getAuthInfo().execute()
                if (!authResponse.isSuccessful || authResponse.code() != 200) {
                    UIUtil.showSnackbarAndCancelProgressDialog(view, "网络异常")
                    return@Runnable
                }
                val authInfo = DataWapper.getDataWapper(authResponse.body()!!.string(), AlipayAuthInfoModel::class.java)
                if (authInfo.code != 0) {
                    UIUtil.showSnackbarAndCancelProgressDialog(view, authInfo.msg)
                    return@Runnable
                }
                // authV2 blocks until the Alipay app answers, so it runs on this worker thread.
                val authResult = AuthTask(this).authV2(authInfo.data.authInfo, true)
                when (authResult["resultStatus"]?.toInt()) {
                    9000 -> {
                        val result = authResult["result"]!!
                        val loginResponse = service.alipayLogin(CommonUtil.getUriQueryParam(result, "auth_code"),
                                CommonUtil.getUriQueryParam(result, "user_id"),
                                CommonUtil.getUriQueryParam(result, "alipay_open_id")).execute()
                        if (loginResponse.isSuccessful && loginResponse.code() == 200) {
                            val dataWapper = DataWapper.getDataWapper(loginResponse.body()!!.string(), UserInfoModel::class.java)
                            if (dataWapper.code == 0) {
                                CommonUtil.saveMyUserInfo(this, dataWapper.data)
                                SecFragment.isJustLoginFlag = 1
                                UIUtil.showToast("登录成功")
                                UIUtil.dismissProgressDialog(DialogInterface.OnCancelListener { CommonUtil.finishActivities() })
                            } else {
                                UIUtil.showSnackbarAndCancelProgressDialog(view, dataWapper.msg)
                            }
                        } else {
                            UIUtil.showSnackbarAndCancelProgressDialog(view, "网络异常")
                        }
                    }
                    4000 -> UIUtil.showSnackbarAndCancelProgressDialog(view, "支付宝系统异常")
                    6001 -> UIUtil.showSnackbarAndCancelProgressDialog(view, "取消登录")
                    6002 -> UIUtil.showSnackbarAndCancelProgressDialog(view, "网络连接出错")
                }
            } catch (e: Exception) {
                LogUtil.error(TAG, "alipayLogin()", e)
                UIUtil.showSnackbarAndCancelProgressDialog(view, "请求服务器失败")
            }
        })
    }

    companion object {
        const val TAG = "LoginMainActivity"
    }
}
