/*
 * Plain value holding a page's title, text and drawable resource id.
 */
package com.peldevik.planB.ui.profile.vip

data class VipBanner(
        val title: String,
        val content: String,
        val icon: Int
)
