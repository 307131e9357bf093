package com.peldevik.planB.ui.profile.vip

import com.peldevik.planB.R
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder

/**
 * Banner pages bind only the icon. title and content are not shown in this view.
 */
class VipBannerAdapter : BaseBannerAdapter<VipBanner>() {

    override fun bindData(holder: BaseViewHolder<VipBanner>?, data: VipBanner?, position: Int, pageSize: Int) {
        holder?.setImageResource(R.id.banner_image, data!!.icon)
    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.view_vip_banner
    }
}
