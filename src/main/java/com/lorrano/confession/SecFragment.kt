/*
 * Shows the signed-in user's name, avatar and coin balance, and sends taps to the confession,
 * login, pay and about screens. onActivityCreated caches three views in fields and wires the click
 * listeners. onResume redraws the header from stored user info each time the page becomes visible,
 * and it consumes two companion flags to run a one-time action. refreshCoins asks the server for
 * the balance on a worker thread, writes it into the stored user info and posts the new label to
 * the UI thread. Logout clears stored preferences and resets the cached views.
 */
package com.lorrano.confession

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.lorrano.confession.networkservice.UserService
import com.lorrano.confession.networkservice.model.DataWapper
import com.lorrano.confession.networkservice.model.UserInfoModel
import com.lorrano.confession.util.AndroidUtil
import com.lorrano.confession.util.CommonUtil
import com.lorrano.confession.util.LogUtil
import com.lorrano.confession.util.NetManager
import com.lorrano.confession.util.UIUtil
import com.umeng.analytics.MobclickAgent
import de.hdodenhof.circleimageview.CircleImageView

class SecFragment : Fragment() {

    companion object {
        const val TAG = "SecFragment"
        /**
         * Only the value 1 does anything: the next onResume then calls loadUnreadInfo on the host
         * activity and resets the flag to 0, so each setting causes one load.
         */
        var isJustLoginFlag = 0
        /**
         * Same one-shot pattern as isJustLoginFlag, but the next onResume runs refreshCoins
         * instead.
         */
        var isJustPayFlag = 0
    }

    /**
     * These three stay null until onActivityCreated assigns them, and the logout dialog writes
     * through them to reset the header.
     */
    var thisTVName: TextView? = null
    var thisIVAvatar: ImageView? = null
    var thisTVCoins: TextView? = null
    /**
     * Wall-clock millis of the last accepted manual refresh; 0 means none yet, so the first tap is
     * never throttled.
     */
    private var lastRefreshTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sec_fragment_layout, container, false)
    }

    /**
     * Every lookup here uses requireView, so this relies on onCreateView having already returned
     * the inflated layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<LinearLayout>(R.id.goMyConfessionActivity).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A null result from getMyUserInfo is treated as "not logged in" by every gated
                // listener in this fragment.
                if (CommonUtil.getMyUserInfo(activity!!) == null) {
                    UIUtil.showSnackbar(view, "请先登录")
                    return
                }
                this@SecFragment.activity!!.startActivity(Intent(this@SecFragment.activity, MyConfessionActivity::class.java))
            }
        })

        requireView().findViewById<LinearLayout>(R.id.goLoginMainActivity).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                // When a user is already logged in, tapping the login row does nothing.
                if (CommonUtil.getMyUserInfo(activity!!) == null) {
                    activity!!.startActivity(Intent(activity, LoginMainActivity::class.java))
                }
            }
        })

        requireView().findViewById<RelativeLayout>(R.id.goPayMainActivity).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                if (CommonUtil.getMyUserInfo(activity!!) == null) {
                    UIUtil.showSnackbar(view, "请先登录")
                    return
                }
                activity!!.startActivity(Intent(activity, PayMainActivity::class.java))
            }
        })

        requireView().findViewById<RelativeLayout>(R.id.goAboutButton).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                activity!!.startActivity(Intent(activity, AboutActivity::class.java))
            }
        })

        requireView().findViewById<Button>(R.id.tvRefreshCoins).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                if (CommonUtil.getMyUserInfo(activity!!) == null) {
                    UIUtil.showSnackbar(view, "请先登录")
                    return
                }
                // Allow at most one coin query every 15 seconds
                if (lastRefreshTime != 0L && System.currentTimeMillis() - lastRefreshTime < 15 * 1000) {
                    UIUtil.showSnackbar(view, "查询过于频繁，请15秒后重试。")
                    return
                }
                // The time is stored before the request starts, so a failed query still counts
                // toward the limit. Example: after an accepted tap at t=0, a tap at 10000 ms is
                // rejected (10000 < 15000), and one at 15000 ms passes.
                lastRefreshTime = System.currentTimeMillis()
                refreshCoins()
            }
        })

        thisTVName = requireView().findViewById<TextView>(R.id.tvUserName)
        thisIVAvatar = requireView().findViewById<CircleImageView>(R.id.ivAvatar)
        thisTVCoins = requireView().findViewById<TextView>(R.id.tvCoins)

        requireView().findViewById<RelativeLayout>(R.id.goLogout).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                // Here `view` is the logout row itself, so the confirm action hides that row after
                // resetting the header to its logged-out look.
                val dialog = MaterialDialog(activity!!)
                dialog.title(null, "确定要退出登录吗？")
                // The cached fields are used here; if onActivityCreated had not run, the safe
                // calls would skip the resets.
                dialog.positiveButton(null, "确定", click = {
                    CommonUtil.cleanPreference(activity!!)
                    thisIVAvatar?.setImageResource(R.mipmap.kaka22)
                    thisTVCoins?.text = "积分: 0"
                    thisTVName?.text = "点击登录"
                    view.visibility = View.GONE
                })
                dialog.negativeButton(null, "取消", click = {
                    dialog.dismiss()
                })
                dialog.show()
            }
        })
    }

    /**
     * INVISIBLE, unlike GONE, keeps the dot's space in the layout, so the surrounding row does not
     * shift when the dot toggles.
     */
    fun showRedDot() {
        if (CommonUtil.getHasUnreadMsg()) {
            requireView().findViewById<ImageView>(R.id.ivRedDot).visibility = View.VISIBLE
        }else {
            requireView().findViewById<ImageView>(R.id.ivRedDot).visibility = View.INVISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onPageStart in onResume, so analytics page time covers only the visible
        // period.
        MobclickAgent.onPageEnd("SecFragment")
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("SecFragment")

        LogUtil.info(TAG, "onResume()")

        showRedDot()

        // Reading the stored info on every resume lets a login finished on another screen show up
        // on return. In the logged-out branch only the logout row is hidden; the name, coins and
        // avatar text are left unchanged.
        val userInfo = CommonUtil.getMyUserInfo(activity!!)
        if (userInfo != null) {
            requireView().findViewById<TextView>(R.id.tvUserName).text = userInfo.nickName
            requireView().findViewById<TextView>(R.id.tvCoins).text = "积分: ${userInfo.coins}"
            AndroidUtil.setImageView(userInfo.avatar, requireView().findViewById<CircleImageView>(R.id.ivAvatar), UIUtil.dip2px(60.0f))
            requireView().findViewById<RelativeLayout>(R.id.goLogout).visibility = View.VISIBLE
        }else {
            requireView().findViewById<RelativeLayout>(R.id.goLogout).visibility = View.GONE
        }

        // The cast assumes this fragment is hosted by MainActivity.
        if (isJustLoginFlag == 1) {
            (activity as MainActivity).loadUnreadInfo()
            isJustLoginFlag = 0
        }

        if (isJustPayFlag == 1) {
            refreshCoins()
            isJustPayFlag = 0
        }
    }

    /**
     * Runs the network call on a worker thread, because execute() blocks.
     */
    private fun refreshCoins() {
        AndroidUtil.runOnThread(object : Runnable {
            override fun run() {
                // The dialog is opened before the request, and every branch below dismisses or
                // cancels it.
                UIUtil.showProgressDialog(activity!!, "正在查询积分...")
                try {
                    val retrofit  = NetManager.getInsatance(activity!!.application).createRetrofitService(UserService::class.java)
                    val getCoinsResponse = retrofit.getCoinsInfo().execute()
                    // A reply counts as received only when the HTTP call succeeds and the status
                    // is exactly 200; any other status shows the generic network message.
                    if (getCoinsResponse.isSuccessful && getCoinsResponse.code() == 200) {
                        val dataWapper: DataWapper<UserInfoModel> = DataWapper.getDataWapper(getCoinsResponse.body()!!.string(), UserInfoModel::class.java)
                        // Inside the reply body, code 0 means success; any other code shows the
                        // server's own msg text.
                        if (dataWapper.code == 0) {
                            val userInfo = CommonUtil.getMyUserInfo(activity!!)
                            // The new balance is saved into the stored user info, so the next
                            // onResume shows it even without this refresh.
                            userInfo!!.coins = dataWapper.data.coins
                            CommonUtil.saveMyUserInfo(activity!!, userInfo)
                            UIUtil.dismissProgressDialog(null)
                            // The label update is posted to the UI thread because this code runs
                            // on the worker.
                            activity!!.runOnUiThread(object : Runnable {
                                override fun run() {
                                    requireView().findViewById<TextView>(R.id.tvCoins).text = "积分: ${dataWapper.data.coins}"
                                }
                            })
                        }else {
                            UIUtil.showSnackbarAndCancelProgressDialog(requireView(), dataWapper.msg)
                        }
                    }else {
                        UIUtil.showSnackbarAndCancelProgressDialog(requireView(), "网络异常")
                    }
                } catch (e: Exception) {
                    // Any exception, including a parse error or a failed `!!`, ends here and shows
                    // the same network message as a bad HTTP status.
                    LogUtil.error(TAG, "refreshCoins()", e)
                    UIUtil.showSnackbarAndCancelProgressDialog(requireView(), "网络异常")
                }
            }
        })
    }
}
