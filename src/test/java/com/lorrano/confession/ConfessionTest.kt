package com.lorrano.confession

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lorrano.confession.networkservice.ConfessionService
import com.lorrano.confession.networkservice.model.CommentListModel
import com.lorrano.confession.networkservice.model.DataWapper
import com.lorrano.confession.util.CommonUtil
import com.lorrano.confession.util.NetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ConfessionTest : AppTest() {

    /** Opens the comments of [cid] and waits until they are loaded. */
    private fun detail(cid: String) = Robolectric.buildActivity(MessageDetailActivity::class.java,
            Intent(app, MessageDetailActivity::class.java).putExtra("cid", cid)).setup()
            .also { screen -> waitFor<Boolean> { screen.get().findViewById<MyListView>(R.id.myListView).headerViewsCount == 1 } }

    @Test
    fun myConfessionsShowRepliesAndLoadMorePages() {
        login("alice")
        val cids = (1..31).map { confess("告白 $it") }
        server.reply(cids.last(), "我原谅你")
        val list = Robolectric.buildActivity(MyConfessionActivity::class.java).setup().get()
        waitFor { list.datas.size == 30 }
        val listView = list.findViewById<MySwipeRefreshLayout>(R.id.mySwipeRefreshLayout).listView!!
        val replied = list.adapter!!.getView(0, null, listView)
        assertEquals("告白 31", replied.findViewById<TextView>(R.id.confessionContent).text.toString())
        assertEquals("我原谅你", replied.findViewById<TextView>(R.id.tvReplyContent).text.toString())
        assertEquals("13800000000 回应：", replied.findViewById<TextView>(R.id.tvTargetPhone).text.toString())
        assertEquals(View.GONE, list.adapter!!.getView(1, null, listView).findViewById<View>(R.id.replyContainer).visibility)

        assertEquals(View.VISIBLE, listView.footerView!!.visibility)
        listView.footerView!!.performClick()
        waitFor { list.datas.size == 31 }
        assertEquals("告白 1", list.datas.last().confessionContent)
        waitFor { listView.footerView!!.isClickable }
        listView.footerView!!.performClick()
        waitFor { shows(list, "已经是最后一页") }
        assertEquals(31, list.datas.size)
    }

    @Test
    fun openingMyConfessionsClearsTheUnreadDot() {
        val alice = login("alice")
        val cid = confess("对不起")
        login("bob")
        comment(cid, "没关系")
        CommonUtil.saveMyUserInfo(app, alice)
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        val dot = main.findViewById<ImageView>(R.id.ivRedDot)
        waitFor { dot.visibility == View.VISIBLE }

        main.findViewById<View>(R.id.goMyConfessionActivity).performClick()
        Robolectric.buildActivity(MyConfessionActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        waitFor { !CommonUtil.getHasUnreadMsg() }
        mainController.pause().resume()
        assertEquals(View.INVISIBLE, dot.visibility)
    }

    @Test
    fun tappingAConfessionOpensItsCommentsUnderIt() {
        login("alice")
        val cid = confess("对不起")
        comment(cid, "第一条")
        val list = Robolectric.buildActivity(MyConfessionActivity::class.java).setup().get()
        waitFor { list.datas.size == 1 }
        list.adapter!!.getView(0, null, list.findViewById<MySwipeRefreshLayout>(R.id.mySwipeRefreshLayout).listView).findViewById<View>(R.id.confessionContent).performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(cid, intent.getStringExtra("cid"))

        val detail = Robolectric.buildActivity(MessageDetailActivity::class.java, intent).setup().get()
        waitFor { detail.datas.size == 1 }
        val listView = detail.findViewById<MyListView>(R.id.myListView)
        val header = listView.adapter.getView(0, null, listView)
        assertEquals("对不起", header.findViewById<TextView>(R.id.tvContent).text.toString())
        assertEquals("alice", header.findViewById<TextView>(R.id.tvNickName).text.toString())
        assertEquals("第一条", detail.datas[0].commentContent)
    }

    @Test
    fun sendingACommentAddsItAndClearsTheDraft() {
        login("alice")
        val cid = confess("对不起")
        val detail = detail(cid).get()
        val field = detail.findViewById<EditText>(R.id.etComment)
        field.setText("说得好")
        assertEquals("说得好", CommonUtil.getString("commentDraft$cid"))
        detail.findViewById<View>(R.id.btSubmit).performClick()
        waitFor { detail.datas.size == 1 }
        assertEquals("说得好", detail.datas[0].commentContent)
        assertEquals("", field.text.toString())
        assertEquals("", CommonUtil.getString("commentDraft$cid"))
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCommentUnder2CharactersIsRefused() {
        login("alice")
        val cid = confess("对不起")
        val detail = detail(cid).get()
        detail.findViewById<EditText>(R.id.etComment).setText(" 好 ")
        detail.findViewById<View>(R.id.btSubmit).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "评论内容字数限制为2-200字，目前：3字" }
        assertEquals(" 好 ", detail.findViewById<EditText>(R.id.etComment).text.toString())
        val comments = NetManager.getInsatance(app).createRetrofitService(ConfessionService::class.java).getComments(cid, 0).execute()
        assertTrue(DataWapper.getDataWapper(comments.body()!!.string(), CommentListModel::class.java).data.userComments!!.isEmpty())
    }

    @Test
    fun sendingLoggedOutOpensTheLoginWithItsTip() {
        login("alice")
        val cid = confess("对不起")
        CommonUtil.cleanPreference(app)
        val detail = detail(cid).get()
        detail.findViewById<EditText>(R.id.etComment).setText("你好呀")
        detail.findViewById<View>(R.id.btSubmit).performClick()
        val intent = shadowOf(detail).nextStartedActivity
        assertEquals(LoginMainActivity::class.java.name, intent.component!!.className)
        val login = Robolectric.buildActivity(LoginMainActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.tvLoginTip).visibility)
    }

    @Test
    fun anUnsentCommentComesBack() {
        login("alice")
        val cid = confess("对不起")
        val first = detail(cid)
        first.get().findViewById<EditText>(R.id.etComment).setText("还没写完")
        first.pause().stop().destroy()
        assertEquals("还没写完", detail(cid).get().findViewById<EditText>(R.id.etComment).text.toString())
    }
}
