/*
 * Checks the version check MainActivity runs at start. The server's newest version is set before
 * the activity is built. A higher lastVersion leads to a dialog listing the versionInfo items, and
 * confirming it enqueues one DownloadManager request for apkDownloadUrl. A download-complete
 * broadcast for that request's id then starts an APK view intent. An equal version must show no
 * dialog, which the second test can only prove after the background work has ended.
 */
package com.lorrano.confession

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.lorrano.confession.networkservice.model.VersionInfoModel
import com.lorrano.confession.util.AndroidUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.ThreadPoolExecutor

class UpdateTest : AppTest() {

    /**
     * versionInfo is a JSON array in a string; the dialog shows its items one per line, as
     * "修复问题\n更快".
     */
    private fun newestVersion(version: Float) {
        server.version = VersionInfoModel().apply {
            lastVersion = version
            versionInfo = """["修复问题","更快"]"""
            apkDownloadUrl = server.url + "confession.apk"
        }
    }

    @Test
    fun aNewerVersionIsDownloadedAndInstalled() {
        // What a phone has: the download manager and a package installer.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.providers.downloads" })
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        shadowOf(app.packageManager).addActivityIfNotPresent(installer)
        shadowOf(app.packageManager).addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("application/vnd.android.package-archive")
        })
        newestVersion(1.1f)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The check runs off the main thread, so the dialog is awaited rather than read at once.
        val dialog = waitFor { ShadowDialog.getLatestDialog() as MaterialDialog? }
        assert(texts(dialog.window!!.decorView).contains("修复问题\n更快"))

        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        // The shadow's request id is not known in advance, so the first id from 0 to 9 with a
        // request is taken; requestCount 1 makes it the only one.
        val id = (0L..9L).first { downloads.getRequest(it) != null }
        val request = downloads.getRequest(id)
        assertEquals(server.url + "confession.apk", shadowOf(request).uri.toString())

        // The request is marked successful before the broadcast, so a query of that id finds a
        // finished download.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // The broadcast receiver runs on the main looper, so the looper is idled before the
        // install intent is read.
        ShadowLooper.idleMainLooper()
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun theSameVersionShowsNoDialog() {
        newestVersion(1.0f)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waiting until the executor has completed every task it took, then idling the looper for
        // anything those tasks posted, rules out a dialog that would only appear late.
        val pool = AndroidUtil.executorService as ThreadPoolExecutor
        waitFor { pool.completedTaskCount == pool.taskCount }
        ShadowLooper.idleMainLooper()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
