package com.lorrano.confession

import com.lorrano.confession.networkservice.ConfessionService
import com.lorrano.confession.networkservice.UserService
import com.lorrano.confession.networkservice.model.ConfessionListModel
import com.lorrano.confession.networkservice.model.DataWapper
import com.lorrano.confession.networkservice.model.UserInfoModel
import com.lorrano.confession.util.NetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class NetManagerTest : AppTest() {

    @Test
    fun everyRequestCarriesTheStoredUser() {
        val me = login("alice")
        val response = NetManager.getInsatance(app).createRetrofitService(UserService::class.java).getCoinsInfo().execute()
        val dataWapper = DataWapper.getDataWapper(response.body()!!.string(), UserInfoModel::class.java)
        assertEquals(0, dataWapper.code)
        assertEquals(me.uid, dataWapper.data.uid)
        assertEquals("alice", dataWapper.data.nickName)
    }

    @Test
    fun aRequestWithoutALoginIsRefused() {
        val response = NetManager.getInsatance(app).createRetrofitService(UserService::class.java).getCoinsInfo().execute()
        val dataWapper = DataWapper.getDataWapper(response.body()!!.string())
        assertNotEquals(0, dataWapper.code)
        assertEquals("请先登录", dataWapper.msg)
    }

    @Test
    fun confessionCallsNoScreenUsesStayCallable() {
        val service = NetManager.getInsatance(app).createRetrofitService(ConfessionService::class.java)
        login("alice")
        val sent = DataWapper.getDataWapper(service.sendConfession("bob", "13800000000", "对不起", 1, "").execute().body()!!.string(),
                ConfessionListModel.UserConfession::class.java)
        val cid = sent.data.confessionId!!
        val mine = DataWapper.getDataWapper(service.getMyConfession(cid).execute().body()!!.string(), ConfessionListModel.UserConfession::class.java)
        assertEquals("对不起", mine.data.confessionContent)

        login("bob")
        val common = DataWapper.getDataWapper(service.getCommonConfessionList(0).execute().body()!!.string(), ConfessionListModel::class.java)
        assertEquals(listOf(cid), common.data.userConfessionList.map { it.confessionId })
        val one = DataWapper.getDataWapper(service.getCommonConfession(cid).execute().body()!!.string(), ConfessionListModel.UserConfession::class.java)
        assertEquals("alice", one.data.user!!.nickName)
        assertNotEquals(0, DataWapper.getDataWapper(service.getMyConfession(cid).execute().body()!!.string()).code)
    }
}
