/*
 * Stand-in for the app's own server, which cannot be had: a small in-memory HTTP server that the
 * tests and the start run in-process on 127.0.0.1. It answers the endpoints that the interfaces in
 * networkservice/ declare, with the data shapes of networkservice/model/, in the envelope that
 * DataWapper reads ({"code":0,"msg":"","data":{...}}; code 1 with a msg on refusal, 2 on a bad
 * value), doing the work from what the client sends. Replies to confessions, the payment
 * provider's confirmation of an order and the newest version come only from a test's own call on
 * this object.
 */
package appserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.lorrano.confession.networkservice.model.AlipayAuthInfoModel
import com.lorrano.confession.networkservice.model.AlipayOrderSignInfoModel
import com.lorrano.confession.networkservice.model.CommentListModel
import com.lorrano.confession.networkservice.model.ConfessionListModel
import com.lorrano.confession.networkservice.model.DataWapper
import com.lorrano.confession.networkservice.model.HasUnreadMsgModel
import com.lorrano.confession.networkservice.model.UserInfoModel
import com.lorrano.confession.networkservice.model.VersionInfoModel
import com.lorrano.confession.networkservice.model.WechatPreOrderInfoModel
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Date
import java.util.UUID

class AppServer {
    private class Account(val info: UserInfoModel) {
        var unread = false
    }

    private class Order(val uid: String, val coins: Long) {
        var paid = false
    }

    private class Refusal(msg: String) : Exception(msg)

    private val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
    private val accounts = LinkedHashMap<String, Account>()
    private val logins = HashMap<String, String>()
    private val confessions = ArrayList<ConfessionListModel.UserConfession>()
    private val comments = HashMap<String, ArrayList<CommentListModel.Comment>>()
    private val orders = HashMap<String, Order>()
    private var nextId = 1
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** What common/checkandroidversion answers; a test may set another. */
    var version = firstVersion()

    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    fun start(): AppServer {
        http.createContext("/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
                    .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val body = synchronized(this) {
                try {
                    answer(exchange.requestURI.path.trimStart('/'), query)?.let { envelope(0, "", it) }
                } catch (e: Refusal) {
                    envelope(1, e.message!!, null)
                } catch (e: Exception) {
                    envelope(2, e.toString(), null)
                }
            }
            val bytes = (body ?: "").toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        return this
    }

    @Synchronized
    fun reset() {
        accounts.clear(); logins.clear(); confessions.clear(); comments.clear(); orders.clear()
        version = firstVersion()
    }

    /** Finds or makes the user of an outside account (such as "wechat:<code>") and answers it with its token. */
    @Synchronized
    fun login(accountKey: String, nickName: String): UserInfoModel {
        val uid = logins.getOrPut(accountKey) {
            val user = UserInfoModel().apply { uid = "u${nextId++}"; this.nickName = nickName; avatar = "${url}avatar/$uid"; token = UUID.randomUUID().toString() }
            accounts[user.uid] = Account(user)
            user.uid
        }
        return copy(accounts[uid]!!.info, withToken = true)
    }

    /** The payment provider's confirmation of an order: credits its coins once. */
    @Synchronized
    fun confirmPayment(tradeNo: String) {
        val order = orders[tradeNo] ?: throw IllegalArgumentException("no order $tradeNo")
        if (!order.paid) {
            order.paid = true
            accounts[order.uid]!!.info.coins += order.coins
        }
    }

    @Synchronized
    fun reply(confessionId: String, content: String) {
        confession(confessionId).apply { replyContent = content; replyTime = Date() }
    }

    private fun firstVersion() = VersionInfoModel().apply { lastVersion = 1.0f; versionInfo = "[]"; apkDownloadUrl = "" }

    private fun envelope(code: Int, msg: String, data: Any?): String {
        val json = JsonObject()
        json.addProperty("code", code)
        json.addProperty("msg", msg)
        json.add("data", if (data == null) JsonObject() else gson.toJsonTree(data))
        return json.toString()
    }

    private fun answer(path: String, q: Map<String, String>): Any? = when (path) {
        "wechat/login" -> login("wechat:" + q.need("code"), "微信用户")
        "alipay/login" -> {
            q.need("authcode"); q.need("aliopenid")
            login("alipay:" + q.need("alipayuserid"), "支付宝用户")
        }
        "alipay/getauthinfo" -> AlipayAuthInfoModel("apiname=com.alipay.account.auth&target_id=${nextId++}&scope=kuaijie")
        "common/checkandroidversion" -> version
        "confession/getcomments" -> {
            val confession = confession(q.need("confessionid"))
            CommentListModel().apply {
                this.confession = confession
                userComments = page(comments[confession.confessionId].orEmpty().reversed(), q)
            }
        }
        else -> userAnswer(path, user(q), q)
    }

    private fun userAnswer(path: String, me: Account, q: Map<String, String>): Any? = when (path) {
        "user/getcoinsinfo" -> copy(me.info, withToken = false)
        "user/hasunreadmsg" -> HasUnreadMsgModel().apply { hasUnreadMsg = me.unread }
        "user/setunreadmsgreaded" -> DataWapper.CommonDataModel().also { me.unread = false }
        "confession/addconfession" -> ConfessionListModel.UserConfession().apply {
            confessionId = "c${nextId++}"
            confessionContent = q.need("content")
            targetPhone = q.need("targetphone")
            insertDate = Date()
            user = copy(me.info, withToken = false)
        }.also { confessions.add(it) }
        "confession/getmyconfessions" -> ConfessionListModel(page(confessions.filter { it.user!!.uid == me.info.uid }.reversed(), q))
        "confession/getcommonconfessions" -> ConfessionListModel(page(confessions.filter { it.user!!.uid != me.info.uid }.reversed(), q))
        "confession/getmyconfession" -> confession(q.need("confessionid")).takeIf { it.user!!.uid == me.info.uid } ?: throw Refusal("不是你的告白")
        "confession/getcommonconfession" -> confession(q.need("confessionid")).takeIf { it.user!!.uid != me.info.uid } ?: throw Refusal("这是你自己的告白")
        "confession/addcomment" -> {
            val confession = confession(q.need("confessionid"))
            comments.getOrPut(confession.confessionId!!) { ArrayList() }.add(CommentListModel.Comment().apply {
                commentId = "m${nextId++}"
                commentContent = q.need("commentcontent")
                insertDate = Date()
                user = copy(me.info, withToken = false)
            })
            if (confession.user!!.uid != me.info.uid) {
                accounts[confession.user!!.uid]!!.unread = true
            }
            DataWapper.CommonDataModel()
        }
        "alipay/getordersigninfo" -> {
            val amount = q.need("amount").toDouble()
            val tradeNo = order(me, amount)
            // The sign is only the trade number's hashCode, not the RSA signature made with a
            // merchant key that Alipay order strings carry, so the real Alipay app would reject
            // this order.
            AlipayOrderSignInfoModel("out_trade_no=$tradeNo&total_amount=$amount&subject=coins&sign=${tradeNo.hashCode()}")
        }
        "wechat/getordersigninfo" -> {
            val tradeNo = order(me, q.need("amount").toDouble())
            WechatPreOrderInfoModel().apply {
                // appId and partnerId are fixed text, and sign is a hashCode rather than WeChat
                // Pay's keyed signature over these fields, so the real WeChat app would not accept
                // this PayReq.
                appId = "YOUR_WECHAT_APP_ID"
                partnerId = "stand-in"
                prepayId = tradeNo
                packageValue = "Sign=WXPay"
                nonceStr = UUID.randomUUID().toString().replace("-", "")
                timeStamp = (System.currentTimeMillis() / 1000).toString()
                sign = tradeNo.hashCode().toString()
            }
        }
        else -> null
    }

    private fun order(me: Account, amount: Double): String {
        if (amount <= 0) throw Refusal("金额不正确")
        val tradeNo = "T${nextId++}"
        orders[tradeNo] = Order(me.info.uid, amount.toLong())
        return tradeNo
    }

    private fun user(q: Map<String, String>): Account {
        val account = accounts[q["uid"]]
        if (account == null || account.info.token != q["token"]) throw Refusal("请先登录")
        return account
    }

    private fun confession(id: String) = confessions.firstOrNull { it.confessionId == id } ?: throw Refusal("告白不存在")

    private fun <T> page(rows: List<T>, q: Map<String, String>): List<T> = rows.drop(q.need("pageindex").toInt() * 30).take(30)

    private fun Map<String, String>.need(name: String): String = this[name]?.takeIf { it.isNotEmpty() } ?: throw Refusal("缺少参数 $name")

    private fun copy(user: UserInfoModel, withToken: Boolean) = UserInfoModel().apply {
        uid = user.uid; nickName = user.nickName; avatar = user.avatar; coins = user.coins
        if (withToken) token = user.token
    }
}
