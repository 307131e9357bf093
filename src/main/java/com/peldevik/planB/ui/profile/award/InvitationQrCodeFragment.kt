/*
 * Shows an invitation screen with a user's name, a circular avatar and a QR code built from a
 * string passed in the arguments, and can save an image combining all three to the gallery.
 * newInstance puts three strings into the arguments bundle, and onCreate reads them back.
 * onViewCreated loads the avatar through Glide, encodes the QR bitmap and keeps both bitmaps in
 * fields. A tap on the save button calls generateAlbumPhoto, which draws them onto a background
 * drawable; below Android 10 the storage permission is checked first, and saving may instead
 * happen in onRequestPermissionsResult.
 */
package com.peldevik.planB.ui.profile.award

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.peldevik.planB.R
import com.peldevik.planB.utils.ImageManager

/**
 * Argument keys written by newInstance and read by onCreate, so both sides must use these same
 * constants.
 */
private const val ARG_PARAM_QR_CODE = "arg_param_qr_code"
private const val ARG_PARAM_NAME = "arg_param_name"
private const val ARG_PARAM_AVATAR = "arg_param_avatar"

class InvitationQrCodeFragment : Fragment(), View.OnClickListener {

    /**
     * Stays null when no QR argument was supplied; the encoding in onViewCreated runs inside a
     * try, so a failure there just leaves qrBitmap null.
     */
    private var qrCode: String? = null
    private var name: String = ""
    private var avatar: String = ""

    /**
     * Both are filled asynchronously or in onViewCreated and read by generateAlbumPhoto; a null
     * value means that part is simply left out of the saved image.
     */
    private var qrBitmap: Bitmap? = null
    private var avatarBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            qrCode = it.getString(ARG_PARAM_QR_CODE)
            name = it.getString(ARG_PARAM_NAME) ?: ""
            avatar = it.getString(ARG_PARAM_AVATAR) ?: ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_invitation_qr_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val avatarIv = view.findViewById<ImageView>(R.id.iv_avatar)
        if (avatarIv != null) {
            // This target only acts on success: it shows a circular drawable and keeps its bitmap
            // for the saved photo. isCircular affects drawing only, so the kept bitmap is still
            // square, which is why generateAlbumPhoto clips it to a circle again.
            Glide.with(this).asBitmap().load(avatar).into(object :SimpleTarget<Bitmap>(){
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    val circleDrawable = RoundedBitmapDrawableFactory.create(resources, resource)
                    // 设置是否圆形
                    circleDrawable.isCircular = true
                    avatarIv.setImageDrawable(circleDrawable)
                    avatarBitmap = circleDrawable.bitmap
                }

            })

            // This second request loads the same URL into the same view, and it supplies the
            // placeholder and the error image that the custom target above never sets.
            Glide.with(this)
                .load(avatar)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .circleCrop() // Converts the image into a circle
                .into(avatarIv)
        }


        view.findViewById<View>(R.id.save_to_album).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_name).text = name
        try {
            // UTF-8 lets non-ASCII text be encoded, "M" selects medium error correction, and a
            // margin of 0 removes the quiet-zone border from the bitmap.
            val hints =
                mapOf(
                    EncodeHintType.CHARACTER_SET to "UTF-8",
                    EncodeHintType.ERROR_CORRECTION to "M",
                    EncodeHintType.MARGIN to "0"
                )
            val barcodeEncoder = BarcodeEncoder()
            // Produces a 300 by 300 pixel bitmap, which generateAlbumPhoto later centres
            // horizontally on the background.
            qrBitmap = barcodeEncoder.encodeBitmap(qrCode, BarcodeFormat.QR_CODE, 300, 300, hints)
            view.findViewById<ImageView>(R.id.iv_qr_code).setImageBitmap(qrBitmap)

        } catch (e: Exception) {
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.save_to_album -> {
                //保存到相册
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ImageManager.saveToGallery(requireActivity(), "invitation_qr_code_new.jpg", generateAlbumPhoto())
                    Toast.makeText(activity, "已保存", Toast.LENGTH_LONG).show()
                } else {
                    // Saving waits for onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(
                            requireActivity(),
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        ) == PackageManager.PERMISSION_DENIED
                    ) {
                        //没有权限，弹出对话框向用户请求权限
                        requestPermissions(
                            arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
                            1
                        )
                    } else {
                        ImageManager.saveBeforeQuinceTart(requireActivity(), "invitation_qr_code_new.jpg", generateAlbumPhoto())
                        Toast.makeText(activity, "已保存", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 权限被授予
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ImageManager.saveBeforeQuinceTart(requireActivity(), "invitation_qr_code.jpg", generateAlbumPhoto())
            Toast.makeText(activity, "已保存", Toast.LENGTH_LONG).show()
        }
        // 权限被拒绝
        else {
            Toast.makeText(activity, "没有存储权限，无法保存", Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Builds the image that gets saved: a background drawable with the name and avatar near the
     * bottom right and the QR code centred below a fixed top offset.
     */
    private fun generateAlbumPhoto(): Bitmap {
        val ops = BitmapFactory.Options()
        val image =
            BitmapFactory.decodeResource(resources, R.drawable.bg_invitation_n, ops)
        // A decoded resource bitmap is immutable, so a mutable ARGB_8888 copy is needed before a
        // Canvas can draw on it.
        val bitmap = image.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bitmap)
        val width = bitmap.width
        val height = bitmap.height

        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = Color.WHITE
        paint.textSize = 32f
        // Right-aligns the name so that it ends 96 px from the right edge; for example, a width of
        // 750 and a text width of 200 give textLeft = 454.
        val textLeft =
            width - textWidth(name, paint) - 96f
        val textBottom = height - 50f
        if (avatarBitmap != null) {
            // The avatar is scaled to 39 by 39 and painted through a BitmapShader as a filled
            // circle, so the pixels outside the circle stay unpainted in the new bitmap.
            val scaleAvatarBitmap = Bitmap.createScaledBitmap(
                avatarBitmap!!,
                39,
                39,
                true
            )
            var avatarBitmapNew = Bitmap.createBitmap(
                39,
                39,
                scaleAvatarBitmap.config
            )
            val avatarCanvas = Canvas(avatarBitmapNew)
            val avatarPaint = Paint()
            val shader = BitmapShader(scaleAvatarBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            avatarPaint.shader = shader
            avatarPaint.isAntiAlias = true
            avatarCanvas.drawCircle(
                39f / 2,
                39f / 2,
                39f / 2,
                avatarPaint
            )
            // Places the avatar 13 px left of the text and centres it vertically on the text. With
            // textLeft 454, textBottom 1284 and a text height of 24, x = 402 and y = 1284 - 12 -
            // 19.5 = 1252.5.
            canvas.drawBitmap(
                avatarBitmapNew,
                textLeft - 39f - 13,
                textBottom - (textHeight(name, paint) / 2f) - (39f / 2),
                null
            )
        }
        canvas.drawText(name, textLeft, textBottom, paint)
        qrBitmap?.let {
            // Centres the QR code horizontally: for a width of 750 and a 300 px code, x = 225. Its
            // top is fixed at 520 px regardless of the background height.
            canvas.drawBitmap(
                it,
                (width - it.width) / 2f,
                520f,
                null
            )
        }

        return bitmap
    }

    /**
     * getTextBounds returns the tight bounds of the drawn glyphs, so the result can differ
     * slightly from measureText; an empty name gives 0.
     */
    private fun textWidth(text: String, paint: Paint): Int {
        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)
        return rect.width()
    }

    private fun textHeight(text: String, paint: Paint): Int {
        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)
        return rect.height()
    }


    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param qrCode   qr code
         * @param userName       姓名
         * @param avatar 用户头像
         * @return A new instance of fragment InvitationQrCodeFragment.
         */
        @JvmStatic
        fun newInstance(qrCode: String, userName: String, avatar: String) =
            InvitationQrCodeFragment().apply {
                // Each value is stored as a string under the key that onCreate reads, so the
                // arguments survive when the fragment is recreated.
                arguments = Bundle().apply {
                    putString(ARG_PARAM_QR_CODE, qrCode)
                    putString(ARG_PARAM_NAME, userName)
                    putString(ARG_PARAM_AVATAR, avatar)
                }
            }
    }
}
