/*
 * Renders a home page list from a JsonArray in which each element's "type" picks one of five row
 * layouts. getItemViewType reads that type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills the holder from the same element. The layouts are a links row (banner,
 * vertical marquee and up to four introduce tiles), three section rows that each host a nested
 * list adapter, and a bottom row with question and customer-service actions. Clicks go to
 * homeFrag, or to the activity when it is a LoginMainActivity, and most are guarded by
 * CommonUtil.isFastDoubleClick. The adapter exposes the banner from the last bound links row
 * through cbMain.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ToxicBakery.viewpager.transforms.ZoomOutTransformer
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.BetterHRecyclerView
import com.zalvoto.zqfaeandroid.component.view.SharpRecyclerView
import com.zalvoto.zqfaeandroid.component.view.VerticalMarqueeView
import com.zalvoto.zqfaeandroid.component.view.banner.ConvenientBanner
import com.zalvoto.zqfaeandroid.component.view.banner.RemoteImageHolderView
import com.zalvoto.zqfaeandroid.component.view.banner.holder.CBViewHolderCreator
import com.zalvoto.zqfaeandroid.component.view.banner.listener.OnItemClickListener
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.activity.main.LoginMainActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.ui.fragment.main.LiHomePageFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

/**
 * data is a public var that getItemCount and every bind read directly, so a caller that replaces
 * or edits it must notify the adapter itself.
 */
class LiHomePageItemAdapter(
    val context: Context,
    var data: JsonArray,
    private val activity: BaseActivity,
    private val homeFrag: LiHomePageFragment
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Stays null until a links row with at least one banner entry is bound, and is reassigned on
     * each such bind, so it always refers to the most recently bound banner.
     */
    var cbMain: ConvenientBanner<*>? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The else branch covers LI_HOMEPAGE_LINKS_ITEM (0) and any unrecognised type; for
        // example, type 7 also inflates the links layout.
        return when (viewType) {
            LI_HOMEPAGE_ONLINE_PRODUCT_ITEM -> {
                LiHomePageOnlineProductItemViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.li_homepage_online_product_item, parent, false)
                )
            }
            LI_HOMEPAGE_TRANSFER_PRODUCT_ITEM -> {
                LiHomePageTransferProductItemViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.li_homepage_transfer_product_item, parent, false)
                )
            }
            LI_HOMEPAGE_SPECIAL_ITEM -> {
                LiHomePageSpecialItemViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.li_homepage_special_item, parent, false)
                )
            }
            LI_HOMEPAGE_BOTTOM_ITEM -> {
                LiHomePageBottomItemViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.li_homepage_bottom_item, parent, false)
                )
            }
            else -> {
                LiHomePageLinksItemViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.li_homepage_links_item, parent, false)
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each holder branch reads its own keys from this element, so a row's JSON shape must
        // match the layout its "type" selected.
        val dataObj = data[position].jsonObjectValue()
        if (holder is LiHomePageLinksItemViewHolder) {
            // The links element's "data" entries are split by their own "type": 0 for the banner,
            // 1 for the marquee and 2 for the introduce tiles. Entries with any other type are
            // ignored.
            val linksObjs = dataObj.jsonArrayValue("data").map { it.jsonObjectValue() }
            val bannerObjs = linksObjs.filter { it.intValue("type") == 0 }
            val marqueeObjs = linksObjs.filter { it.intValue("type") == 1 }
            val introducesObjs = linksObjs.filter { it.intValue("type") == 2 }
            // With no banner entry the whole card is hidden rather than left showing pages from a
            // recycled bind.
            if (bannerObjs.isEmpty()) {
                holder.cvBanner.visibility = View.GONE
            } else {
                holder.cvBanner.visibility = View.VISIBLE
                // Only the first banner entry is used, and its pages keep their order, so a banner
                // index is also an index into pages.
                val pages = bannerObjs[0].jsonArrayValue("pages")
                val pagesImgs = (0 until pages.size()).map {
                    val obj = pages[it].jsonObjectValue()
                    Uri.parse(obj.stringValue("imageUrl"))
                }
                // Each page view is a RemoteImageHolderView that shows the placeholder image until
                // the URI loads.
                holder.cbMain.setPages(object : CBViewHolderCreator<Any> {
                    override fun createHolder(): RemoteImageHolderView {
                        return RemoteImageHolderView(
                            context,
                            R.mipmap.place_holder_image_banner
                        )
                    }
                }, pagesImgs).setPageIndicator()
                    .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_LEFT)
                    .setPageTransformer(ZoomOutTransformer()).setOnItemClickListener(object :OnItemClickListener{
                        override fun onItemClick(index: Int) {
                            // The click index is checked against the pages captured in this bind
                            // before it is used to read an element.
                            if (index>=pages.count() || CommonUtil.isFastDoubleClick()){
                                return
                            }
                            homeFrag.openLinkPage(pages[index].jsonObjectValue())
                        }
                    })
                // Recorded only when a banner was actually set up; a links row without banners
                // leaves the earlier value in place.
                cbMain = holder.cbMain
            }
            if (marqueeObjs.isEmpty()) {
                holder.cvMarquee.visibility = View.GONE
            } else {
                holder.cvMarquee.visibility = View.VISIBLE
                // Titles come from "linkSubTitle" of the first marquee entry's pages in order, so
                // the clicked position maps straight back to pages.
                val pages = marqueeObjs[0].jsonArrayValue("pages")
                val pagesTitles = (0 until pages.size()).map {
                    val obj = pages[it].jsonObjectValue()
                    obj.stringValue("linkSubTitle")
                }
                holder.mvMain.startWithList(pagesTitles)
                holder.mvMain.setOnItemClickListener(object :VerticalMarqueeView.OnItemClickListener{
                    override fun onItemClick(position: Int, textView: TextView) {
                        if (position>=pages.count() || CommonUtil.isFastDoubleClick()){
                            return
                        }
                        homeFrag.openLinkPage(pages[position].jsonObjectValue())
                    }
                })
            }
            if (introducesObjs.isEmpty()) {
                holder.llIntroduces.visibility = View.GONE
            } else {
                holder.llIntroduces.visibility = View.VISIBLE
                // All four tiles are hidden first because the holder may be recycled; otherwise
                // tiles filled by an earlier, longer list would stay visible.
                holder.llIntroduceArr.forEach {
                    it.visibility = View.GONE
                }
                // The list is reversed before filling. For pages A, B, C, D, E it becomes E, D, C,
                // B, A; tiles 0 to 3 then show E, D, C, B and A is dropped.
                val pages =
                    introducesObjs[0].jsonArrayValue("pages").map { it.jsonObjectValue() }
                        .reversed()
                pages.forEachIndexed { index, page ->
                    if (index in 0..3) {
                        holder.sdvIntroduceArr[index].setImageURI(page.stringValue("imageUrl"))
                        holder.tvIntroduceArr[index].text = page.stringValue("linkTitle")
                        holder.llIntroduceArr[index].visibility = View.VISIBLE
                        // The listener captures this page object, so a click opens the entry that
                        // belonged to the tile when it was bound.
                        holder.llIntroduceArr[index].setOnClickListener {
                            if (CommonUtil.isFastDoubleClick()) {
                                return@setOnClickListener
                            }
                            homeFrag.openLinkPage(page)
                        }

                    }
                }

            }
        } else if (holder is LiHomePageOnlineProductItemViewHolder) {
            // The section rows share one pattern: a title from "name", a see-all label built from
            // "count", and a nested adapter fed from "data".
            holder.tvInfo.text = dataObj.stringValue("name")
            val count = dataObj.intValue("count")
            // A count of zero or less shows the plain label; a count of 12, for example, is put
            // into seeAllFormatStr.
            holder.tvSeeAll.text = if (count <= 0) {
                context.getString(R.string.seeAll)
            } else {
                String.format(context.getString(R.string.seeAllFormatStr), count)
            }
            // The nested adapter's data is replaced wholesale and then fully refreshed, because
            // the holder may carry a different row's items.
            holder.dataAdapter.data = dataObj.jsonArrayValue("data")
            holder.dataAdapter.notifyDataSetChanged()
            holder.tvSeeAll.setOnClickListener {
                if (CommonUtil.isFastDoubleClick()) {
                    return@setOnClickListener
                }
                // The click does nothing unless the hosting activity is a LoginMainActivity.
                if (activity is LoginMainActivity) {
                    activity.toPage(1, true, 0)
                }
            }
        } else if (holder is LiHomePageTransferProductItemViewHolder) {
            holder.tvInfo.text = dataObj.stringValue("name")
            val count = dataObj.intValue("count")
            holder.tvSeeAll.text = if (count <= 0) {
                context.getString(R.string.seeAll)
            } else {
                String.format(context.getString(R.string.seeAllFormatStr), count)
            }
            holder.dataAdapter.data = dataObj.jsonArrayValue("data")
            holder.dataAdapter.notifyDataSetChanged()
            holder.tvSeeAll.setOnClickListener {
                if (CommonUtil.isFastDoubleClick()) {
                    return@setOnClickListener
                }
                if (activity is LoginMainActivity) {
                    // Same navigation as the online section but with an extra argument passed to
                    // toPage.
                    activity.toPage(1, true, 1, 0)
                }
            }
        } else if (holder is LiHomePageSpecialItemViewHolder) {
            holder.tvInfo.text = dataObj.stringValue("name")
            val count = dataObj.intValue("count")
            holder.tvSeeAll.text = if (count <= 0) {
                context.getString(R.string.seeAll)
            } else {
                String.format(context.getString(R.string.seeAllFormatStr), count)
            }
            holder.dataAdapter.data = dataObj.jsonArrayValue("data")
            holder.dataAdapter.notifyDataSetChanged()
            holder.tvSeeAll.setOnClickListener {
                if (CommonUtil.isFastDoubleClick()) {
                    return@setOnClickListener
                }
                // Passes this row's "name" through to the more-assets page.
                homeFrag.openMoreAssetsPage(dataObj.stringValue("name"))
            }
        } else if (holder is LiHomePageBottomItemViewHolder) {
            // The bottom row reads nothing from dataObj; it only attaches click actions.
            holder.cvCommonQuestion.setOnClickListener {
                if (CommonUtil.isFastDoubleClick()){
                    return@setOnClickListener
                }
                homeFrag.openCommonQuestionPage()
            }
            holder.llCallCustomerService.setOnClickListener {
                AppApplication.instance.callCustomerService()
            }
        }
    }

    /**
     * Returns the element's "type", and this value is the viewType that onCreateViewHolder
     * branches on.
     */
    override fun getItemViewType(position: Int): Int {
        // With an empty array the base implementation's result is returned.
        if (data.size() <= 0) {
            return super.getItemViewType(position)
        }
        var type = 0
        // Any exception while reading the type is swallowed, leaving 0, so a malformed element
        // renders with the links layout.
        try {
            type = data[position].jsonObjectValue().intValue("type")
        } catch (e: Exception) {
        }

        return type
    }

    /**
     * Holds the views of a links row. The four introduce slots are gathered into parallel lists so
     * that one index addresses the same tile's layout, image and text.
     */
    inner class LiHomePageLinksItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val cvBanner = itemView.findViewById<CardView>(R.id.cvBanner)
        val cbMain = itemView.findViewById<ConvenientBanner<Any>>(R.id.cbMain)
        val cvMarquee = itemView.findViewById<CardView>(R.id.cvMarquee)
        val mvMain = itemView.findViewById<VerticalMarqueeView>(R.id.mvMain)
        val llIntroduces = itemView.findViewById<LinearLayout>(R.id.llIntroduces)
        private val llIntroduce0 = itemView.findViewById<LinearLayout>(R.id.llIntroduce0)
        private val sdvIntroduce0 = itemView.findViewById<SimpleDraweeView>(R.id.sdvIntroduce0)
        private val tvIntroduce0 = itemView.findViewById<TextView>(R.id.tvIntroduce0)
        private val llIntroduce1 = itemView.findViewById<LinearLayout>(R.id.llIntroduce1)
        private val sdvIntroduce1 = itemView.findViewById<SimpleDraweeView>(R.id.sdvIntroduce1)
        private val tvIntroduce1 = itemView.findViewById<TextView>(R.id.tvIntroduce1)
        private val llIntroduce2 = itemView.findViewById<LinearLayout>(R.id.llIntroduce2)
        private val sdvIntroduce2 = itemView.findViewById<SimpleDraweeView>(R.id.sdvIntroduce2)
        private val tvIntroduce2 = itemView.findViewById<TextView>(R.id.tvIntroduce2)
        private val llIntroduce3 = itemView.findViewById<LinearLayout>(R.id.llIntroduce3)
        private val sdvIntroduce3 = itemView.findViewById<SimpleDraweeView>(R.id.sdvIntroduce3)
        private val tvIntroduce3 = itemView.findViewById<TextView>(R.id.tvIntroduce3)
        /**
         * The order 0 to 3 here fixes which tile each reversed page fills during binding.
         */
        val llIntroduceArr = arrayListOf(llIntroduce0, llIntroduce1, llIntroduce2, llIntroduce3)
        val sdvIntroduceArr = arrayListOf(sdvIntroduce0, sdvIntroduce1, sdvIntroduce2, sdvIntroduce3)
        val tvIntroduceArr = arrayListOf(tvIntroduce0, tvIntroduce1, tvIntroduce2, tvIntroduce3)
    }

    inner class LiHomePageOnlineProductItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val tvInfo = itemView.findViewById<TextView>(R.id.tvInfo)
        val tvSeeAll = itemView.findViewById<TextView>(R.id.tvSeeAll)
        private val rvMain = itemView.findViewById<SharpRecyclerView>(R.id.rvMain)
        /**
         * Created lazily with an empty JsonArray; the init block touches it at once, so it exists
         * from construction and each bind swaps in that row's data.
         */
        val dataAdapter by lazy { OnlineProductItemAdapter(context, activity, JsonArray()) }

        init {
            // The nested list stacks its items vertically with a plain LinearLayoutManager.
            rvMain.layoutManager = LinearLayoutManager(context)
            rvMain.adapter = dataAdapter
        }
    }

    inner class LiHomePageTransferProductItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val tvInfo = itemView.findViewById<TextView>(R.id.tvInfo)
        val tvSeeAll = itemView.findViewById<TextView>(R.id.tvSeeAll)
        private val rvMain = itemView.findViewById<SharpRecyclerView>(R.id.rvMain)
        /**
         * Built the same way as the online section's adapter, and additionally receives homeFrag.
         */
        val dataAdapter by lazy { OptimalTransferProductItemAdapter(context, activity, homeFrag, null, JsonArray()) }

        init {
            rvMain.layoutManager = LinearLayoutManager(context)
            rvMain.adapter = dataAdapter
        }
    }

    inner class LiHomePageSpecialItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val tvInfo = itemView.findViewById<TextView>(R.id.tvInfo)
        val tvSeeAll = itemView.findViewById<TextView>(R.id.tvSeeAll)
        private val rvMain = itemView.findViewById<BetterHRecyclerView>(R.id.rvMain)
        /**
         * homeFrag is passed to the nested adapter as a BaseFragment.
         */
        val dataAdapter by lazy { SpecialAssetItemAdapter(context, JsonArray(),homeFrag as BaseFragment) }

        init {
            // Unlike the other two section rows, this nested list scrolls horizontally.
            val manager = LinearLayoutManager(context)
            manager.orientation = LinearLayoutManager.HORIZONTAL
            rvMain.layoutManager = manager
            rvMain.adapter = dataAdapter
        }
    }

    inner class LiHomePageBottomItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView){
        /**
         * Both views get fresh click listeners on every bind.
         */
        val cvCommonQuestion = itemView.findViewById<CardView>(R.id.cvCommonQuestion)
        val llCallCustomerService = itemView.findViewById<LinearLayout>(R.id.llCallCustomerService)
    }

    /**
     * These values must match the "type" numbers in the JSON elements; 0 also matches the fallback
     * from getItemViewType and the else branch of onCreateViewHolder.
     */
    companion object {
        const val LI_HOMEPAGE_LINKS_ITEM = 0
        const val LI_HOMEPAGE_ONLINE_PRODUCT_ITEM = 1
        const val LI_HOMEPAGE_TRANSFER_PRODUCT_ITEM = 2
        const val LI_HOMEPAGE_SPECIAL_ITEM = 3
        const val LI_HOMEPAGE_BOTTOM_ITEM = 4
    }
}
