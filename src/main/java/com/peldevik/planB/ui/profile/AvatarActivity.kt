/*
 * Shows the user's current avatar and replaces it with an image from the gallery. onClick opens
 * PhotoPickDialog, whose pick starts the system gallery. onActivityResult shrinks the chosen image
 * into a fixed local file, and upload() sends that file as multipart form data. When the server
 * reports success, the local file is shown and its path is set as the activity result. The
 * activity stays open after that, so the caller receives the result when the user leaves.
 */
package com.peldevik.planB.ui.profile

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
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
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.httpErrorToDesc
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows the avatar large and lets the user replace it from the gallery. After an upload it returns
 * RESULT_OK with the local file under "avatar_file".
 */
class AvatarActivity : AbsBaseActivity(), View.OnClickListener, OnBottomPickListener {

    private var avatarImageView: ImageView? = null
    /**
     * The path is lazy because getExternalFilesDir needs the activity's context. Since the path is
     * fixed, each new pick overwrites the previous file.
     */
    private val avatarFile by lazy {
        File(File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "avatar"), "user_avatar_raw.jpg")
    }

    override fun getLayoutId() = R.layout.activity_avatar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("头像")
        avatarImageView = findViewById(R.id.iv_avatar)
        // A missing or failing URL falls back to the launcher icon.
        Glide.with(this).load(intent.getStringExtra(EXTRA_HEAD_IMG))
            .placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)
            .into(avatarImageView!!)
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.tv_change_avatar) {
            val dialog = PhotoPickDialog.newInstance()
            dialog.onBottomPickListener = this
            dialog.show(supportFragmentManager, "d_photo_gallery")
        }
    }

    /**
     * from is ignored here: every choice opens the gallery picker.
     */
    override fun onBottomPick(from: Int) {
        startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PHOTO_REQUEST_GALLERY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, another request code or a result without a URI leaves the avatar
        // unchanged.
        if (requestCode != PHOTO_REQUEST_GALLERY || resultCode != RESULT_OK || uri == null) return
        avatarFile.parentFile?.mkdirs()
        // compressBitmap runs synchronously on this thread. It caps the longer side at 720 px, so
        // a 4000x3000 photo is written as 720x540, and then calls upload().
        FileUtils.compressBitmap(this, uri, avatarFile.absolutePath, 720f) { _, _ -> upload() }
    }

    private fun upload() {
        val dialog = showLoading()
        // When no user is signed in, userId is sent as an empty string.
        val body = MultipartBody.Builder()
            .addFormDataPart("userId", UserManager.user?.userId ?: "")
            .addFormDataPart("headImg", avatarFile.name, avatarFile.asRequestBody("multipart/form-data".toMediaTypeOrNull()))
            .build()
        RetrofitManager.createService(RetrofitManager.URL, UserService::class.java).uploadAvatar(body)
            .enqueue(object : Callback<AvatarUploadResponse> {
                override fun onResponse(call: Call<AvatarUploadResponse>, response: Response<AvatarUploadResponse>) {
                    hideLoading(dialog)
                    val r = response.body()
                    // response.body() is null on an HTTP error status, so the tip falls back to
                    // the HTTP code.
                    if (r?.status == HTTP_SUCCESS_CODE) {
                        // The new image is loaded from the local file, not from a server URL.
                        ImageManager.load(this@AvatarActivity, avatarFile, avatarImageView!!, R.mipmap.ic_launcher, R.mipmap.ic_launcher)
                        setResult(RESULT_OK, Intent().putExtra("avatar_file", avatarFile.absolutePath))
                    } else {
                        showTips(r?.message ?: "服务器错误 HTTP code ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<AvatarUploadResponse>, t: Throwable) {
                    hideLoading(dialog)
                    showTips(httpErrorToDesc(t))
                }
            })
    }

    companion object {
        private const val EXTRA_HEAD_IMG = "head_img"
        /**
         * This request code tells the gallery result apart from others reaching onActivityResult.
         */
        private const val PHOTO_REQUEST_GALLERY = 2018

        /**
         * The activity is started from the fragment, so the result is delivered to that fragment's
         * onActivityResult.
         */
        fun start(fragment: Fragment, headImg: String?, requestCode: Int) {
            val intent = Intent(fragment.requireContext(), AvatarActivity::class.java)
            intent.putExtra(EXTRA_HEAD_IMG, headImg)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
