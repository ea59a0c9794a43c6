/*
 * Shows one confession with its comments, loads the comments page by page from ConfessionService
 * on a background thread, and posts new comments. onCreate reads the "cid" extra, sizes the input
 * box, restores a saved draft, builds a list adapter over datas and starts the first load.
 * getCommentsFromNetwork fetches a page, then on the UI thread either replaces datas (page 0,
 * which also adds the header once) or appends to it, and setViewsAfterLoadData stops the matching
 * loading indicator. sendComment posts the text and, on success, clears the draft and reloads page
 * 0.
 */
package com.lorrano.confession

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lorrano.confession.networkservice.ConfessionService
import com.lorrano.confession.networkservice.model.CommentListModel
import com.lorrano.confession.networkservice.model.ConfessionListModel
import com.lorrano.confession.networkservice.model.DataWapper
import com.lorrano.confession.util.AndroidUtil
import com.lorrano.confession.util.CommonUtil
import com.lorrano.confession.util.LogUtil
import com.lorrano.confession.util.NetManager
import com.lorrano.confession.util.UIUtil

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_message_detail.*

import java.text.SimpleDateFormat

class MessageDetailActivity : BaseActivity() {

    companion object {
        const val TAG = "MessageDetailActivity"
    }

    /**
     * Rows backing the adapter; replaced when page 0 loads and appended for later pages, and
     * changed only inside runOnUiThread blocks.
     */
    var datas = ArrayList<CommentListModel.Comment>()

    var adapter: BaseAdapter? = null

    /**
     * Last page that was appended; load-more asks for this plus one, so an empty page leaves it
     * unchanged and the same page is asked for again next time.
     */
    var currentPageIndex = 0
    /**
     * Confession id from the intent, sent with every request and used in the draft key
     * "commentDraft" + cid.
     */
    var cid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_message_detail)
        setSupportActionBar(toolbar)

        cid = intent.getStringExtra("cid")
        // An empty id calls finish(), which does not return, so the rest of onCreate still runs.
        if (CommonUtil.isRealEmpty(cid)) {
            finish()
        }

        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        wm.defaultDisplay.getMetrics(dm)
        // Input width is the screen width minus the pixel values dip2px gives for 24 and 60 dp;
        // for example 1080 - 72 - 180 = 828 if those come back as 72 and 180.
        val width = dm.widthPixels - UIUtil.dip2px(24F) - UIUtil.dip2px(60F)
        etComment.layoutParams.width = width

        // Restore an unsent comment kept per confession
        val commentDraft = CommonUtil.getString("commentDraft" + cid)
        if (!CommonUtil.isRealEmpty(commentDraft)) {
            etComment.setText(commentDraft)
        }

        mySwipeRefreshLayout.init()
        myListView.setHeaderDividersEnabled(false)

        val inflater = LayoutInflater.from(this@MessageDetailActivity)
        // One formatter shared by every row; it is only used from getView on the UI thread.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")

        // getItem and getItemId return fixed values; getView reads datas by position instead.
        adapter = object : BaseAdapter() {
            override fun getItem(i: Int): Any {
                return Any()
            }

            override fun getItemId(i: Int): Long {
                return 0
            }

            override fun getCount(): Int {
                return datas.size
            }

            // Computed once when the adapter is built and passed as the avatar size for every row.
            val dip30 = UIUtil.dip2px(30F)

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // A recycled convertView keeps its old content, so every text and the background
                // are set again below.
                val view = convertView ?: inflater.inflate(R.layout.comment_list_item, parent, false)

                val ivAvatar = view.findViewById<CircleImageView>(R.id.ivAvatar)
                val tvNickName = view.findViewById<TextView>(R.id.tvNickName)
                val tvDate = view.findViewById<TextView>(R.id.tvDate)
                val tvComment = view.findViewById<TextView>(R.id.tvComment)
                val subContainer = view.findViewById<RelativeLayout>(R.id.subContainer)

                val comment = datas[position]
                // user and insertDate are asserted non-null, so a comment missing either throws
                // while its row is drawn.
                AndroidUtil.setImageView(comment.user!!.avatar, ivAvatar, dip30)
                tvNickName.text = comment.user!!.nickName
                tvDate.text = sdf.format(comment.insertDate!!)
                tvComment.text = comment.commentContent

                // Picks the row background by position: a lone row gets list_item_bg3, the first
                // list_item_bg, the last list_item_bg2, the rest plain white; with three rows that
                // is bg, white, bg2.
                if (count == 1) {
                    subContainer.setBackgroundResource(R.drawable.list_item_bg3)
                }
                else if (position == 0) {
                    subContainer.setBackgroundResource(R.drawable.list_item_bg)
                } else if (position == count - 1) {
                    subContainer.setBackgroundResource(R.drawable.list_item_bg2)
                } else {
                    subContainer.setBackgroundColor(Color.WHITE)
                }
                return view
            }
        }

        myListView.adapter = adapter

        // Shows the refresh spinner before the first load; setViewsAfterLoadData clears it because
        // the page index is 0.
        mySwipeRefreshLayout.isRefreshing = true
        getCommentsFromNetwork(0, false)

        mySwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                getCommentsFromNetwork(0, false)
            }
        })

        mySwipeRefreshLayout.setOnLoadingMoreListener(object : MySwipeRefreshLayout.LoadingMoreListener {
            override fun onLoading() {
                // Requests the page after the last one appended; the result is appended, not
                // swapped in.
                getCommentsFromNetwork(currentPageIndex + 1, false)
            }
        })

        etComment.addTextChangedListener(object : TextWatcher{
            // Every edit stores the whole text under the per-confession key, so the draft outlives
            // the screen; emptying the box deletes it.
            override fun afterTextChanged(p0: Editable?) {
                if (p0 != null && p0.length > 0) {
                    CommonUtil.saveString("commentDraft" + cid, p0.toString())
                } else {
                    CommonUtil.removeString("commentDraft" + cid)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        btSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val commentContent = etComment.text.toString()
                // Bounds are checked on the trimmed text, but the toast shows the untrimmed length
                // and the untrimmed text is sent; "  a  " trims to 1 character and is rejected
                // while the toast says 5.
                if (commentContent.trim().length < 2 || commentContent.trim().length > 200) {
                    UIUtil.showToast("评论内容字数限制为2-200字，目前：${commentContent.length}字")
                    return
                }
                // Without stored user info the login screen opens and nothing is sent; the text
                // stays, so the draft is kept.
                if (CommonUtil.getMyUserInfo() == null) {
                    startActivity(Intent(this@MessageDetailActivity, LoginMainActivity::class.java).putExtra("needShowLoginTip", true))
                    return
                }
                sendComment(commentContent)
            }
        })
    }

    /**
     * Runs addComment synchronously on a worker thread after showing a progress dialog; success
     * dismisses the dialog on the UI thread, and each failure branch calls
     * showSnackbarAndCancelProgressDialog.
     */
    private fun sendComment(content: String) {
        UIUtil.showProgressDialog(this@MessageDetailActivity)
        AndroidUtil.runOnThread(object : Runnable {
            override fun run() {
                try {
                    val call = NetManager.getInsatance().createRetrofitService(ConfessionService::class.java).addComment(cid, content, "")
                    var response = call.execute()
                    // Only an HTTP 200 is parsed; inside it, wrapper code 0 means the server
                    // accepted the comment.
                    if (response.isSuccessful && response.code() == 200) {
                        val wapper: DataWapper<DataWapper.CommonDataModel> = DataWapper.getDataWapper(response.body()!!.string())
                        if (wapper.code == 0) {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    UIUtil.showToast("提交成功")
                                    UIUtil.dismissProgressDialog(null)

                                    // Clearing the text also fires afterTextChanged, which deletes
                                    // the draft as well.
                                    etComment.setText("")
                                    CommonUtil.removeString("commentDraft" + cid)
                                    AndroidUtil.hideKeyboard(etComment)
                                    
                                    mySwipeRefreshLayout.isRefreshing = true
                                    // Reloads page 0 with needScrollTo set so the list moves back
                                    // to its first row.
                                    getCommentsFromNetwork(0, true)
                                }
                            })
                        } else {
                            LogUtil.error(TAG, "sendComment() 提交失败")
                            UIUtil.showSnackbarAndCancelProgressDialog(topContainer, wapper.msg)
                        }
                    } else {
                        LogUtil.error(TAG, "sendComment() 网络异常")
                        UIUtil.showSnackbarAndCancelProgressDialog(topContainer, "网络异常")
                    }
                } catch (e: Exception) {
                    LogUtil.error(TAG, "sendComment() 程序异常", e)
                    UIUtil.showSnackbarAndCancelProgressDialog(topContainer, "程序异常")
                }
            }
        })
    }

    /**
     * Adds the confession header only the first time; later page-0 loads keep the existing header
     * and do not update it.
     */
    fun initHeadViews(c: ConfessionListModel.UserConfession) {
        if (myListView.headerViewsCount > 0) {
            return
        }
        val headroot = LayoutInflater.from(this).inflate(R.layout.confession_detail_header, myListView, false)

        val ivAvatar = headroot.findViewById<CircleImageView>(R.id.ivAvatar)
        val tvNickName = headroot.findViewById<TextView>(R.id.tvNickName)
        val tvContent = headroot.findViewById<TextView>(R.id.tvContent)

        AndroidUtil.setImageView(c.user!!.avatar, ivAvatar, UIUtil.dip2px(40F))
        tvNickName.text = c.user!!.nickName
        tvContent.text = c.confessionContent

        myListView.addHeaderView(headroot)
    }

    /**
     * Runs the request on a worker thread, then applies the result on the UI thread; needScrollTo
     * is only read when pageindex is 0.
     */
    fun getCommentsFromNetwork(pageindex: Int, needScrollTo: Boolean) {
        AndroidUtil.runOnThread(object : Runnable {
            override fun run() {
                try {
                    val call = NetManager.getInsatance().createRetrofitService(ConfessionService::class.java).getComments(cid, pageindex)
                    val response = call.execute()
                    if (response.isSuccessful && response.code() == 200) {
                        // Parsing happens on the worker thread, and the parsed wrapper is captured
                        // by the UI-thread block below.
                        val wapper = DataWapper.getDataWapper(response.body()!!.string(), CommentListModel::class.java)

                        runOnUiThread(object : Runnable {
                            override fun run() {
                                if (wapper.code == 0) {
                                    if (pageindex == 0) {
                                        initHeadViews(wapper.data.confession!!)
                                        datas.clear()
                                        datas.addAll(wapper.data.userComments!!)
                                        adapter!!.notifyDataSetChanged()
                                        // The footer is shown only once page 0 has at least 30
                                        // comments; with 29 it is not shown by this code.
                                        if (datas.size >= 30) {
                                            mySwipeRefreshLayout.showFooterView()
                                        }
                                        currentPageIndex = 0
                                        if (needScrollTo && datas.isNotEmpty()) {
                                            myListView.smoothScrollToPosition(0)
                                        }
                                    } else {
                                        // An empty later page shows the last-page snackbar and
                                        // leaves currentPageIndex as it was.
                                        if (wapper.data.userComments!!.isNotEmpty()) {
                                            datas.addAll(wapper.data.userComments!!)
                                            adapter!!.notifyDataSetChanged()
                                            currentPageIndex = pageindex
                                        } else {
                                            UIUtil.showSnackbar(topContainer, "已经是最后一页")
                                        }
                                    }
                                } else {
                                    UIUtil.showSnackbar(topContainer, wapper.msg)
                                }
                            }
                        })
                    } else {
                        LogUtil.error(TAG, "getDataFromNetwork() 网络异常")
                        UIUtil.showSnackbar(topContainer, "网络异常")
                    }

                    // Runs after the data update has been posted, and also when the wrapper code
                    // is not 0, so the indicator stops in both cases; both posts come from this
                    // thread in order.
                    setViewsAfterLoadData(pageindex)
                } catch (e: Exception) {
                    LogUtil.error(TAG, "getDataFromNetwork() 程序异常", e)
                    // The exception path also stops the indicator, so a failed load does not leave
                    // the spinner or footer running.
                    UIUtil.showSnackbar(topContainer, "网络异常")
                    setViewsAfterLoadData(pageindex)
                }
            }
        })
    }

    /**
     * Page 0 loads were started by the refresh spinner and later pages by load-more, so pageindex
     * decides which of the two to stop.
     */
    fun setViewsAfterLoadData(pageindex: Int) {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (pageindex == 0) {
                    mySwipeRefreshLayout.isRefreshing = false
                } else {
                    mySwipeRefreshLayout.setLoadingMoreFinish()
                }
            }
        })
    }
}
