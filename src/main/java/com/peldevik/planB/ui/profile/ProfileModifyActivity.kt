/*
 * Shows the signed-in user's profile, read from UserManager.user, and lets the user change each
 * field. Taps reach onClick, which either starts another screen for a result or opens the
 * birth-year wheel dialog. The avatar change is a chain of steps: onBottomPick opens the gallery,
 * onActivityResult compresses the picked image and hands it to cropPicture, the crop result comes
 * back to onActivityResult, and upload then sends avatarFile. The dialog and index fields are
 * shared between initAgeDialog and its callbacks. avatarFile is shared by the crop step, the
 * upload and the reload of the image view.
 */
package com.peldevik.planB.ui.profile

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.common.OnBottomPickListener
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.utils.FileUtils
import com.peldevik.planB.utils.ImageManager
import com.peldevik.planB.web.http.AvatarUploadResponse
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserModifyRequest
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.httpErrorToDesc

import java.io.File
import java.util.Calendar

import jsc.kit.wheel.base.IWheel
import jsc.kit.wheel.base.WheelItem
import jsc.kit.wheel.dialog.ColumnWheelDialog

import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileModifyActivity : AbsBaseActivity(), View.OnClickListener,
    OnBottomPickListener {
    private var nameTextView: TextView? = null
    private var idTextView: TextView? = null
    private var genderTextView: TextView? = null
    private var areaTextView: TextView? = null
    private var brithTextView: TextView? = null
    /**
     * Directory under the public Pictures folder that the crop tool writes into; cropPicture
     * creates it if it is absent.
     */
    var avatarFilePath =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "planB")
    /**
     * One fixed path is used for the crop output, the multipart upload and the final reload, so
     * each new crop overwrites the one before.
     */
    var avatarFile = File(avatarFilePath, "user_avatar.jpg")
    var avatarImageView: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("个人信息")
        //头像
        avatarImageView = findViewById(R.id.iv_avatar)
        avatarImageView?.let {
            // headImg may be null; the launcher icon then shows through the error fallback, and
            // circleCrop makes the avatar round.
            Glide.with(this).load(UserManager.user?.headImg)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .circleCrop()
                .into(it)
        }
        //姓名
        nameTextView = findViewById(R.id.tv_user_name)
        nameTextView?.text = UserManager.user?.userName
        //ID
        idTextView = findViewById(R.id.tv_user_id)
        idTextView?.text = UserManager.user?.userCode
        //性别
        genderTextView = findViewById(R.id.tv_user_gender)
        setGenderText()
        //地区
        areaTextView = findViewById(R.id.tv_user_area)
        // The stored area is shown only when the country is exactly "中国"; for any other country,
        // or null, the country value itself is shown.
        val country = UserManager.user?.country
        if (country == "中国") {
            areaTextView?.text = UserManager.user?.area
        } else {
            areaTextView?.text = country
        }
        //出生日期
        brithTextView = findViewById<TextView>(R.id.tv_user_brith)
        // Birth is epoch milliseconds, and only its year is shown; nothing is set when birth is
        // null, so the view keeps its layout text.
        UserManager.user?.birth?.let {
            val calendar = java.util.Calendar.getInstance()
            calendar.timeInMillis = it
            brithTextView?.text = "${calendar.get(java.util.Calendar.YEAR)}年"
        }
        //年龄pickView
        dialog = ColumnWheelDialog<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem>(this)
    }

    private var dialog: ColumnWheelDialog<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem>? =
        null

    /**
     * Position last reported by the first wheel column; it starts at 0, so confirming without
     * scrolling picks the newest year.
     */
    private var index = 0
    private fun initAgeDialog() {
        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        val adultYear = year - 18 //是18周岁， 不是18岁
        // There are year − 1937 items, from year − 18 down to year − 18 − (year − 1938), so the
        // list always ends at 1920; item 0 is the most recent year a person who is 18 now could be
        // born in.
        val agePoisitionRangeItems = Array<WheelItem?>(year - 1937) { i -> WheelItem("${adultYear - i}年") }
        (agePoisitionRangeItems as Array<IWheel>).let { items ->
            dialog?.let {
                // The dialog is shown first and filled afterwards; only the first of the five
                // columns gets items, and the others get null.
                it.show()
                it.setTitle("选择出生年份")
                it.setTitleBackgroundColor(resources.getColor(R.color.colorAccent))
                it.setTitleColor(Color.WHITE, Color.WHITE, Color.WHITE)
                it.setCancelButton("取消", null)
                it.setItems(items, null, null, null, null)

                it.setOnSelectedChangedListener(object : ColumnWheelDialog.OnSelectedChangedListener {
                    override fun onItem0Selected(index: Int) {
                        this@ProfileModifyActivity.index = index
                    }

                    override fun onItem1Selected(index: Int) {}
                    override fun onItem2Selected(index: Int) {}
                    override fun onItem3Selected(index: Int) {}
                    override fun onItem4Selected(index: Int) {}
                })
                // The chosen label is a four-digit year followed by "年", so characters 0 to 3, for
                // example "2006", parse to the year passed to modifyAge.
                it.setOKButton("确定") { _, _, _, _, _, _ ->
                    val item = items[index].showText
                    item.substring(0, 4).let { yearStr ->
                        val birthYear = yearStr.toInt()
                        modifyAge(birthYear)
                    }
                    false
                }
            }
        }
    }

    private fun modifyAge(birthYear: Int) {
        // The coroutine is tied to the activity's lifecycle, so the request stops if the screen is
        // destroyed.
        lifecycleScope.launch {
            val dialog = ProgressDialog.show(this@ProfileModifyActivity, "", "请求中", true)
            try {
                // The birth value becomes midnight on January 1 of the chosen year in the device
                // time zone, so reading it back in onCreate gives the same year.
                val calendar = java.util.Calendar.getInstance()
                calendar.set(java.util.Calendar.YEAR, birthYear)
                calendar.set(java.util.Calendar.MONTH, 0)
                calendar.set(java.util.Calendar.DAY_OF_MONTH, 1)
                calendar.set(java.util.Calendar.HOUR_OF_DAY, 0)
                calendar.set(java.util.Calendar.MINUTE, 0)
                calendar.set(java.util.Calendar.SECOND, 0)
                calendar.set(java.util.Calendar.MILLISECOND, 0)
                val newBrith = calendar.timeInMillis
                val service = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
                val reqBody =
                    UserModifyRequest(UserManager.user?.userId ?: "", null, null, newBrith, null, null, null, null, null)
                val response = service.modifyUserInfo(reqBody)
                // RESULT_OK tells the screen that started this one that profile data changed; the
                // label updates only after the server accepts the change.
                if (response.status == HTTP_SUCCESS_CODE) {
                    setResult(Activity.RESULT_OK)
                    brithTextView?.text = "${birthYear}年"
                } else {
                    Toast.makeText(
                        this@ProfileModifyActivity, response.message
                                + " (code ${response.status})", Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    this@ProfileModifyActivity, httpErrorToDesc(e),
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // The progress dialog closes on success, on a server error status and on an
                // exception alike.
                dialog.dismiss()
            }
        }
    }

    /**
     * Each row either opens a screen with its own request code or a local picker; of these codes,
     * onActivityResult acts only on 100, 200 and 300.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_avatar -> {
                val dialog = PhotoPickDialog.newInstance()
                dialog.onBottomPickListener = this
                dialog.show(supportFragmentManager, "d_photo_gallery")
            }
            R.id.ll_name -> {
                NameActivity.start(this, 100)
            }
            R.id.ll_gender -> {
                GenderChooseActivity.start(this, 200)
            }
            R.id.ll_area -> {
                CountryChooseActivity.start(this, 300)
            }
            R.id.ll_age -> {
                initAgeDialog()
            }
            R.id.ll_identitySet -> {
                IdentitySetActivity.start(this, 400)
            }
            R.id.ll_sexOrientationSet -> {
                OrientationSetActivity.start(this, 500)
            }
            R.id.ll_vip_icon ->{
                VipIconSetActivity.start(this, 600)
            }
        }
    }

    /**
     * The from argument is not read; both paths end up in the gallery flow under
     * PHOTO_REQUEST_GALLERY.
     */
    override fun onBottomPick(from: Int) {
        // The permission request reuses the gallery request code.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PHOTO_REQUEST_GALLERY
            )
        } else {
            // ACTION_PICK on the external images collection returns a content URI in the result's
            // data.
            val intent =
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(intent, PHOTO_REQUEST_GALLERY)
        }
    }

    private fun setGenderText() {
        // Gender is stored as a string code from "1" to "4"; any other value, or no user, clears
        // the label.
        when (UserManager.user?.gender) {
            "1" -> {
                genderTextView?.text = "男"
            }
            "2" -> {
                genderTextView?.text = "女"
            }
            "3" -> {
                genderTextView?.text = "跨性别男"
            }
            "4" -> {
                genderTextView?.text = "跨性别女"
            }
            else -> {
                genderTextView?.text = ""
            }
        }
    }

    /**
     * 裁剪图片
     */
    private fun cropPicture(uri: Uri) {
        // The crop tool can write into avatarFile only if this directory exists.
        if (!avatarFilePath.exists()) {
            avatarFilePath.mkdirs()
        }
        // The crop action is an implicit intent answered by whatever gallery or crop app is
        // installed, so a chooser is shown; the read grant lets that app open the FileProvider
        // URI.
        val intent = Intent("com.android.camera.action.CROP")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "image/*")
        // 裁剪的宽高比例
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        // 裁剪后输出的宽高
        intent.putExtra("outputX", 500)
        intent.putExtra("outputY", 500)
        intent.putExtra("scale", true)
        // The result goes to avatarFile through a file URI and not through the returned intent,
        // which is why return-data is false.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatarFile))
        intent.putExtra("return-data", false)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        // 关闭人脸识别
        intent.putExtra("noFaceDetection", true)
        startActivityForResult(Intent.createChooser(intent, "裁剪图片"), PHOTO_REQUEST_GALLERY_CROP)
    }

    private fun upload(pictureFile: File) {
        val dialog = ProgressDialog.show(this@ProfileModifyActivity, "", "上传中", true)
        // The multipart body carries the user id as text and the cropped JPEG as the headImg file
        // part.
        val body = MultipartBody.Builder()
            .addFormDataPart("userId", UserManager.user?.userId ?: "")
            .addFormDataPart(
                "headImg", pictureFile.name, pictureFile.asRequestBody(
                    "multipart/form-data".toMediaTypeOrNull()
                )
            )
            .build()
        val service = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
        val call = service.uploadAvatar(body)
        // enqueue runs the call on a background thread, and Retrofit on Android delivers both
        // callbacks on the main thread, so views and toasts can be touched there.
        call.enqueue(object : Callback<AvatarUploadResponse> {
            override fun onResponse(
                call: Call<AvatarUploadResponse>,
                response: Response<AvatarUploadResponse>
            ) {
                dialog.dismiss()
                // isSuccessful covers HTTP 2xx only; a 2xx body can still report failure through
                // its status field, which is checked next.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.status == HTTP_SUCCESS_CODE) {
                        avatarImageView?.let{
                            // The local avatarFile is shown again after a successful upload; no
                            // new URL is read from the response.
                            ImageManager.load(this@ProfileModifyActivity, avatarFile, it, R.mipmap.ic_launcher, R.mipmap.ic_launcher)
                        }
                    } else {
                        Toast.makeText(
                            this@ProfileModifyActivity, body?.message
                                    + " (code ${body?.status})", Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        this@ProfileModifyActivity, "服务器错误 HTTP code ${response.code()}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Transport failures such as no network or a timeout end here, with no response body.
            override fun onFailure(call: Call<AvatarUploadResponse>, t: Throwable) {
                dialog.dismiss()
                Toast.makeText(
                    this@ProfileModifyActivity,
                    "请求失败${t.localizedMessage}", Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Profile screens report RESULT_OK after editing UserManager.user, so these branches
        // re-read the shared user and do not parse the data intent.
        when (requestCode) {
            100 -> {
                if (resultCode == Activity.RESULT_OK) {
                    //姓名
                    nameTextView?.text = UserManager.user?.userName
                }
            }
            200 -> {
                if (resultCode == Activity.RESULT_OK) {
                    //性别
                    setGenderText()
                }
            }
            300 -> {
                if (resultCode == Activity.RESULT_OK) {
                    //地区
                    val country = UserManager.user?.country
                    if (country == "中国") {
                        areaTextView?.text = UserManager.user?.area
                    } else {
                        areaTextView?.text = country
                    }
                }
            }
            // Cancelled picks and results with no data or no URI stop here without starting a
            // crop.
            PHOTO_REQUEST_GALLERY -> {
                //相册
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                if (data == null) {
                    return
                }
                val uri = data.data ?: return
                // The raw copy lives in app-specific storage under an avatar subfolder, separate
                // from the public folder that receives the crop output.
                val f = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),"avatar" + File.separator)
                if (!f.exists()) {
                    f.mkdirs()
                }
                val raw = File(f, "user_avatar_raw.jpg")
                // Cropping starts only inside the compressBitmap callback, so the crop app opens
                // after the raw file has been written.
                FileUtils.compressBitmap(this, uri, raw.absolutePath, 720f){ _, _ ->
                    val outUri =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // From Android N, passing a file URI to another app throws
                            // FileUriExposedException, so a FileProvider content URI with this
                            // authority is used.
                            FileProvider.getUriForFile(this, "$packageName.fileProvider", raw)
                        } else {
                            Uri.fromFile(raw)
                        }
                    outUri?.let{
                        cropPicture(it)
                    }
                }

            }
            // The upload runs only for a finished crop (RESULT_OK) whose avatarFile exists.
            PHOTO_REQUEST_GALLERY_CROP -> {
                //裁剪后直接上传
                if (resultCode == Activity.RESULT_OK && avatarFile.exists()) {
                    upload(avatarFile)
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_profile_modify
    }

    companion object {

        /**
         * The screen is started from a fragment for a result, so that fragment receives the
         * RESULT_OK set after a successful birth-year change.
         */
        fun start(fragment: Fragment, requestCode: Int) {
            fragment.startActivityForResult(
                Intent(fragment.requireContext(), ProfileModifyActivity::class.java),
                requestCode
            )
        }
        /**
         * These two codes only need to differ from each other and from the codes used in onClick;
         * the storage permission request also uses the gallery code.
         */
        private const val PHOTO_REQUEST_GALLERY = 2018
        private const val PHOTO_REQUEST_GALLERY_CROP = 2021
    }
}
