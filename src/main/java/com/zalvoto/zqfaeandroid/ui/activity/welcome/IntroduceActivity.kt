/*
 * Shows a swipeable introduction made of four full-page images. The pages are built once into a
 * list of views, which an inline adapter hands to the ViewPager, and a numbered step indicator is
 * bound to the same pager. Back presses are ignored, so the only way forward is tapping the image
 * on the last page, which opens the main activity.
 */
package com.zalvoto.zqfaeandroid.ui.activity.welcome

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import kotlinx.android.synthetic.main.introduce_activity.*

class IntroduceActivity : BaseActivity() {

    private val pages = ArrayList<View>()
    private val imageIds = intArrayOf(R.mipmap.page1, R.mipmap.page2, R.mipmap.page3, R.mipmap.page4)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.introduce_activity)

        window.statusBarColor = Color.WHITE
        initViews()
    }

    // Does not call super, so the back key never closes this screen.
    override fun onBackPressed() {}

    private fun initViews() {
        val inflater = LayoutInflater.from(this)
        for (index in imageIds.indices) {
            val view = inflater.inflate(R.layout.introduce_page, null, false)
            view.findViewById<ImageView>(R.id.ivPage).setImageResource(imageIds[index])
            // Only the last page gets a click listener; with four images that is index 3.
            if (index == imageIds.size - 1) {
                view.findViewById<ImageView>(R.id.ivPage).setOnClickListener {
                    AppApplication.instance.startMainActivity(this@IntroduceActivity)
                }
            }
            pages.add(view)
        }

        vpStep.adapter = object : PagerAdapter() {
            // Pages are prebuilt, so the adapter just attaches the stored view and returns that
            // same view as the page key, which isViewFromObject then matches by equality.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(pages[position])
                return pages[position]
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(pages[position])
            }

            override fun isViewFromObject(view: View, obj: Any) = view == obj

            override fun getCount() = pages.size
        }

        // One label per pager page, counting from 1, e.g. "1" to "4" for four pages.
        val list: MutableList<String> = ArrayList()
        for (index in pages.indices) {
            list.add((index + 1).toString())
        }
        siStep.setViewPager(vpStep, list)
        siStep.setOnTabClickListener { position ->
            return@setOnTabClickListener false
        }
    }
}
