/*
 * Keeps the signed-in user and small flags in the default shared preferences, with an in-memory
 * copy of the user in front. saveMyUserInfo serializes the model with Java serialization,
 * Base64-encodes it and stores it under objStr. getMyUserInfo returns the cached copy, or decodes
 * that string once and caches it. cleanPreference wipes both. A stack of open activities lets
 * finishActivities close them all at once. The context-free overloads read AndroidUtil.appCtx, so
 * AndroidUtil.init must run first.
 */
package com.lorrano.confession.util

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Base64

import com.lorrano.confession.networkservice.model.UserInfoModel

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Stack

object CommonUtil {
    private var userInfoModel: UserInfoModel? = null
    /**
     * Holds each activity at most once, in insertion order; callers must remove destroyed
     * activities or they stay referenced here.
     */
    private val activies = Stack<Activity>()

    fun addActivity(act: Activity) {
        if (!activies.contains(act)) {
            activies.add(act)
        }
    }

    fun removeActivity(act: Activity) {
        activies.remove(act)
    }

    fun finishActivities(){
        for (act in activies){
            act.finish()
        }
        activies.clear()
    }

    fun cleanPreference(context: Context) {
        userInfoModel = null
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        // Clears every key, not only objStr, so the unread flag and saveString values go too. The
        // cache is reset first so getMyUserInfo cannot return the old user.
        settings.edit().clear().commit()
    }

    fun saveMyUserInfo(userInfoModel: UserInfoModel): Boolean {
        return saveMyUserInfo(AndroidUtil.appCtx!!, userInfoModel)
    }

    fun saveMyUserInfo(context: Context, userInfoModel: UserInfoModel): Boolean {
        // The cache is updated even if serialization fails, so a false result means the in-memory
        // user and the stored one differ until the next successful save.
        CommonUtil.userInfoModel = userInfoModel
        val userInfoModelObjStr = objectToString(userInfoModel)
        if (userInfoModelObjStr != null) {
            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            return settings.edit().putString("objStr", userInfoModelObjStr).commit()
        }
        return false
    }

    fun getMyUserInfo(): UserInfoModel? {
        return getMyUserInfo(AndroidUtil.appCtx!!)
    }

    fun getMyUserInfo(context: Context): UserInfoModel? {
        // Preferences are read only while the cache is empty. A string that fails to decode leaves
        // the cache null, so the next call retries.
        if (userInfoModel != null) {
            return userInfoModel
        } else {
            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            val userInfoModelObjStr = settings.getString("objStr", null)
            if (TextUtils.isEmpty(userInfoModelObjStr)) {
                return null
            } else {
                userInfoModel = stringToObject(userInfoModelObjStr!!)
                return userInfoModel
            }
        }
    }

    /**
     * Finds the first occurrence of paramName anywhere in uri and takes the text from one
     * character past it up to the next ampersand, or to the end if none follows. For a=1&b=22,
     * name b gives 22 and name a gives 1. A missing name gives an empty string.
     */
    fun getUriQueryParam(uri: String, paramName: String): String {
        var res: String? = null
        val paramStart = uri.indexOf(paramName, 0, false)
        if (paramStart < 0) {
            return ""
        }
        val arr = uri.toCharArray()
        for (i in paramStart until arr.size - 1) {
            if (arr[i] == '&') {
                res = uri.substring(paramStart + paramName.length + 1, i)
                break
            }
        }
        if (TextUtils.isEmpty(res)) {
            res = uri.substring(paramStart + paramName.length + 1, uri.length)
        }

        return res!!
    }

    /**
     * Puts the id and requested size into the image address and logs the result.
     */
    fun getAvatarUrl(avatarId: String, width: Int, height: Int): String {
        val url = "http://img.example/$avatarId?imageView2/0/w/$width/h/$height/format/jpg/interlace/0/q/90/ignore-error/1"
        LogUtil.info("CommonUtil", "avatar url : $url")
        return url
    }

    /**
     * Java serialization requires UserInfoModel and its fields to be serializable. On failure the
     * error is logged and null is returned; both streams close in finally either way.
     */
    fun objectToString(userInfoModel: UserInfoModel): String? {
        var byteArrayOut: ByteArrayOutputStream? = null
        var objectOut: ObjectOutputStream? = null
        try {
            byteArrayOut = ByteArrayOutputStream()
            objectOut = ObjectOutputStream(byteArrayOut)
            objectOut.writeObject(userInfoModel)
            return Base64.encodeToString(byteArrayOut.toByteArray(), Base64.DEFAULT)
        } catch (e: Exception) {
            LogUtil.error("CommonUtil", "objectToString(userInfoModel: UserInfoModel) exception", e)
        } finally {
            objectOut?.close()
            byteArrayOut?.close()
        }
        return null

    }

    /**
     * Reverses objectToString. Bad Base64, an incompatible serialized class or a stored object of
     * another type all reach the catch and return null.
     */
    fun stringToObject(str: String): UserInfoModel? {
        var byteArrayIn: ByteArrayInputStream? = null
        var objectIn: ObjectInputStream? = null
        try {
            byteArrayIn = ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT))
            objectIn = ObjectInputStream(byteArrayIn)
            return objectIn.readObject() as UserInfoModel//读取这个对象
        } catch (e: Exception) {
            LogUtil.error("CommonUtil", "stringToObject(str: String) exception", e)
        } finally {
            objectIn?.close()
            byteArrayIn?.close()
        }
        return null
    }

    fun setHasUnreadMsg(value: Boolean) {
        // Stored under hasUnreadMsg with a synchronous commit; getHasUnreadMsg reads it back as
        // false when it was never set.
        val settings = PreferenceManager.getDefaultSharedPreferences(AndroidUtil.appCtx)
        settings.edit().putBoolean("hasUnreadMsg", value).commit()
    }

    fun getHasUnreadMsg(): Boolean {
        val settings = PreferenceManager.getDefaultSharedPreferences(AndroidUtil.appCtx)
        return settings.getBoolean("hasUnreadMsg", false)
    }

    /**
     * Blank or whitespace-only values are skipped, leaving any existing value under key; the
     * Context overload writes whatever it gets.
     */
    fun saveString(key: String, str: String) {
        if (!isRealEmpty(str)) {
            saveString(AndroidUtil.appCtx!!, key, str)
        }
    }

    fun saveString(ctx: Context, key: String, str: String) {
        val settings = PreferenceManager.getDefaultSharedPreferences(ctx)
        settings.edit().putString(key, str).commit()
    }

    fun removeString(key: String) {
        val settings = PreferenceManager.getDefaultSharedPreferences(AndroidUtil.appCtx)
        settings.edit().remove(key).commit()
    }

    fun getString(key: String): String {
        return getString(AndroidUtil.appCtx!!, key)
    }

    /**
     * A missing key yields an empty string.
     */
    fun getString(ctx: Context, key: String): String {
        val settings = PreferenceManager.getDefaultSharedPreferences(ctx)
        return settings.getString(key,"")!!
    }

    /**
     * True for null, empty or whitespace-only text, such as three spaces.
     */
    fun isRealEmpty(str: String?): Boolean {
        if (str == null || str.isEmpty() || str.trim().isEmpty()) {
            return true
        }
        return false
    }
}
