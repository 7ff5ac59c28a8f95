/*
 * Supplies banner pages that show a remote image: createView builds a full-size SimpleDraweeView
 * with center-crop scaling, a placeholder and a 200 ms fade, and UpdateUI then loads the page's
 * Uri into that view. createView must run before UpdateUI, because the view field is only assigned
 * in createView.
 */
package com.zalvoto.zqfaeandroid.component.view.banner

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.zalvoto.zqfaeandroid.component.view.banner.holder.Holder

/**
 * 远程图片的Holder
 */
class RemoteImageHolderView(val context: Context, holderImageResId: Int) :
    Holder<Uri> {
    private lateinit var sdvImage: SimpleDraweeView

    init {
        // 共享的 hierarchy，每次构造时被覆盖
        hierarchy = GenericDraweeHierarchyBuilder(context.resources)
            .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
            .setPlaceholderImage(holderImageResId, ScalingUtils.ScaleType.CENTER_CROP)
            .setFadeDuration(200)
            .build()
    }


    override fun createView(context: Context): View {
        sdvImage = SimpleDraweeView(context)
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        sdvImage.layoutParams = params
        sdvImage.hierarchy = hierarchy
        return sdvImage
    }

    override fun UpdateUI(context: Context, position: Int, uri: Uri?) {
        sdvImage.setImageURI(uri)
    }

    companion object {
        /**
         * Held on the companion, so every instance's createView uses the hierarchy built by the
         * most recent constructor call, not the one built for that instance.
         */
        private lateinit var hierarchy: GenericDraweeHierarchy
    }
}
