/*
 * Holds one link entry as an immutable data class, pairing titles, descriptions and image and link
 * URLs with flags for needing user info, opening inside a page and sharing.
 */
package com.zalvoto.zqfaeandroid.model

data class LinkPage(val type              : Int,
                    val typeInfo          : String,
                    val showAsType        : String,
                    val needUserInfo      : Boolean,
                    val imageUrl          : String,
                    val linkUrl           : String,
                    val linkTitle         : String,
                    val linkSubTitle      : String,
                    val description       : String,
                    val subDescription    : String,
                    val canInsidePage     : Boolean,
                    val canShare          : Boolean,
                    val thumbImageUrl     : String)
