/*
 * Renders a JsonArray of discover sections in a RecyclerView, choosing each row's layout from the
 * element's "type" field. A type of 0 gets a banner row that pages through the section's images.
 * Any other type gets an announcement card with up to four entries. Taps on banner pages and card
 * entries go to the fragment's openLinkPage. The "see all" links open list activities. The cbMain
 * field keeps the banner that was most recently bound, so code outside the adapter can reach it.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.ToxicBakery.viewpager.transforms.ZoomOutTransformer
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.DashLine
import com.zalvoto.zqfaeandroid.component.view.banner.ConvenientBanner
import com.zalvoto.zqfaeandroid.component.view.banner.RemoteImageHolderView
import com.zalvoto.zqfaeandroid.component.view.banner.holder.CBViewHolderCreator
import com.zalvoto.zqfaeandroid.component.view.banner.listener.OnItemClickListener
import com.zalvoto.zqfaeandroid.ui.activity.discover.AllAnnouncementActivity
import com.zalvoto.zqfaeandroid.ui.activity.discover.AllCentersIntroduceActivity
import com.zalvoto.zqfaeandroid.ui.fragment.discover.DiscoverInformationFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

/**
 * 信息第一层item适配器
 */
class LiDiscoverInformationItemAdapter(val context: Context, var data: JsonArray, internal val discoverInformationFrag: DiscoverInformationFragment) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * View type for the banner section. Every other "type" value, such as 1 or 2, uses the
         * announcement layout.
         */
        const val LI_DISCOVER_INFORMATION_CENTER_INTRODUCE_ITEM = 0
    }

    /**
     * Banner from the last center-introduce row bound with at least one page. It stays null until
     * then and is not cleared if a later bind finds no pages.
     */
    var cbMain: ConvenientBanner<*>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // The check is "not 0", so unknown types fall through to the announcement layout rather
        // than failing.
        if (viewType != LI_DISCOVER_INFORMATION_CENTER_INTRODUCE_ITEM) {
            val view = LayoutInflater.from(context).inflate(R.layout.announcement_item, parent, false)
            holder = AnnouncementItemViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.li_discover_information_center_introduce_item, parent, false)
            holder = LiDiscoverInformationCenterIntroduceItemViewHolder(view)
        }

        return holder
    }

    /**
     * One row per section element; an empty array shows no rows.
     */
    override fun getItemCount(): Int = data.size()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Each element is read as an object. The click listeners below capture this dataObj, so
        // they act on the section as it was at bind time.
        val dataObj = data[position].jsonObjectValue()
        if (holder is LiDiscoverInformationCenterIntroduceItemViewHolder) {

            //如果列表为空，不显示控件
            val pages = dataObj.jsonArrayValue("pages").map { it.jsonObjectValue() }

            holder.tvInfo.text = dataObj.stringValue("name")

            // This row starts its activity through the fragment, while the announcement row uses
            // context.startActivity.
            holder.tvSeeAll.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (CommonUtil.isFastDoubleClick()) {
                        return
                    }
                    val intent = Intent(context, AllCentersIntroduceActivity::class.java)
                    // FLAG_ACTIVITY_CLEAR_TOP brings back an existing AllCentersIntroduceActivity
                    // in the task, finishing the activities above it instead of stacking a new
                    // copy.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    discoverInformationFrag.startActivity(intent)
                }
            })

            // With no pages, the whole banner card is hidden and cbMain keeps whatever it held
            // before.
            if (pages.isEmpty()) {
                holder.cvBanner.visibility = View.GONE
            } else {
                holder.cvBanner.visibility = View.VISIBLE

                // URIs are built in page order, so banner position n shows pages[n]. That match is
                // what lets the click handler below index pages directly.
                val urlList = pages.indices.map { Uri.parse(pages[it].stringValue("imageUrl")) }
                holder.cbMain.setPages(object : CBViewHolderCreator<RemoteImageHolderView> {
                    override fun createHolder(): RemoteImageHolderView {
                        return RemoteImageHolderView(context, R.mipmap.place_holder_image_banner)
                    }
                }, urlList)
                        .setPageIndicator()
                        .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_LEFT)
                        .setPageTransformer(ZoomOutTransformer())
                        .setOnItemClickListener(object : OnItemClickListener {
                            override fun onItemClick(position: Int) {
                                // Ignores positions outside pages and rapid repeat taps before
                                // opening the tapped page.
                                if (position >= pages.size || CommonUtil.isFastDoubleClick()) {
                                    return
                                }

                                discoverInformationFrag.openLinkPage(pages[position])
                            }
                        })

                cbMain = holder.cbMain
            }
        } else if (holder is AnnouncementItemViewHolder) {
            holder.tvInfo.text = dataObj.stringValue("name")

            val count = dataObj.intValue("count")
            // A count of 0 or less shows the plain text. Otherwise the count fills the format
            // string; for example, count 12 puts 12 into seeAllFormatStr.
            holder.tvSeeAll.text = if (count <= 0) context.getString(R.string.seeAll) else String.format(context.getString(R.string.seeAllFormatStr), count)

            holder.tvSeeAll.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (CommonUtil.isFastDoubleClick()) {
                        return
                    }
                    val intent = Intent(context, AllAnnouncementActivity::class.java)
                    intent.putExtra("titleStr", dataObj.stringValue("name"))
                    // Maps the section type to the list type: 1 becomes 9, 2 becomes 10, and
                    // anything else, including a missing type, becomes 7.
                    intent.putExtra("type", if (dataObj.intValue("type") == 1) 9 else if (dataObj.intValue("type") == 2) 10 else 7)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    context.startActivity(intent)
                }
            })

            // Holders are recycled, so all four slots and both dash lines are hidden first.
            // Without this, slots from an earlier bind with more pages would stay visible.
            for (vItem in holder.vItemArr) {
                vItem.visibility = View.GONE
            }
            holder.dlFirst.visibility = View.GONE
            holder.dlLast.visibility = View.GONE

            // Caps the list at four because the holder has exactly four slots; a fifth page would
            // index past the end of the slot lists.
            val pageList = dataObj.jsonArrayValue("pages").map { it.jsonObjectValue() }.take(4)
            pageList.forEachIndexed { index, pageObj ->
                val imgUrl = pageObj.stringValue("imageUrl")
                // When the preference reports the cache as not valid, each image is evicted from
                // Fresco's cache before loading, so it is fetched again.
                if (!AppApplication.getInstance().getPreference().isCacheValid()) {
                    Fresco.getImagePipeline().evictFromCache(Uri.parse(imgUrl)) //先清空一下缓存
                }
                holder.sdvItemArr[index].setImageURI(imgUrl)
                holder.tvInfoArr[index].text = pageObj.stringValue("linkSubTitle")
                // createDate is parsed and reformatted as month-day. If parsing yields null, the
                // text is set to null.
                holder.tvDateArr[index].text = pageObj.stringValue("createDate").toDateObj()?.toDateStr("MM-dd")
                holder.vItemArr[index].visibility = View.VISIBLE
                holder.vItemArr[index].setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (CommonUtil.isFastDoubleClick()) {
                            return
                        }
                        discoverInformationFrag.openLinkPage(pageObj)
                    }
                })
                // dlFirst appears once a third entry exists and dlLast once a fourth does. For
                // example, three pages show dlFirst only, and two pages show neither.
                if (index == 2) {
                    holder.dlFirst.visibility = View.VISIBLE
                }

                if (index == 3) {
                    holder.dlLast.visibility = View.VISIBLE
                }
            }
        }
    }


    override fun getItemViewType(position: Int): Int {
        // With no data, the default view type is used. Any exception while reading "type" also
        // yields 0, which selects the banner layout.
        if (data.size() <= 0) return super.getItemViewType(position)
        return try {
            data[position].jsonObjectValue().intValue("type")
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Views for the banner section: title, "see all" link, the card that wraps the banner, and the
     * banner itself.
     */
    inner class LiDiscoverInformationCenterIntroduceItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvInfo: TextView = itemView.findViewById(R.id.tvInfo)
        val tvSeeAll: TextView = itemView.findViewById(R.id.tvSeeAll)
        val cvBanner: CardView = itemView.findViewById(R.id.cvBanner)
        val cbMain: ConvenientBanner<Any> = itemView.findViewById(R.id.cbMain)
    }


    /**
     * Views for an announcement card. It has four fixed entry slots, each with a container, image,
     * subtitle and date, plus two dash lines.
     */
    inner class AnnouncementItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvInfo: TextView = itemView.findViewById(R.id.tvInfo)
        val tvSeeAll: TextView = itemView.findViewById(R.id.tvSeeAll)
        private val vItem0: ViewGroup = itemView.findViewById(R.id.vItem0)
        private val sdvItem0: SimpleDraweeView = itemView.findViewById(R.id.sdvItem0)
        private val tvInfo0: TextView = itemView.findViewById(R.id.tvInfo0)
        private val tvDate0: TextView = itemView.findViewById(R.id.tvDate0)
        private val vItem1: ViewGroup = itemView.findViewById(R.id.vItem1)
        private val sdvItem1: SimpleDraweeView = itemView.findViewById(R.id.sdvItem1)
        private val tvInfo1: TextView = itemView.findViewById(R.id.tvInfo1)
        private val tvDate1: TextView = itemView.findViewById(R.id.tvDate1)
        private val vItem2: ViewGroup = itemView.findViewById(R.id.vItem2)
        private val sdvItem2: SimpleDraweeView = itemView.findViewById(R.id.sdvItem2)
        private val tvInfo2: TextView = itemView.findViewById(R.id.tvInfo2)
        private val tvDate2: TextView = itemView.findViewById(R.id.tvDate2)
        private val vItem3: ViewGroup = itemView.findViewById(R.id.vItem3)
        private val sdvItem3: SimpleDraweeView = itemView.findViewById(R.id.sdvItem3)
        private val tvInfo3: TextView = itemView.findViewById(R.id.tvInfo3)
        private val tvDate3: TextView = itemView.findViewById(R.id.tvDate3)
        val dlFirst: DashLine = itemView.findViewById(R.id.dlFirst)
        val dlLast: DashLine = itemView.findViewById(R.id.dlLast)

        /**
         * These parallel lists let onBindViewHolder address slot n by index. Each list must keep
         * the order 0 to 3 so that image, text, date and container stay aligned.
         */
        val vItemArr: ArrayList<ViewGroup> = arrayListOf(vItem0, vItem1, vItem2, vItem3)
        val sdvItemArr: ArrayList<SimpleDraweeView> = arrayListOf(sdvItem0, sdvItem1, sdvItem2, sdvItem3)
        val tvInfoArr: ArrayList<TextView> = arrayListOf(tvInfo0, tvInfo1, tvInfo2, tvInfo3)
        val tvDateArr: ArrayList<TextView> = arrayListOf(tvDate0, tvDate1, tvDate2, tvDate3)
    }

}
