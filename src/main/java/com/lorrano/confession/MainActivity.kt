package com.lorrano.confession

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle

import com.lorrano.confession.networkservice.CommonService
import com.lorrano.confession.networkservice.UserService
import com.lorrano.confession.networkservice.model.DataWapper
import com.lorrano.confession.networkservice.model.HasUnreadMsgModel
import com.lorrano.confession.networkservice.model.VersionInfoModel
import com.lorrano.confession.util.AndroidUtil
import com.lorrano.confession.util.CommonUtil
import com.lorrano.confession.util.LogUtil
import com.lorrano.confession.util.NetManager
import com.lorrano.confession.util.UIUtil

/**
 * The launcher. It hosts the "me" tab, loads the unread state and checks for a newer version.
 */
class MainActivity : BaseActivity() {

    companion object {
        const val TAG = "MainActivity"
    }

    // Opens the installer once the apk that the update dialog enqueued has been downloaded.
    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AndroidUtil.installApk(context, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadCompleteReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadCompleteReceiver, filter)
        }
        if (CommonUtil.getMyUserInfo(this) != null) {
            loadUnreadInfo()
        }
        checkVersion()
    }

    override fun onDestroy() {
        unregisterReceiver(downloadCompleteReceiver)
        super.onDestroy()
    }

    fun loadUnreadInfo() {
        AndroidUtil.runOnThread(Runnable {
            try {
                val response = NetManager.getInsatance(application).createRetrofitService(UserService::class.java).hasUnreadMsg().execute()
                if (response.isSuccessful && response.code() == 200) {
                    val dataWapper = DataWapper.getDataWapper(response.body()!!.string(), HasUnreadMsgModel::class.java)
                    if (dataWapper.code == 0) {
                        CommonUtil.setHasUnreadMsg(dataWapper.data.hasUnreadMsg == true)
                        runOnUiThread {
                            (supportFragmentManager.findFragmentById(R.id.secFragment) as SecFragment).showRedDot()
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtil.error(TAG, "loadUnreadInfo()", e)
            }
        })
    }

    private fun checkVersion() {
        AndroidUtil.runOnThread(Runnable {
            try {
                val response = NetManager.getInsatance(application).createRetrofitService(CommonService::class.java).checkVersionInfo().execute()
                if (response.isSuccessful && response.code() == 200) {
                    val dataWapper = DataWapper.getDataWapper(response.body()!!.string(), VersionInfoModel::class.java)
                    val ownVersion = packageManager.getPackageInfo(packageName, 0).versionName.toFloat()
                    if (dataWapper.code == 0 && dataWapper.data.lastVersion!! > ownVersion) {
                        runOnUiThread {
                            UIUtil.showUpdateInfoDialog(this, dataWapper.data)
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtil.error(TAG, "checkVersion()", e)
            }
        })
    }
}
