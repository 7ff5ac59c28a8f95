/*
 * Shows a product's pay-back schedule from values passed in the launching intent. onCreate sets
 * the title bar, attaches an initially empty adapter to the list, and then fills it. When the
 * periods array is empty, the list is swapped for a placeholder. The optional pay-method row and
 * the adapter's extra fields are taken from the same extras.
 */
package com.zalvoto.zqfaeandroid.ui.activity.product

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.adapter.ProductPayBackPlanItemAdapter
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SharpRecyclerView
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.toJsonArray

class ProductPayBackPlanActivity : BaseActivity() {
    
    private var pastPeriodsCount = 0
    private var payBackInDays = 0
    private var payMethodName = ""
    private var payMethod = ""
    private var payBackName = ""
    private var periods = JsonArray()
    private var showPayMethod = true
    
    /**
     * Lazily built with an empty array, so initViews can attach it before initData gives it the
     * real periods.
     */
    private val dataAdapter: ProductPayBackPlanItemAdapter by lazy { ProductPayBackPlanItemAdapter(this, JsonArray()) }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.product_pay_back_plan_activity)
        initTitle()
        initViews()
        
        initData()
    }
    
    private fun initTitle() {
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("titleStr") ?: ""
        findViewById<TextView>(R.id.tvSubTitle).text = intent.getStringExtra("subTitleStr") ?: ""
        // The subtitle is hidden when it is blank after trimming, so a subtitle of "  " is hidden
        // as well.
        findViewById<TextView>(R.id.tvSubTitle).visibility = if (findViewById<TextView>(R.id.tvSubTitle).text.trim().isEmpty()) View.GONE else View.VISIBLE
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener { finish() }
    }
    
    private fun initViews() {
        findViewById<SharpRecyclerView>(R.id.srvMain).layoutManager = LinearLayoutManager(this)
        findViewById<SharpRecyclerView>(R.id.srvMain).adapter = dataAdapter
    }
    
    private fun initData() {
        payMethodName = intent.getStringExtra("payMethodName") ?: ""
        payMethod = intent.getStringExtra("payMethod") ?: ""
        payBackName = intent.getStringExtra("payBackName") ?: ""
        payBackInDays = intent.getIntExtra("payBackInDays", 0)
        pastPeriodsCount = intent.getIntExtra("pastPeriodsCount", 0)
        // The periods arrive as a JSON string and are turned into a JsonArray here.
        periods = intent.getStringExtra("periods").toJsonArray()
        // A missing extra reads as false and hides the pay-method row, even though the field
        // starts as true.
        showPayMethod = intent.getBooleanExtra("showPayMethod", false)
        // An empty array shows the llPic placeholder in place of the list. A non-empty one does
        // the reverse.
        if (periods.size() <= 0) {
            findViewById<LinearLayout>(R.id.llPic).visibility = View.VISIBLE
            findViewById<SharpRecyclerView>(R.id.srvMain).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.llPic).visibility = View.GONE
            findViewById<SharpRecyclerView>(R.id.srvMain).visibility = View.VISIBLE
        }
        if (showPayMethod) {
            findViewById<LinearLayout>(R.id.llPayMethod).visibility = View.VISIBLE
            // A full-width colon is added to the label, so "X" shows as "X：".
            findViewById<TextView>(R.id.tvPayMethodInfo).text = payMethodName + "："
            findViewById<TextView>(R.id.tvPayMethod).text = payMethod
        } else {
            findViewById<LinearLayout>(R.id.llPayMethod).visibility = View.GONE
        }
        
        // These three values are set before the data and the refresh, so every row binds with them
        // already in place.
        dataAdapter.payBackName = payBackName
        dataAdapter.payBackInDays = payBackInDays
        dataAdapter.pastPeriodsCount = pastPeriodsCount
        
        dataAdapter.data = periods
        dataAdapter.notifyDataSetChanged()
    }
    
}
