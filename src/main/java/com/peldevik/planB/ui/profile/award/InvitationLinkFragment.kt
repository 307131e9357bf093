package com.peldevik.planB.ui.profile.award

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.peldevik.planB.R

/**
 * A simple [Fragment] subclass.
 * Use the [InvitationLinkFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class InvitationLinkFragment : Fragment(), View.OnClickListener {
    /**
     * Set from the arguments in onCreate; stays null when the fragment is created without
     * newInstance.
     */
    private var link: String? = null
    private var cm: ClipboardManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            link = it.getString(ARG_PARAM_LINK)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_invitation_link, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Looked up from the application context, so the reference does not hold the hosting
        // activity. It is null if the lookup fails, and the copy is then skipped.
        cm = ContextCompat.getSystemService(requireContext().applicationContext, ClipboardManager::class.java)
        view.findViewById<View>(R.id.tv_copy_link).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_link).text = link
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.tv_copy_link) {
            // "share-link" is only the clip's descriptive label; the text placed on the clipboard
            // is link itself.
            val mClipData = ClipData.newPlainText("share-link", link)
            cm?.setPrimaryClip(mClipData)
            Toast.makeText(requireContext(), "复制成功，快去分享吧", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val ARG_PARAM_LINK = "arg_param_link"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param link Link to show and copy.
         * @return A new instance of fragment InvitationLinkFragment.
         */
        @JvmStatic
        fun newInstance(link: String): InvitationLinkFragment{
            // The link goes into the arguments bundle rather than a field, so it is still there
            // when the system recreates the fragment.
            val fragment =
                InvitationLinkFragment()
            val args = Bundle()
            args.putString(ARG_PARAM_LINK, link)
            fragment.arguments = args
            return fragment
        }
    }
}
