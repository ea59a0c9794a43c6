/*
 * Shows a paged list of confessions fetched with ConfessionService.getMyConfessionList, with each
 * row showing its reply when one exists. onCreate builds an adapter over datas, sends
 * pull-to-refresh to page 0 and load-more to localPageIndex + 1, then starts loading page 0.
 * loadDataFromNetwork fetches on a background thread. It then switches to the UI thread to replace
 * or append datas and notify the adapter. setViewsAfterLoadData clears whichever indicator matches
 * the page. datas and localPageIndex are changed only inside that UI-thread block.
 */
package com.lorrano.confession

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lorrano.confession.networkservice.ConfessionService
import com.lorrano.confession.networkservice.model.ConfessionListModel
import com.lorrano.confession.networkservice.model.DataWapper
import com.lorrano.confession.util.AndroidUtil
import com.lorrano.confession.util.CommonUtil
import com.lorrano.confession.util.LogUtil
import com.lorrano.confession.util.NetManager
import com.lorrano.confession.util.UIUtil

import java.text.SimpleDateFormat

import kotlinx.android.synthetic.main.activity_my_confession.*

/**
 * 我的告白
 */
class MyConfessionActivity : BaseActivity() {
    val TAG = "MyConfessionActivity"

    var adapter: BaseAdapter? = null

    // Last page index that returned at least one item; load-more asks for the page after it, so an
    // empty page never advances it.
    var localPageIndex: Int = 0//本地加载数据页的索引



    // Backing list for the adapter; page 0 replaces its contents and later pages append to it, and
    // it is changed only inside the runOnUiThread block of loadDataFromNetwork.
    val datas = arrayListOf<ConfessionListModel.UserConfession>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_confession)
        setSupportActionBar(toolbar)


        mySwipeRefreshLayout.init()


        // Shared by every row: each row's content view carries the confessionId in its tag, which
        // is read back as a String and passed as the "cid" extra to MessageDetailActivity.
        val onConfessionContentViewClickListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                val cid = view.tag as String
                startActivity(Intent(this@MyConfessionActivity, MessageDetailActivity::class.java).putExtra("cid", cid))

            }

        }


        val inflater = LayoutInflater.from(this)
        adapter = object : BaseAdapter() {
            // One formatter per adapter, used only from getView, which the ListView calls on the
            // UI thread.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
            override fun getItem(position: Int): Any {
                return Any()
            }

            override fun getItemId(position: Int): Long {
                return 0
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // Reuses convertView when the ListView offers one, so each visibility below is set
                // in both branches; otherwise a recycled row could keep the previous row's reply
                // visible.
                val view: View = convertView ?: inflater.inflate(R.layout.myconfession_list_item, parent, false)
                val vline = view.findViewById<View>(R.id.vline)
                val tvConfessionContent = view.findViewById<TextView>(R.id.confessionContent)
                val tvReplyContent = view.findViewById<TextView>(R.id.tvReplyContent)
                val tvTargetPhone = view.findViewById<TextView>(R.id.tvTargetPhone)
                val replyContainer = view.findViewById<View>(R.id.replyContainer)
                val tvReplyTime = view.findViewById<TextView>(R.id.tvReplyTime)
                val tvSendTime = view.findViewById<TextView>(R.id.tvSendTime)

                val confession = datas.get(position)

                tvConfessionContent.tag = confession.confessionId
                tvConfessionContent.setOnClickListener(onConfessionContentViewClickListener)
                tvSendTime.text = sdf.format(confession.insertDate);
                tvConfessionContent.text = confession.confessionContent
                // The reply block is shown only when CommonUtil.isRealEmpty reports replyContent
                // as non-empty; then the reply time, the reply text and targetPhone followed by a
                // caption are filled in.
                if (!CommonUtil.isRealEmpty(confession.replyContent)) {
                    replyContainer.visibility = View.VISIBLE
                    vline.visibility = View.VISIBLE
                    tvReplyContent.visibility = View.VISIBLE
                    tvReplyTime.text = sdf.format(confession.replyTime);

                    tvReplyContent.text = confession.replyContent
                    tvTargetPhone.text = confession.targetPhone + " 回应："
                } else {
                    vline.visibility = View.GONE
                    tvReplyContent.visibility = View.GONE
                    replyContainer.visibility = View.GONE
                }


                return view
            }

            override fun getCount(): Int {
                return datas.size
            }

        }





        // listView is asserted non-null; the adapter is bound before the first load so that later
        // notifyDataSetChanged calls refresh this list.
        mySwipeRefreshLayout.listView!!.setAdapter(adapter)



        mySwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {

                // Pull-to-refresh always restarts at page 0, which clears datas when the response
                // arrives.
                loadDataFromNetwork(0);


            }
        })



        mySwipeRefreshLayout.setOnLoadingMoreListener(object : MySwipeRefreshLayout.LoadingMoreListener {
            override fun onLoading() {
                // Example: after pages 0 and 1 have loaded, localPageIndex is 1, so this requests
                // page 2; if page 2 is empty, localPageIndex stays 1 and the next load-more asks
                // for page 2 again.
                loadDataFromNetwork(localPageIndex + 1);
            }

        })


        //开始下拉刷新
        mySwipeRefreshLayout.setRefreshing(true)
        // Matches the refresh indicator turned on just above; the page-0 call to
        // setViewsAfterLoadData turns it off when the request finishes.
        loadDataFromNetwork(0)
        AndroidUtil.app!!.reportReaded()
    }


  // The request uses Retrofit's blocking execute(), so the whole body runs in the Runnable handed
  // to AndroidUtil.runOnThread; every outcome, including a caught exception, calls
  // setViewsAfterLoadData so the indicator for this page is cleared.
  public  fun loadDataFromNetwork(pageIndex:Int) {
        AndroidUtil.runOnThread(object : Runnable {
            override fun run() {
                try {
                    var retrifit = NetManager.getInsatance().createRetrofitService(ConfessionService::class.java);
                    var response = retrifit.getMyConfessionList(pageIndex).execute()
                    // isSuccessful covers any 2xx status, but the extra check lets only exactly
                    // 200 through; a 204, for example, takes the network-error branch.
                    if (response.isSuccessful && response.code() == 200) {
                        val resStr = response.body()!!.string()


                        val dw = DataWapper.getDataWapper(resStr, ConfessionListModel::class.java)
                        // A wrapper code of 0 is the only case that updates the list; any other
                        // code shows the wrapper's msg instead.
                        if (dw.code == 0) {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    // Clearing only for page 0 makes a refresh replace the list,
                                    // while load-more pages append to it.
                                    if (pageIndex == 0) {
                                        datas.clear();
                                    }

                                    datas.addAll(dw.data.userConfessionList)

                                    // An empty page after the first means no more data, reported
                                    // with the last-page snackbar.
                                    if (pageIndex > 0 && dw.data.userConfessionList.isEmpty()) {
                                        var snackbarContainer = findViewById<CoordinatorLayout>(R.id.topContainer)
                                        UIUtil.showSnackbar(snackbarContainer, "已经是最后一页")
                                    }

                                    // Page 0 always notifies, since the clear above may have
                                    // emptied the list; an empty later page changed nothing, so it
                                    // skips the notify.
                                    if (pageIndex == 0 || !dw.data.userConfessionList.isEmpty()) {
                                        adapter!!.notifyDataSetChanged()
                                    }
                                    setViewsAfterLoadData(pageIndex);//加载完了，还原视图
                                    //能显示加载更多按钮的话，一定是有数据的
                                    if (datas.size >= 30) {
                                      // The footer is shown only once the list holds at least 30
                                      // items.
                                      mySwipeRefreshLayout.showFooterView()
                                    }


                                    if (!dw.data.userConfessionList.isEmpty()) {
                                        localPageIndex = pageIndex//不是最后一页，就记录当前页码
                                    }


                                }
                            })

                        } else {
                            setViewsAfterLoadData(pageIndex);//加载完了，还原视图
                            var snackbarContainer = findViewById<CoordinatorLayout>(R.id.topContainer)
                            UIUtil.showSnackbar(snackbarContainer, dw.msg)
                        }

                    } else {
                        setViewsAfterLoadData(pageIndex);//加载完了，还原视图
                        LogUtil.error(TAG, "网络异常")
                        var snackbarContainer = findViewById<CoordinatorLayout>(R.id.topContainer)
                        UIUtil.showSnackbar(snackbarContainer, "网络异常")
                    }
                } catch (e: Exception) {
                    setViewsAfterLoadData(pageIndex);//加载完了，还原视图
                    LogUtil.error(TAG, "程序异常", e)
                    var snackbarContainer = findViewById<CoordinatorLayout>(R.id.topContainer)
                    UIUtil.showSnackbar(snackbarContainer, "网络异常")
                }
            }
        })
    }


    // Posts to the UI thread so it can be called from the worker thread; page 0 stops the
    // pull-to-refresh spinner, and any other page ends the load-more state on
    // mySwipeRefreshLayout.
    fun setViewsAfterLoadData(pageIndex: Int) {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (pageIndex == 0) {
                    mySwipeRefreshLayout.setRefreshing(false)
                } else {

                    mySwipeRefreshLayout.setLoadingMoreFinish()
                }
            }
        })
    }
}
