package com.peldevik.planB.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.peldevik.planB.R

/**
 * Base of the tab and content fragments: the view is getContentLayout(); the title comes in the
 * "arguments_key_title" argument; refresh() is called when the tab is shown again.
 */
open class AbsFragment : Fragment() {

    var TAG: String = javaClass.simpleName

    @JvmName("setTagName")
    fun setTAG(tag: String) {
        TAG = tag
    }

    open fun getContentLayout(): Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (getContentLayout() != 0) inflater.inflate(getContentLayout(), container, false)
        else super.onCreateView(inflater, container, savedInstanceState)
    }

    open fun refresh() {
    }

    fun showLongToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    fun showLoading(): Dialog {
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_loading)
        dialog.setCancelable(false)
        dialog.show()
        return dialog
    }
}
