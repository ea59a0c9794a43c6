/*
 * Shows snackbars, toasts and a single progress dialog from any thread by posting the work to a
 * main-looper handler, and converts dip to pixels. The dialog field holds the one shared progress
 * dialog: the show methods replace it, and dismissProgressDialog cancels and clears it 300 ms
 * later. Because both are posted to the same handler, a dismiss that follows a show still finds
 * the dialog. It also builds the update prompt from a VersionInfoModel, and a non-cancelable
 * permission dialog that opens this app's system settings page.
 */
package com.lorrano.confession.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.lorrano.confession.R
import com.lorrano.confession.networkservice.model.VersionInfoModel
import com.google.android.material.snackbar.Snackbar

object UIUtil {
    const val TAG = "UIUtil"
    /**
     * Bound to the main looper so that UI calls made from network or worker threads still run on
     * the UI thread.
     */
    private val handler : Handler = Handler(Looper.getMainLooper())
    var dialog : MaterialDialog? = null

    fun showSnackbar(view : View, text : String) {
        handler.post {
            Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * The snackbar is posted at once while the dismissal waits 300 ms, so the snackbar appears
     * while the progress dialog is still up.
     */
    fun showSnackbarAndCancelProgressDialog(view : View, text : String){
        dismissProgressDialog(null)
        showSnackbar(view,text)
    }

    fun showToast(msg : String){
        handler.post {
            Toast.makeText(AndroidUtil.appCtx, msg, Toast.LENGTH_SHORT).show()
        }
    }

    fun showProgressDialog(activity: Activity, msg:String) {
        handler.post{
            dialog = MaterialDialog(activity)
                .customView(R.layout.progress_dialog).apply {
                    findViewById<TextView>(R.id.dialogMsg).text = msg
                }
                .apply { show() }
        }
    }

    fun showProgressDialog(activity:Activity){
        handler.post {
            dialog = MaterialDialog(activity).customView(R.layout.progress_dialog)
            dialog!!.show()
        }
    }

    fun dismissProgressDialog(cb: DialogInterface.OnCancelListener?){
        // FIXME: 这个延迟如何优化
            handler.postDelayed({
                LogUtil.info(TAG,"dismissProgressDialog()")
                // The listener is attached just before cancel so that it runs for this
                // cancellation.
                dialog?.setOnCancelListener(cb)
                dialog?.cancel()
                dialog = null
            },300)
    }

    fun dip2px(context: Context,dipValue:Float) : Int{
        val scale = context.resources.displayMetrics.density

        // Adding 0.5 rounds to the nearest pixel: 10 dip at density 1.5 gives 15.5, truncated to
        // 15, and 3.3 dip gives 5.45, so 5.
        return (dipValue*scale + 0.5f).toInt()
    }

    fun dip2px(dipValue : Float):Int {
        val scale = AndroidUtil.appCtx!!.resources.displayMetrics.density

        return (dipValue*scale + 0.5f).toInt()
    }

    fun showUpdateInfoDialog(activity: Activity, versionInfo: VersionInfoModel){

        // Joins the version notes with newlines; each note gets a leading newline and the first
        // one is dropped, so notes a and b give "a\nb".
        var infoStr = ""
        versionInfo.getVersionInfoList().forEach {
            infoStr+= "\n"+it
        }
        if (infoStr.isNotEmpty()) {
            infoStr = infoStr.substring(1)
        }

        MaterialDialog(activity).show{
            title(text = "检测到有更好的版本")
            message(text = infoStr)
            positiveButton(text = "升级") {
                // Downloads the APK only when the system download manager is available;
                // apkDownloadUrl must be non-null here.
                if(AndroidUtil.checkDownloadManagerEnable(activity)) {
                    AndroidUtil.download(activity,versionInfo.apkDownloadUrl!!,"titletttt","contentcccc")
                } else{
                    UIUtil.showToast("请开启下载管理器")
                }
            }

            negativeButton(text = "稍后提醒") {
                it.dismiss()
            }
        }
    }

    fun showForceDialog(activity: Activity){
        MaterialDialog(activity).show {
            message(text = "需要授权以正常使用APP")
            cancelOnTouchOutside(false)
            // Neither back nor an outside tap closes this dialog, so the user must either go to
            // settings or leave the activity.
            cancelable(false)
            positiveButton(text = "去设置") {
                activity.startActivity(getAppDetailSettingIntent())
                this.cancel()
            }
            negativeButton {
                this.cancel()
                activity.finish()
            }
        }
    }



    private fun getAppDetailSettingIntent() : Intent {
        var intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Builds the app details settings intent for this package; the older branch targets the
        // settings app's InstalledAppDetails screen by class name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
            intent.setData(Uri.fromParts("package",AndroidUtil.appCtx!!.packageName,null))
        } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW)
            intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails")
            intent.putExtra("com.android.settings.ApplicationPkgName",AndroidUtil.appCtx!!.packageName)
        }

        return intent
    }
}
