/*
 * Holds the latest version, its download URL and a JSON-array string of change notes, which
 * getVersionInfoList lists.
 */
package com.lorrano.confession.networkservice.model

import org.json.JSONArray

class VersionInfoModel : DataWapper.DataFlag {
    var lastVersion:Float? = null
    var versionInfo:String? = null
    var apkDownloadUrl:String? = null

    /**
     *  获取更新的信息列表
     *  json格式转java集合
     */
    fun getVersionInfoList():List<String> {
        // A malformed versionInfo makes JSONArray throw JSONException, which reaches the caller
        // uncaught.
        val array = JSONArray(versionInfo)
        val len = array.length()
        val mList = mutableListOf<String>()
        for (i in 0 until len) {
            mList.add(array.getString(i))
        }
        return mList
    }
}
