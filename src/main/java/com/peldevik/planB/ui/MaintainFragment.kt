/*
 * Shows a fixed layout and has no logic of its own. newInstance stores the given title in the
 * fragment's arguments under the key arguments_key_title.
 */
package com.peldevik.planB.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.peldevik.planB.R
import kotlin.jvm.JvmStatic

class MaintainFragment : AbsFragment() {

    companion object {
        /**
         * Lets Java callers call newInstance directly on the class.
         */
        @JvmStatic
        fun newInstance(title: String): MaintainFragment {
            return MaintainFragment().apply {
                arguments = Bundle().also {
                    it.putString("arguments_key_title", title)

                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_maintain, container, false)
    }
}
