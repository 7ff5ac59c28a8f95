/*
 * Feeds a RecyclerView from a Gson JsonArray in which each element's integer "type" picks one of
 * three row layouts: an activity block with a banner, shortcut entries and a broker card; a
 * horizontal strip of special assets; or up to four announcement rows. getItemViewType reads that
 * type, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the holder
 * from the same element. Most taps are handed to the owning DiscoverActivityFragment, which opens
 * link, invite, member, asset and other pages. A few taps start AllActivity or
 * AllAnnouncementActivity directly. After data is replaced, the caller must notify the adapter
 * before rows refresh, as RecyclerView requires.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.content.Intent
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
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.BetterHRecyclerView
import com.zalvoto.zqfaeandroid.component.view.DashLine
import com.zalvoto.zqfaeandroid.component.view.banner.ConvenientBanner
import com.zalvoto.zqfaeandroid.component.view.banner.RemoteImageHolderView
import com.zalvoto.zqfaeandroid.component.view.banner.holder.CBViewHolderCreator
import com.zalvoto.zqfaeandroid.component.view.banner.listener.OnItemClickListener
import com.zalvoto.zqfaeandroid.ui.activity.discover.AllActivity
import com.zalvoto.zqfaeandroid.ui.activity.discover.AllAnnouncementActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.ui.fragment.discover.DiscoverActivityFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toast

/**
 * Every callback reads data by position, so the array's order is the row order; context inflates
 * layouts, resolves strings and starts the announcement list.
 */
class LiDiscoverActivityItemAdapter(
        val context: Context, var data: JsonArray,
        internal val discoverActivityFrag: DiscoverActivityFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Row type codes compared with the "type" integer of each element; any other code is inflated
     * as an activity row, and an unreadable type is read as 0.
     */
    companion object {
        const val LI_DISCOVER_ACTIVITY_ITEM = 0
        const val LI_DISCOVER_SPECIAL_ITEM = 1
        const val ANNOUNCEMENT_ITEM = 2
    }

    /**
     * Banner of the last activity row bound with at least one page, exposed publicly; it stays
     * null until such a row is bound.
     */
    var cbMain: ConvenientBanner<*>? = null

    /**
     * attachToRoot is false because RecyclerView attaches the view itself. Example: type 1 gets
     * li_discover_special_item, while type 9 reaches else and gets the activity layout and holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        when (viewType) {
            LI_DISCOVER_ACTIVITY_ITEM -> {
                val view = LayoutInflater.from(context).inflate(R.layout.li_discover_activity_item, parent, false)
                holder = LiDiscoverActivityItemViewHolder(view)
            }
            LI_DISCOVER_SPECIAL_ITEM -> {
                val view = LayoutInflater.from(context).inflate(R.layout.li_discover_special_item, parent, false)
                holder = LiDiscoverSpecialItemViewHolder(view)
            }
            ANNOUNCEMENT_ITEM -> {
                val view = LayoutInflater.from(context).inflate(R.layout.announcement_item, parent, false)
                holder = AnnouncementItemViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.li_discover_activity_item, parent, false)
                holder = LiDiscoverActivityItemViewHolder(view)
            }
        }

        return holder
    }

    override fun getItemCount(): Int {
        return data.size()
    }

    /**
     * Dispatches on the holder's class, not on the stored type, so the element at position must
     * carry the fields that layout reads; listeners are set again on each bind so a recycled
     * holder acts on the current item.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var viewHolder: RecyclerView.ViewHolder
        var dataObj = data[position].jsonObjectValue()
        when (holder) {
            is LiDiscoverActivityItemViewHolder -> {
                // The same page list feeds the banner images and its click handler, so banner
                // index i always refers to pages[i].
                var pages = dataObj.jsonArrayValue("pages").map { it.jsonObjectValue() }
                viewHolder = holder
                viewHolder.tvInfo.setText(dataObj.stringValue("name"))
                viewHolder.tvSeeAll.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View) {
                        if (CommonUtil.isFastDoubleClick())
                            return

                        val intent = Intent(context, AllActivity::class.java)
                        // CLEAR_TOP reuses an AllActivity already in the task and removes the
                        // activities above it, instead of stacking a second copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        discoverActivityFrag.startActivity(intent)
                    }
                })

                // An empty pages array hides the whole banner card rather than showing an empty
                // banner.
                if (pages.isEmpty()) {
                    viewHolder.cvBanner.visibility = View.GONE
                } else {
                    viewHolder.cvBanner.visibility = View.VISIBLE
                    // Each page's imageUrl becomes a Uri in page order, and every banner slot is
                    // drawn by a RemoteImageHolderView built with the banner placeholder resource.
                    viewHolder.cbMain
                            .setPages(object : CBViewHolderCreator<RemoteImageHolderView> {
                                override fun createHolder(): RemoteImageHolderView {
                                    return RemoteImageHolderView(context, R.mipmap.place_holder_image_banner)
                                }
                            }, (0 until pages.size).map { Uri.parse(pages[it].stringValue("imageUrl")) })
                            .setPageIndicator()
                            .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_LEFT)
                            .setPageTransformer(ZoomOutTransformer())
                            .setOnItemClickListener(object : OnItemClickListener {
                                override fun onItemClick(position: Int) {
                                    // Drops taps whose index lies outside pages, for example
                                    // position 3 when there are three pages, as well as rapid
                                    // repeat taps.
                                    if (position >= pages.size || CommonUtil.isFastDoubleClick())
                                        return

                                    discoverActivityFrag.openLinkPage(pages[position])
                                }
                            })
                    cbMain = viewHolder.cbMain
                }

                viewHolder.llInvite.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View) {
                        discoverActivityFrag.openInviteFriendsPage()
                    }
                })

                // knowFormatStr is filled with the apkName string, so this label follows that
                // resource.
                viewHolder.tvKnow.setText(String
                        .format(context.getString(R.string.knowFormatStr),
                                context.getString(R.string.apkName)))
                viewHolder.llKnow.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View) {
                        discoverActivityFrag.openKownJQLCPage()
                    }
                })

                viewHolder.llMember.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View) {
                        discoverActivityFrag.openMemberCenterPage()
                    }
                })

                //broker
                var broker = dataObj.jsonObjectValue("broker")
                // An empty account string hides the broker card; when present, the account also
                // names the head image file requested below.
                var brokerID = broker.stringValue("account")
                if (brokerID.length == 0) {
                    viewHolder.cvBroker.visibility = View.GONE
                } else {
                    viewHolder.cvBroker.visibility = View.VISIBLE
                    // The match ignores case, so "F" or "f" selects the woman placeholder, and any
                    // other value, empty included, selects the man placeholder.
                    val defaultHead = if (broker.stringValue("sex").compareTo("F", true) == 0)
                        R.mipmap.woman_head_default
                    else
                        R.mipmap.man_head_default

                    // The placeholder is set before any load, so it shows while the head image
                    // downloads and stays correct for this broker's sex.
                    viewHolder.sdvBrokerHead.hierarchy.setPlaceholderImage(defaultHead)
                    if (broker.booleanValue("hasHeadImage")) {
                        val urlUri = Uri.parse("https://images.example/app/heads/$brokerID.jpg")
                        // When the app preference says the cache is no longer valid, this URI is
                        // evicted from Fresco's caches, so the request below must fetch again
                        // instead of reusing an old head.
                        if (!AppApplication.getInstance().preference.isCacheValid()) {
                            Fresco.getImagePipeline().evictFromCache(urlUri)
                        }

                        // Local thumbnail previews are allowed and FULL_FETCH permits going to the
                        // network. Progressive rendering is off, so the head appears only when
                        // fully decoded. EXIF rotation is not applied.
                        val imageRequest = ImageRequestBuilder.newBuilderWithSource(urlUri)
                                .setLocalThumbnailPreviewsEnabled(true)
                                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                .setProgressiveRenderingEnabled(false)
                                .setRotationOptions(RotationOptions.disableRotation())
                                .build()

                        // This data source is closed at once, so no decoded reference is held here.
                        // The controller below shows whatever the pipeline returns for it.
                        Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null).close()
                        // Passing the view's current controller lets Fresco reuse it when the
                        // holder is recycled.
                        val draweeController = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(imageRequest)
                                .setOldController(viewHolder.sdvBrokerHead.controller)
                                .build()
                        viewHolder.sdvBrokerHead.controller = draweeController
                    } else {
                        // Without a head image, the sex-based default is shown as the actual
                        // image.
                        viewHolder.sdvBrokerHead.setActualImageResource(defaultHead)
                    }

                    // An empty name shows the phone instead; phone is also captured by the click
                    // listener below.
                    var name = broker.stringValue("name")
                    var phone = broker.stringValue("phone")
                    viewHolder.tvBrokerName.setText(if (name.length == 0) phone else name)
                    viewHolder.llBroker.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View) {
                            if (CommonUtil.isFastDoubleClick())
                                return

                            // With no phone, the tap only shows the noBrokerPhone toast; otherwise
                            // the number is passed to the application's callPhone.
                            if (phone.length == 0) {
                                R.string.noBrokerPhone.toast(context)
                            } else {
                                AppApplication.getInstance().callPhone(phone)
                            }
                        }
                    })
                }
            }

            is LiDiscoverSpecialItemViewHolder -> {
                // Special row: the title and the see-all label come from the element, and its
                // pages feed the nested horizontal list.
                viewHolder = holder
                viewHolder.tvInfo.setText(dataObj.stringValue("name"))
                // A count of 0 or less shows the plain seeAll text; a count of 12 shows
                // seeAllFormatStr formatted with 12.
                var count = dataObj.intValue("count")
                viewHolder.tvSeeAll.setText(if (count <= 0)
                    context.getString(R.string.seeAll) else
                    String.format(context.getString(R.string.seeAllFormatStr), count))

                // The nested adapter lives as long as the recycled holder, so on every bind its
                // pages are replaced and it is fully refreshed.
                viewHolder.dataAdapter.data = dataObj.jsonArrayValue("pages")
                viewHolder.dataAdapter.notifyDataSetChanged()
                viewHolder.tvSeeAll.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View) {
                        if (CommonUtil.isFastDoubleClick())
                            return

                        // The section name read from the element is passed so the fragment can
                        // open that section's asset page.
                        discoverActivityFrag.openMoreAssetsPage(dataObj.stringValue("name"))
                    }
                })
            }
            is AnnouncementItemViewHolder -> {
                // Announcement row: the title and see-all label work as in the special row,
                // followed by up to four fixed rows.
                viewHolder = holder
                viewHolder.tvInfo.setText(dataObj.stringValue("name"))
                var count = dataObj.intValue("count")
                viewHolder.tvSeeAll.setText(if (count <= 0)
                    context.getString(R.string.seeAll) else
                    String.format(context.getString(R.string.seeAllFormatStr), count))
                viewHolder.tvSeeAll.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View) {
                        if (CommonUtil.isFastDoubleClick())
                            return

                        val intent = Intent(context, AllAnnouncementActivity::class.java)
                        // The list screen gets the section name as its title extra and the fixed
                        // integer 7 as its "type" extra; it is started from context, not from the
                        // fragment.
                        intent.putExtra("titleStr", dataObj.stringValue("name"))
                        intent.putExtra("type", 7)
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        context.startActivity(intent)
                    }
                })

                // Every row and both dividers start hidden because the holder may still show a
                // previous item's rows; only rows that get data are shown again.
                viewHolder.vItemArr.map { it.setVisibility(View.GONE) }
                viewHolder.dlFirst.setVisibility(View.GONE)
                viewHolder.dlLast.setVisibility(View.GONE)
                // Only the first four pages are used, one per fixed row; page i fills slot i of
                // every holder list.
                dataObj.jsonArrayValue("pages").map { it.jsonObjectValue() }
                        .take(4).mapIndexed { index, pageData ->
                            val iconUrl = pageData.stringValue("imageUrl")
                            // Each icon URI is evicted under the same cache-validity rule as the
                            // broker head before it is loaded.
                            if (!AppApplication.getInstance().preference.isCacheValid()) {
                                Fresco.getImagePipeline().evictFromCache(
                                        Uri.parse(iconUrl))
                            }
                            viewHolder.sdvItemArr.get(index).setImageURI(iconUrl)
                            viewHolder.tvInfoArr.get(index).setText(
                                    pageData.stringValue("linkSubTitle"))
                            // createDate is parsed and shown as month-day. If parsing gives null,
                            // null text is set, which a TextView shows as empty.
                            viewHolder.tvDateArr.get(index).setText(pageData.stringValue("createDate")
                                    .toDateObj()?.toDateStr("MM-dd"))

                            viewHolder.vItemArr.get(index).setVisibility(View.VISIBLE)
                            viewHolder.vItemArr.get(index).setOnClickListener(object : View.OnClickListener {
                                override fun onClick(p0: View) {
                                    if (CommonUtil.isFastDoubleClick())
                                        return

                                    discoverActivityFrag.openLinkPage(pageData)
                                }
                            })

                            // Dividers depend on the row count: one or two pages show neither,
                            // three show dlFirst, and four show both.
                            if (index == 2) {
                                viewHolder.dlFirst.setVisibility(View.VISIBLE)
                            } else if (index == 3) {
                                viewHolder.dlLast.setVisibility(View.VISIBLE)
                            }
                        }
            }
        }
    }

    /**
     * Reads the element's "type"; if reading it throws, the type stays 0, so the row becomes an
     * activity row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (data.size() <= 0)
            super.getItemViewType(position)
        else {
            var itemViewType = 0

            try {
                itemViewType = data[position].jsonObjectValue().intValue("type")
            } catch (e: Exception) {
            }

            itemViewType
        }
    }

    /**
     * Views are looked up once, when the holder is created, and reused on every bind.
     */
    inner class LiDiscoverActivityItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvInfo = itemView.findViewById<TextView>(R.id.tvInfo)
        val tvSeeAll = itemView.findViewById<TextView>(R.id.tvSeeAll)
        val cvBanner = itemView.findViewById<CardView>(R.id.cvBanner)
        val cbMain = itemView.findViewById<ConvenientBanner<Any>>(R.id.cbMain)
        val llInvite = itemView.findViewById<LinearLayout>(R.id.llInvite)
        val llKnow = itemView.findViewById<LinearLayout>(R.id.llKnow)
        val tvKnow = itemView.findViewById<TextView>(R.id.tvKnow)
        val llMember = itemView.findViewById<LinearLayout>(R.id.llMember)
        val cvBroker = itemView.findViewById<CardView>(R.id.cvBroker)
        val llBroker = itemView.findViewById<LinearLayout>(R.id.llBroker)
        val sdvBrokerHead = itemView.findViewById<SimpleDraweeView>(R.id.sdvBrokerHead)
        val tvBrokerName = itemView.findViewById<TextView>(R.id.tvBrokerName)
    }

    /**
     * Holds the title, the see-all label and a horizontal nested list of special assets.
     */
    inner class LiDiscoverSpecialItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvInfo = itemView.findViewById<TextView>(R.id.tvInfo)
        val tvSeeAll = itemView.findViewById<TextView>(R.id.tvSeeAll)
        private val rvMain = itemView.findViewById<BetterHRecyclerView>(R.id.rvMain)!!
        /**
         * Created lazily with an empty array and first touched in init, so it exists before any
         * bind swaps its data.
         */
        val dataAdapter by lazy {
            SpecialAssetItemAdapter(context, JsonArray(), discoverActivityFrag as BaseFragment)
        }

        /**
         * A horizontal LinearLayoutManager makes the nested list scroll sideways inside the
         * vertical list.
         */
        init {
            var llManager = LinearLayoutManager(context)
            llManager.setOrientation(LinearLayoutManager.HORIZONTAL)
            rvMain.setLayoutManager(llManager)
            rvMain.setAdapter(dataAdapter)
        }
    }

    /**
     * The four announcement slots are fixed views; callers reach them only through the lists
     * below.
     */
    inner class AnnouncementItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvInfo = itemView.findViewById<TextView>(R.id.tvInfo)
        val tvSeeAll = itemView.findViewById<TextView>(R.id.tvSeeAll)

        private val vItem0 = itemView.findViewById<ViewGroup>(R.id.vItem0)
        private val sdvItem0 = itemView.findViewById<SimpleDraweeView>(R.id.sdvItem0)
        private val tvInfo0 = itemView.findViewById<TextView>(R.id.tvInfo0)
        private val tvDate0 = itemView.findViewById<TextView>(R.id.tvDate0)

        private val vItem1 = itemView.findViewById<ViewGroup>(R.id.vItem1)
        private val sdvItem1 = itemView.findViewById<SimpleDraweeView>(R.id.sdvItem1)
        private val tvInfo1 = itemView.findViewById<TextView>(R.id.tvInfo1)
        private val tvDate1 = itemView.findViewById<TextView>(R.id.tvDate1)

        private val vItem2 = itemView.findViewById<ViewGroup>(R.id.vItem2)
        private val sdvItem2 = itemView.findViewById<SimpleDraweeView>(R.id.sdvItem2)
        private val tvInfo2 = itemView.findViewById<TextView>(R.id.tvInfo2)
        private val tvDate2 = itemView.findViewById<TextView>(R.id.tvDate2)

        private val vItem3 = itemView.findViewById<ViewGroup>(R.id.vItem3)
        private val sdvItem3 = itemView.findViewById<SimpleDraweeView>(R.id.sdvItem3)
        private val tvInfo3 = itemView.findViewById<TextView>(R.id.tvInfo3)
        private val tvDate3 = itemView.findViewById<TextView>(R.id.tvDate3)
        val dlFirst = itemView.findViewById<DashLine>(R.id.dlFirst)
        val dlLast = itemView.findViewById<DashLine>(R.id.dlLast)

        /**
         * These four lists are aligned by index, so slot i of each belongs to the same row, vItem
         * i.
         */
        val vItemArr = arrayListOf(vItem0, vItem1, vItem2, vItem3)
        val sdvItemArr = arrayListOf(sdvItem0, sdvItem1, sdvItem2, sdvItem3)
        val tvInfoArr = arrayListOf(tvInfo0, tvInfo1, tvInfo2, tvInfo3)
        val tvDateArr = arrayListOf(tvDate0, tvDate1, tvDate2, tvDate3)
    }
}
