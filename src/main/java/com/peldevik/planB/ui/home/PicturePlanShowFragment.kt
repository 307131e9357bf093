/*
 * Shows a picture from a URL in a full-width dialog with a transparent background, and lets the
 * user save it to the device gallery. The static show() puts the URL into the arguments;
 * onCreateDialog reads it, loads the bitmap with Glide and keeps it in mBitmap, which the save
 * handlers later read. Saving runs on a worker thread. From Android Q onward it saves straight
 * away; below Q it first checks write-storage permission, and onRequestPermissionsResult resumes
 * the save once permission is granted. Worker threads send their UI updates back through mHandler.
 */
package com.peldevik.planB.ui.home

import android.Manifest
import android.app.Dialog
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.peldevik.planB.R
import com.peldevik.planB.utils.ImageManager
import java.util.Date

class PicturePlanShowFragment : DialogFragment(), View.OnClickListener {
    /**
     * Set only in the Glide callback; all three save paths dereference it with !!, so a save
     * assumes loading has finished.
     */
    private var mBitmap: Bitmap? = null
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; the
     * save threads post their dismiss-and-toast steps through it.
     */
    private val mHandler: Handler = Handler()

    /**
     * Runs after the dialog window exists, so the window can be resized here: full screen width,
     * with the current attribute height kept (0 if unavailable).
     */
    override fun onStart() {
        super.onStart()

        // If there is no activity, the metrics stay unfilled and widthPixels stays 0.
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)

        dialog?.window?.let {
            it.setLayout(dm.widthPixels, dialog?.window?.attributes?.height ?: 0)
        }

        // 设置 Dialog 透明背景
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Builds the AlertDialog around the inflated layout and throws IllegalStateException when the
     * fragment has no activity.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val pictureUrl = arguments?.getString("picture_url")

        return activity?.let { activity ->
            val builder = AlertDialog.Builder(activity)
            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.fragment_picture_plan_show, null, false)
            // A tap on the root view that no child consumes closes the dialog.
            view.setOnClickListener { dismiss() }
            val imageView = view.findViewById<ImageView>(R.id.iv_picture)
            val progressBar = view.findViewById<ProgressBar>(R.id.pb_loading)
            val saveToAlbumTextView = view.findViewById<View>(R.id.save_to_album)
            saveToAlbumTextView.setOnClickListener(this)

            // Glide.with(this) ties the request to the fragment's lifecycle, so the load stops
            // when the fragment goes away.
            Glide.with(this)
                .asBitmap()
                .load(pictureUrl)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        mBitmap = resource

                        // resource is a non-null parameter, so this enables the save button
                        // whenever a load succeeds.
                        saveToAlbumTextView.isEnabled = mBitmap != null

                        progressBar.visibility = View.GONE
                        imageView.setImageBitmap(resource)
                        // Deferred until after layout so that imageView.width is measured. The
                        // height keeps the bitmap's aspect ratio: an 800x600 bitmap in a
                        // 1080-pixel-wide view gives 600 / 800 * 1080 = 810.
                        imageView.post {
                            val params = imageView.layoutParams
                            params.height =
                                (resource.height * 1f / resource.width * imageView.width).toInt()
                            imageView.layoutParams = params
                        }
                    }
                })

            builder.setView(view)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.save_to_album) {
            // 保存至相册
            val name = "picture_password_" + DateFormat.format("yyyy_MM_dd", Date()) + ".jpg"
            // From Q onward, saveToGallery is called without any permission check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val pd = ProgressDialog.show(requireActivity(), "", "保存中", true)
                object : Thread() {
                    override fun run() {
                        super.run()
                        ImageManager.saveToGallery(requireActivity(), name, mBitmap!!)
                        mHandler.post {
                            pd.dismiss()
                            Toast.makeText(activity, "已保存", Toast.LENGTH_LONG).show()
                        }
                    }
                }.start()
            } else if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_DENIED
            ) {
                // Request code 1. The result handler does not check the code and reacts only to
                // the first grant entry.
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1
                )
            } else {
                // Permission is already held, so the pre-Q saver runs at once.
                val pd = ProgressDialog.show(requireActivity(), "", "保存中", true)
                object : Thread() {
                    override fun run() {
                        super.run()
                        ImageManager.saveBeforeQuinceTart(requireActivity(), name, mBitmap!!)
                        mHandler.post {
                            pd.dismiss()
                            Toast.makeText(activity, "已保存", Toast.LENGTH_LONG).show()
                        }
                    }
                }.start()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, which comes from a cancelled request, counts as denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Rebuilds the file name with the same pattern as onClick, so the permission flow
            // saves under the same day-based name.
            val name = "picture_password_" + DateFormat.format("yyyy_MM_dd", Date()) + ".jpg"
            val pd = ProgressDialog.show(requireActivity(), "", "保存中", true)
            object : Thread() {
                override fun run() {
                    super.run()
                    ImageManager.saveBeforeQuinceTart(requireActivity(), name, mBitmap!!)
                    mHandler.post {
                        pd.dismiss()
                        Toast.makeText(activity, "已保存", Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        } else {
            Toast.makeText(activity, "没有存储权限，无法保存", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * show() is the entry point. It stores the URL under the argument key that onCreateDialog
     * reads and shows the dialog with the tag "d_picture_show".
     */
    companion object {
        @JvmStatic
        fun show(url: String, fragmentManager: FragmentManager) {
            val fragment = PicturePlanShowFragment()
            val bundle = Bundle()
            bundle.putString("picture_url", url)
            fragment.arguments = bundle
            fragment.show(fragmentManager, "d_picture_show")
        }
    }
}
