/*
 * ListView subclass whose every constructor inflates lv_footer_view and adds it as a footer. It
 * keeps the footer root, its progressBar and tvLoadMore in public fields so another class can show
 * or hide them.
 */
package com.lorrano.confession

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

/**
 * 带有足部视图的ListView
 * 此足部视图是否可用由SwipeRefreshLayout来控制显示和隐藏
 */
class MyListView : ListView {
    var footerView: View? = null
    var progressBar: ProgressBar? = null
    var tvLoadMore: TextView? = null

    constructor(context: Context) : super(context) {
        addMyBottomView(context)
    }

    //AttributeSet 用于属性的获取，例如属性有： xmlns:android="http://schemas.android.com/apk/res/android" android:orientation="vertical"
    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        addMyBottomView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        addMyBottomView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        addMyBottomView(context)
    }


    /**
     * Runs once per instance from whichever constructor is used, so the footer is attached before
     * any adapter can be set.
     */
    private fun addMyBottomView(context: Context) {

        // Inflated with a null parent, so layout attributes on the footer's root view are ignored.
        footerView = LayoutInflater.from(context).inflate(R.layout.lv_footer_view, null);
        progressBar = footerView!!.findViewById(R.id.progressBar);
        tvLoadMore = footerView!!.findViewById(R.id.tvLoadMore);
        addFooterView(footerView);
    }

}
