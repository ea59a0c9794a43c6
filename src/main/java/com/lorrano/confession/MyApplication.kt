package com.lorrano.confession

import android.app.Application
import android.os.Handler

import com.lorrano.confession.networkservice.UserService
import com.lorrano.confession.networkservice.model.DataWapper
import com.lorrano.confession.util.AndroidUtil
import com.lorrano.confession.util.CommonUtil
import com.lorrano.confession.util.LogUtil
import com.lorrano.confession.util.NetManager

class MyApplication : Application() {

    companion object {
        const val TAG = "MyApplication"
    }

    override fun onCreate() {
        super.onCreate()
        AndroidUtil.init(Handler(), this)
    }

    /**
     * Tells the server that the user has read the messages, then clears the stored unread flag.
     */
    fun reportReaded() {
        AndroidUtil.runOnThread(Runnable {
            try {
                val response = NetManager.getInsatance(this).createRetrofitService(UserService::class.java).setUnreadMsgReaded().execute()
                if (response.isSuccessful && response.code() == 200 && DataWapper.getDataWapper(response.body()!!.string()).code == 0) {
                    CommonUtil.setHasUnreadMsg(false)
                }
            } catch (e: Exception) {
                LogUtil.error(TAG, "reportReaded()", e)
            }
        })
    }
}
