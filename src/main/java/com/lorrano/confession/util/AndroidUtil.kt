/*
 * Holds process-wide Android helpers whose shared state (application, its context, a handler) must
 * be filled by init before use; hideKeyboard and the context-free helpers in CommonUtil and
 * LogUtil read appCtx. Images load through Glide, and background tasks run on a pool created on
 * first use. The update flow is: checkDownloadManagerEnable, then download to enqueue the file
 * into public Downloads, then installApk with the id that download returned.
 */
package com.lorrano.confession.util

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.lorrano.confession.MyApplication
import com.lorrano.confession.R

import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The object keeps a Context in a static field for the life of the process, which this suppression
 * silences lint about.
 */
@SuppressLint("StaticFieldLeak")
object AndroidUtil {
    var app: MyApplication? = null
    /**
     * Null until init runs, so callers that force-unwrap it throw if init has not been called.
     */
    var appCtx: Context? = null
    var handler: Handler? = null
    var executorService: ExecutorService? = null

    fun init(handler: Handler, app: MyApplication) {
        this.handler = handler
        this.app = app
        this.appCtx = app.applicationContext
    }

    /**
     * Strings starting with http, in any case, are loaded as given. Anything else is treated as an
     * avatar id and expanded to a sized URL with viewWH as both width and height, so id abc with
     * 80 requests 80 by 80. Both paths show the same placeholder while loading.
     */
    fun setImageView(imgId: String, imageView: ImageView, viewWH: Int) {
        if (imgId.startsWith("http", true)) {
            Glide.with(imageView)
                    .load(imgId)
                    .placeholder(R.mipmap.kaka22)
                    .into(imageView)
        } else {
            Glide.with(imageView)
                    .load(CommonUtil.getAvatarUrl(imgId, viewWH, viewWH))
                    .placeholder(R.mipmap.kaka22)
                    .into(imageView)
        }
    }

    /**
     * At most three tasks run at once; further runnables wait in the pool's queue.
     */
    fun runOnThread(runnable: Runnable) {
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(3)
        }
        executorService!!.execute(runnable)
    }

    /**
     * Returns the MAC of the interface named wlan0, matched case-insensitively, as colon-separated
     * upper-case hex pairs; bytes 0x0A,0xFF give 0A:FF. Returns an empty string if wlan0 has no
     * hardware address. Returns the fixed fallback at the end if no interface matches or
     * enumeration throws.
     */
    fun getMacFromHardware(): String {
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            all.forEach { nif ->
                if (nif.name.equals("wlan0", true)) {
                    val macBytes = nif.hardwareAddress ?: return ""
                    val macAddress = StringBuilder()

                    macBytes.forEach { b ->
                        macAddress.append(String.format("%02X:", b))
                    }
                    // Drops the colon appended after the last byte; the check covers an empty
                    // address array.
                    if (macAddress.isNotEmpty()) {
                        macAddress.deleteCharAt(macAddress.length - 1)
                    }
                    return macAddress.toString()

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "02:00:00:00:00:00"
    }

    @SuppressLint("DefaultLocale")

    /**
     * 检测DownloadManager是否被禁用
     */
    fun checkDownloadManagerEnable(ctx: Context): Boolean {
        // Returns false when the downloads provider is in any of the three disabled states, after
        // opening its app-details page so the user can enable it. If that page cannot be resolved,
        // the general application list opens instead. A failed lookup also returns false. Default
        // and enabled states return true.
        try {
            val state = ctx.packageManager.getApplicationEnabledSetting("com.android.providers.downloads")
            // 可能的取值：
            //COMPONENT_ENABLED_STATE_DEFAULT 默认开启的
            //COMPONENT_ENABLED_STATE_ENABLED  已经开启的
            //COMPONENT_ENABLED_STATE_DISABLED 已关闭的
            //COMPONENT_ENABLED_STATE_DISABLED_USER 用户关闭的
            //COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED 使用前关闭的
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
//提醒用户启用并跳转到设置
                try {
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.parse("package:" + "com.android.providers.downloads")
                    ctx.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    ctx.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS))
                }

                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * 使用Android下载器，下载apk
     *
     * @param url     下载地址
     * @param title   标题
     * @param desc    描述
     * @param ctx     上下文对象
     * @return enqueue
     */
    fun download(ctx: Context, url: String, title: String, desc: String): Long {
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
        //设置可用的网络类型
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // Any earlier lorrano.apk is deleted first so the new download lands on that exact name;
        // the delete result is only logged.
        val oldApkFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "lorrano.apk")
        LogUtil.info("AndroidUtil","oldApkFile "+oldApkFile.absolutePath)
        val delete=oldApkFile.delete()
        LogUtil.info("AndroidUtil","删除老apk包 $delete")
        //设置文件存放目录
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "lorrano.apk")
        request.setTitle(title)
        request.setDescription(desc)
        request.setMimeType("application/vnd.android.package-archive")
        //扫描相关媒体。设置类型扫描
        request.allowScanningByMediaScanner()
        //在系统下载列表中可见
        request.setVisibleInDownloadsUi(true)

        //获取下载管理器服务
        val downloadManager = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as (DownloadManager)
        // The returned id is what installApk needs later; -1 with a toast means enqueue threw.
        try {
            return downloadManager.enqueue(request)
        } catch (e: Exception) {
            Toast.makeText(ctx, "找不到下载文件", Toast.LENGTH_SHORT).show()
            return -1
        }

    }

    /**
     * A null URI, meaning the id has no successfully downloaded file, is only logged. From Android
     * N the installer needs a read grant on the content URI. NEW_TASK lets a non-activity context
     * start it. If no app handles the intent, a toast asks for manual install.
     */
    fun installApk(context: Context, downloadApkId: Long) {
        //获取下载管理器服务
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as (DownloadManager)
        //通过downloadApkId拿到我们下载的APK文件的路径，用fileUri来保存
        val intent = Intent(Intent.ACTION_VIEW)
        val fileUri = downloadManager.getUriForDownloadedFile(downloadApkId)
        if (fileUri != null) {
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
            //兼容7.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //启用临时访问权限
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            } else {
                UIUtil.showToast("自动安装失败，请手动安装")
            }
        } else {
            LogUtil.error("AndroidUtil", "download error")
        }

    }

    /**
     * The field must be attached to a window for its token to be usable.
     */
    fun hideKeyboard(editText: EditText) {
        val imm = appCtx!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

}
