/*
 * Parses the server's JSON envelope of code, msg and data into a typed wrapper. The first overload
 * keeps only code and msg and sets an empty CommonDataModel. The second overload uses Gson to
 * decode data into the given DataFlag class. A JSONException is logged and the partly filled
 * wrapper is returned instead of being thrown.
 */
package com.lorrano.confession.networkservice.model

import android.text.TextUtils
import com.lorrano.confession.util.LogUtil
import com.google.gson.GsonBuilder
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

class DataWapper<T : DataWapper.DataFlag> {
    /**
     * Stays -1 when the string is not JSON or lacks a code key, because getInt throws and the
     * catch skips the rest.
     */
    var code: Int = -1
    lateinit var msg: String
    /**
     * Left uninitialised when data is absent or empty or the parse fails, so reading it then
     * throws UninitializedPropertyAccessException. The same holds for msg when the JSON itself is
     * invalid.
     */
    lateinit var data: T

    interface DataFlag : Serializable

    class CommonDataModel : DataFlag

    companion object {
        const val TAG = "DataWapper"
        fun getDataWapper(jsonStr: String): DataWapper<CommonDataModel> {
            LogUtil.info("DataWapper", "jsonStr : $jsonStr")
            val dataWapper = DataWapper<CommonDataModel>()
            try {
                val jsonObject = JSONObject(jsonStr)
                dataWapper.code = jsonObject.getInt("code")
                dataWapper.msg = jsonObject.optString("msg")
                dataWapper.data = CommonDataModel()
            } catch (e: JSONException) {
                LogUtil.error(TAG, "解析json error", e)
            }
            return dataWapper
        }

        fun <T : DataFlag> getDataWapper(jsonStr: String, dataCls: Class<T>): DataWapper<T> {
            LogUtil.info("DataWapper", "jsonStr : $jsonStr")
            val dataWapper = DataWapper<T>()
            try {
                val jsonObject = JSONObject(jsonStr)
                dataWapper.code = jsonObject.getInt("code")
                dataWapper.msg = jsonObject.optString("msg")
                val dataStr = jsonObject.optString("data")
                if (!TextUtils.isEmpty(dataStr)) {
                    val gsonBuilder = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm")
                    val gson = gsonBuilder.create()
                    dataWapper.data = gson.fromJson(dataStr, dataCls)
                }

            } catch (e: JSONException) {
                LogUtil.error(TAG, "解析json error", e)
            }
            return dataWapper
        }
    }
}
