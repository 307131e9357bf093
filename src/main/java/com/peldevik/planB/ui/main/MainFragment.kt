/*
 * Hosts a pager of two tabs, the participator page and the admin page, and can open on a chosen
 * tab. newInstance stores a title and a tab index in the arguments. onViewCreated builds the pager
 * adapter, links the tab bar to the pager, then reads the index to pick the starting page.
 * showParentTips lets code holding this fragment show a short toast.
 */
package com.peldevik.planB.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsFragment

class MainFragment : AbsFragment() {

    private var vp: ViewPager? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vp = view.findViewById<ViewPager>(R.id.vp_main)?.apply {
            // The pages are nested fragments, so they are managed by childFragmentManager rather
            // than the activity's manager.
            adapter = object : FragmentPagerAdapter(childFragmentManager) {
                override fun getItem(position: Int): Fragment {
                    // Position 0 gives the participator page and any other position gives the
                    // admin page; with a count of 2 that is only position 1.
                    return if (position == 0) MainTabParticipatorFragment() else MainTabAdminFragment()
                }

                override fun getPageTitle(position: Int): String {
                    return if (position == 0) "我加入的" else "我管理的"
                }

                override fun getCount(): Int {
                    return 2
                }
            }
        }
        view.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(vp)
        // Missing arguments or a missing key fall back to 0, the first page; for example, tabIndex
        // 1 jumps straight to the admin page with no scroll animation.
        val tabIndex = arguments?.getInt("tab_index") ?: 0
        if (tabIndex > 0) {
            vp?.setCurrentItem(tabIndex, false)
        }
    }

    fun showParentTips(tips: String) {
        Toast.makeText(requireContext(), tips, Toast.LENGTH_SHORT).show()
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String, tabIndex: Int = 0): MainFragment {
            val f = MainFragment()
            val arg = Bundle()
            arg.putString("arguments_key_title", title)
            arg.putInt("tab_index", tabIndex)
            f.arguments = arg
            return f
        }
    }
}
