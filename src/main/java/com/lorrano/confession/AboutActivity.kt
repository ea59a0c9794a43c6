package com.lorrano.confession

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<TextView>(R.id.tvVersion).text = "版本 " + packageManager.getPackageInfo(packageName, 0).versionName
    }
}
