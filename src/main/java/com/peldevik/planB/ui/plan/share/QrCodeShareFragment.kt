/*
 * Builds a share card with the creator's avatar, name, plan description and a QR image of the
 * share code, and saves a snapshot of that card to the gallery. newInstance puts the values into
 * the arguments; onViewCreated copies them into fields, sets the gender, role and orientation
 * badges from the UserManager user, and posts the avatar, text and QR drawing until the container
 * has been laid out. The save button draws the container into a bitmap and writes it with
 * ImageManager, choosing the call by API level. Below Q it first needs the write-storage
 * permission, and onRequestPermissionsResult replays the click once it is granted.
 */
package com.peldevik.planB.ui.plan.share

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import cn.com.landezo.im.ImHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsFragment
import com.peldevik.planB.ui.plan.PlanConstant
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.utils.ImageManager

/**
 * QR 二维码分享
 */
class QrCodeShareFragment : AbsFragment() {

    companion object {

        @JvmStatic

        fun newInstance(
            share: String,
            createUserName: String,
            createUserAvatar: String,
            createUserVip: Boolean,
            planType: String,
            lockType: Int,
            tabIndex: Int
        ): QrCodeShareFragment {
            val fragment = QrCodeShareFragment()
            val bundle = Bundle()
            bundle.putString("extra_card_create_share_code", share)
            bundle.putString("extra_card_create_user_name", createUserName)
            bundle.putString("extra_card_create_user_avatar", createUserAvatar)
            bundle.putBoolean("create_user_vip", createUserVip)
            bundle.putString("plan_type", planType)
            bundle.putInt("lock_type", lockType)
            bundle.putInt("tab_index", tabIndex)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Copies of the arguments, filled in onViewCreated and read later inside the posted block; the
     * defaults stay in place when an argument is missing.
     */
    private var shareCode = ""
    private var createUserName = ""
    private var createUserAvatar = ""
    private var createUserVip: Boolean = false
    private var planType = ""
    private var lockType = 0
    /**
     * Badge views are kept as fields so the show* helpers can reach them; they must be assigned
     * before those helpers are called.
     */
    private var genderImageView: ImageView? = null
    private var roleImageView: ImageView? = null
    private var orientationImageView: ImageView? = null

    override fun getContentLayout(): Int {
        return R.layout.fragment_qr_code_share
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments
        shareCode = args?.getString("extra_card_create_share_code") ?: ""
        createUserName = args?.getString("extra_card_create_user_name") ?: ""
        createUserAvatar = args?.getString("extra_card_create_user_avatar") ?: ""
        // getBoolean and getInt return false and 0 for absent keys, so these fallbacks only matter
        // when arguments itself is null.
        createUserVip = args?.getBoolean("create_user_vip") ?: false
        planType = args?.getString("plan_type") ?: ""
        lockType = args?.getInt("lock_type") ?: 0

        genderImageView = view.findViewById(R.id.iv_gender)
        roleImageView = view.findViewById(R.id.iv_role)
        orientationImageView = view.findViewById(R.id.iv_orientation)
        // Badges come from the user held in UserManager, not from the creator values in the
        // arguments; a null user hides all three.
        showGender(UserManager.user?.gender)
        showRole(UserManager.user?.role)
        showOrientation(UserManager.user?.sexOrientation)

        val containerView = view.findViewById<View>(R.id.containerView)
        val qrImageView = view.findViewById<ImageView>(R.id.iv_qr)
        val avatarImageView = view.findViewById<ImageView>(R.id.iv_avatar)
        val nickNameTextView = view.findViewById<TextView>(R.id.tv_nick_name)
        val planDescTextView = view.findViewById<TextView>(R.id.tv_plan_desc)

        // Posting defers this work until after layout, so qrImageView.width is the measured width
        // instead of 0.
        containerView.post {
            // Glide ties the load to this fragment's lifecycle, shows the launcher icon while
            // loading and on failure, and crops the avatar to a circle.
            Glide.with(this)
                .load(createUserAvatar)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .circleCrop()
                .into(avatarImageView)
            if (createUserVip) {
                nickNameTextView.setTextColor(Color.parseColor("#FF6969"))
            } else {
                nickNameTextView.setTextColor(Color.parseColor("#333333"))
            }
            nickNameTextView.text = createUserName
            // Only a lockType equal to PlanConstant.typeLockBluetoothLock gets the first prefix;
            // any other value, including the default 0, gets the second, e.g. planType "X" gives
            // "密码锁-X".
            planDescTextView.text = if (lockType == PlanConstant.typeLockBluetoothLock)
                "蓝牙锁-$planType" else "密码锁-$planType"

            // 调整二维码
            val width = qrImageView.width
            // Setting the height equal to the width makes the view square so the square QR bitmap
            // fills it, e.g. a width of 600 px gives a 600x600 view and a 600x600 bitmap.
            val layoutParams = qrImageView.layoutParams
            layoutParams.height = width
            qrImageView.layoutParams = layoutParams

            // UTF-8 lets the encoder handle non-ASCII share codes, and the margin is the quiet
            // zone around the code, in modules.
            val hintMap = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to "M",  // 二维码的纠错级别(排错率),4个级别：L (7%)、M (15%)、Q (25%)、H (30%)
                EncodeHintType.MARGIN to "1", // 二维码边距
            )
            // Encoding runs on the main thread inside the posted block, at the view's pixel width
            // on both axes.
            val bitmap = BarcodeEncoder().encodeBitmap(
                shareCode, BarcodeFormat.QR_CODE,
                width, width, hintMap
            )
            // Glide takes the in-memory bitmap directly; the 7dp corner radius is converted to
            // pixels with ImHelper.dp2px.
            Glide.with(this)
                .load(bitmap)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(ImHelper.dp2px(requireContext(), 7f))))
                .into(qrImageView)
        }



        // The snapshot is taken at click time, so it shows only what the posted block and Glide
        // have drawn by then; createBitmap throws if the container's width or height is 0.
        view.findViewById<TextView>(R.id.tv_save).setOnClickListener {
            // 绘制Bitmap
            val bitmap =
                Bitmap.createBitmap(containerView.width, containerView.height, Bitmap.Config.ARGB_8888)

            // 将View绘制到Bitmap上
            val canvas = Canvas(bitmap)
            // draw renders the container and all its children into the bitmap.
            containerView.draw(canvas)

            // 保存截图
            val fileName = "share_qr_code_${System.currentTimeMillis()}.jpg"
            // From Q onward saving goes straight to saveToGallery with no permission check; older
            // versions must hold WRITE_EXTERNAL_STORAGE at runtime first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ImageManager.saveToGallery(requireActivity(), fileName, bitmap)
                Toast.makeText(activity, "已保存", Toast.LENGTH_LONG).show()
                requireActivity().finish()
            } else {
                val checkSelfPermission = ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                if (checkSelfPermission == PackageManager.PERMISSION_DENIED) {
                    // After the user answers, onRequestPermissionsResult handles the result
                    // without looking at this request code.
                    requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1
                    )
                } else {
                    ImageManager.saveBeforeQuinceTart(requireActivity(), fileName, bitmap)
                    Toast.makeText(activity, "已保存", Toast.LENGTH_LONG).show()
                    requireActivity().finish()
                }
            }
        }
    }

    /**
     * resId stays 0 for any code other than the four listed, including null, and that hides the
     * view; codes "1" and "3" share one background, "2" and "4" the other.
     */
    private fun showGender(gender: String?) {
        var resId = 0
        when (gender) {
            "1" -> {
                genderImageView?.setBackgroundResource(R.drawable.rectangle_solid_a2e8ff_r3)
                resId = R.drawable.ic_gender_male_white
            }
            "2" -> {
                genderImageView?.setBackgroundResource(R.drawable.rectangle_solid_ffbcc1_r3)
                resId = R.drawable.ic_gender_female_white
            }
            "3" -> {
                genderImageView?.setBackgroundResource(R.drawable.rectangle_solid_a2e8ff_r3)
                resId = R.drawable.ic_gender_to_male_white
            }
            "4" -> {
                genderImageView?.setBackgroundResource(R.drawable.rectangle_solid_ffbcc1_r3)
                resId = R.drawable.ic_gender_to_female_white
            }
        }
        if (resId != 0) {
            genderImageView?.setImageResource(resId)
            genderImageView?.visibility = View.VISIBLE
        } else {
            genderImageView?.visibility = View.GONE
        }
    }

    /**
     * Five role codes map to icons; any other value, including null, becomes 0 and hides the view.
     */
    private fun showRole(userRole: String?) {
        val resId = when (userRole) {
            "1" -> R.drawable.ic_profile_role_s
            "2" -> R.drawable.ic_profile_role_m
            "3" -> R.drawable.ic_profile_role_dom
            "4" -> R.drawable.ic_profile_role_sub
            "5" -> R.drawable.ic_profile_role_switch
            else -> 0
        }
        if (resId == 0) {
            roleImageView?.visibility = View.GONE
        } else {
            roleImageView?.setImageResource(resId)
            roleImageView?.visibility = View.VISIBLE
        }
    }

    private fun showOrientation(sexOrientation: String?) {
        // Code "1" is hidden just like unknown codes, but it returns before the when.
        if (sexOrientation == "1") {
            orientationImageView?.visibility = View.GONE
            return
        }
        val resId = when (sexOrientation) {
            "2" -> R.drawable.ic_profile_orientation_opposite
            "3" -> R.drawable.ic_profile_orientation_m
            "4" -> R.drawable.ic_profile_orientation_f
            "5" -> R.drawable.ic_profile_orientation_b
            else -> 0
        }
        if (resId == 0) {
            orientationImageView?.visibility = View.GONE
        } else {
            orientationImageView?.setImageResource(resId)
            orientationImageView?.visibility = View.VISIBLE
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because only one permission was requested; an empty
        // result array counts as denied. performClick reruns the save listener, which now sees the
        // permission granted and saves, and nothing happens if the fragment's view is gone.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 权限被授予, 重新触发保存
            view?.findViewById<TextView>(R.id.tv_save)?.performClick()
        } else {
            // 权限被拒绝
            Toast.makeText(activity, "没有存储权限，无法保存", Toast.LENGTH_LONG).show()
        }
    }
}
