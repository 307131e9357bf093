/*
 * Reuses CountryChooseActivity's list fragment to offer a fixed list of Chinese areas and returns
 * the name the user taps. onCreate wraps each name in a LocationModel, hands the list to the
 * fragment as an argument and registers this activity as its click listener. onItemClick sets the
 * result and closes the screen.
 */
package com.peldevik.planB.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.MyListAdapter

/**
 * Picks the area within China; the caller reads it back under "area_choose" with RESULT_OK.
 */
class AreaChooseActivity : AbsBaseActivity(), MyListAdapter.OnItemClickListener<CountryChooseActivity.LocationModel> {

    override fun getLayoutId() = R.layout.activity_country_choose

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("设置地区")
        val fragment = CountryChooseActivity.CountryChooseFragment()
        val bundle = Bundle()
        // The fragment reads its entries from the "location_choose" argument, one LocationModel
        // per name in AREAS order.
        bundle.putParcelableArrayList("location_choose", AREAS.mapTo(ArrayList()) { CountryChooseActivity.LocationModel(it) })
        fragment.arguments = bundle
        // The listener is set on this fragment instance directly, not passed through its
        // arguments.
        fragment.listener = this
        supportFragmentManager.beginTransaction()
            .add(R.id.fl_content, fragment)
            .commit()
    }

    override fun onItemClick(item: CountryChooseActivity.LocationModel) {
        // Only the name is returned; the caller gets it in onActivityResult with the requestCode
        // it passed to start.
        setResult(Activity.RESULT_OK, Intent().putExtra("area_choose", item.name))
        finish()
    }

    companion object {
        /**
         * This order is the order the list is displayed in.
         */
        private val AREAS = listOf(
            "北京", "天津", "上海", "重庆", "河北", "山西", "辽宁", "吉林", "黑龙江", "江苏", "浙江", "安徽",
            "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "海南", "四川", "贵州", "云南", "陕西",
            "甘肃", "青海", "台湾", "内蒙古", "广西", "西藏", "宁夏", "新疆", "香港", "澳门"
        )

        fun start(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, AreaChooseActivity::class.java), requestCode)
        }
    }
}
