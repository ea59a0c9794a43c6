/*
 * Wraps a SwipeRefreshLayout around a descendant MyListView whose footer works as a
 * tap-to-load-more button. Call init after inflation: it finds the list and wires the footer
 * click, which shows the progress bar, blocks pull-to-refresh and notifies loadingMoreListening.
 * setLoadingMoreFinish undoes this, detaching the progress bar and keeping its layout params so
 * the next click can reattach it.
 */
package com.lorrano.confession

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MySwipeRefreshLayout : SwipeRefreshLayout {

    var listView: MyListView? = null
    /**
     * Filled by setLoadingMoreFinish just before the progress bar is removed, so the click handler
     * can re-add it with the same layout.
     */
    var progressBarLayoutParams:ViewGroup.LayoutParams?=null

    constructor(context: Context) : super(context)
    constructor(context: Context, attr: AttributeSet) : super(context, attr)

    fun init() {
        this.setColorSchemeResources(R.color.colorPrimary)
        // findViewById searches all descendants, so MyListView may be nested deeper than a direct
        // child.
        listView = findViewById(R.id.myListView)
        if (null == listView) {
            throw Exception("xml中，MySwipeRefreshLayout需要包含MyListView")
        }
        listView!!.footerView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Footer stays unclickable until setLoadingMoreFinish runs, so repeated taps
                // cannot start a second load.
                listView!!.footerView!!.isClickable = false
                listView!!.progressBar!!.visibility=View.VISIBLE
                if(listView!!.progressBar!!.getParent()==null){
                    //如果progressBar的parent是null的话说明前面removeView过
                    (listView!!.footerView!! as RelativeLayout).addView(listView!!.progressBar!!,progressBarLayoutParams)
                }
                listView!!.tvLoadMore!!.setText("正在加载.....")
                isEnabled = false//设置无法下拉刷新
                loadingMoreListening?.onLoading()
            }
        })
    }

    override fun setOnRefreshListener(listener: OnRefreshListener?) {
        // The caller's listener is wrapped, so every refresh first disables the footer, even when
        // listener is null.
        super.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                listView!!.footerView!!.isClickable = false
                if (null != listener) {
                    listener.onRefresh()
                }
            }

        })
    }

    interface LoadingMoreListener {
        fun onLoading()
    }

    var loadingMoreListening: LoadingMoreListener? = null

    fun setOnLoadingMoreListener(loadingMoreListening: LoadingMoreListener) {
        this.loadingMoreListening = loadingMoreListening
    }

    /**
     * Must follow each onLoading, or the footer and pull-to-refresh stay disabled.
     */
    fun setLoadingMoreFinish() {
        listView!!.footerView!!.isClickable = true
        progressBarLayoutParams=listView!!.progressBar!!.getLayoutParams();
        (listView!!.footerView!! as RelativeLayout).removeView(listView!!.progressBar!!)
        listView!!.tvLoadMore!!.setText("点击加载更多")
        isEnabled = true//设置可以下拉刷新
    }

    fun hiddenFooterView() {
        listView!!.footerView!!.setVisibility(View.GONE)
    }

    fun showFooterView() {
        if (listView!!.footerView!!.getVisibility() == View.VISIBLE) return
        listView!!.footerView!!.setVisibility(View.VISIBLE)
    }

    override fun setRefreshing(refreshing: Boolean) {
        super.setRefreshing(refreshing)
        // The footer is usable only while no refresh is shown; listView must already be set by
        // init.
        listView!!.footerView!!.isClickable = !refreshing
    }
}
