/*
 * Shows a static loading layout; the fragment holds no state or arguments, so newInstance just
 * returns a fresh instance.
 */
package com.peldevik.planB.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.peldevik.planB.R

class LoadingFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_loading, container, false)
    }

    companion object {
        fun newInstance(): LoadingFragment {
            return LoadingFragment()
        }
    }

}
