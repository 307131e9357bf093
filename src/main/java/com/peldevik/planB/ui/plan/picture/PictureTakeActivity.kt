/*
 * Takes one photo with the back camera, shows it for review and uploads it to the plan service as
 * a multipart form. Once the camera permission is granted, start names the output file from the
 * share_code extra. It then binds a preview and an ImageCapture use case to the activity
 * lifecycle. The inPreview flag and the upload button's enabled state move together: a saved shot
 * sets both, and reTake clears both. Upload reads the extras written by the companion start
 * helpers, then either returns a result and finishes or hands the plan on to commitPlan.
 */
package com.peldevik.planB.ui.plan.picture

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.util.Size
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.common.util.concurrent.ListenableFuture
import com.peldevik.planB.R
import com.peldevik.planB.ui.plan.forget.AbsCodeActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc

import java.io.File
import java.util.concurrent.Executors

import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Acts as its own click listener; onClick switches on the ids of the capture, upload and tips
 * views.
 */
class PictureTakeActivity : AbsCodeActivity(), View.OnClickListener {

    private var previewView: PreviewView? = null
    private var pictureUploadButton: Button? = null
    private var pictureTakeImageView: ImageView? = null
    private var picturePreviewImageView: ImageView? = null
    /**
     * Set only in start, so it must not be read before the camera permission is granted; a
     * lateinit read before then throws.
     */
    private lateinit var pictureFile: File
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    /**
     * Null until bindPreview runs, so a capture tap before the camera provider is ready does
     * nothing through the safe call.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Read from the share_code extra; it names the photo file and is passed on to commitPlan.
     */
    private var shareCode: String? = null

    /**
     * True while a captured photo is on screen; the capture button then acts as retake instead of
     * shooting.
     */
    private var inPreview = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("上锁")
        previewView = findViewById(R.id.previewView)
        previewView?.scaleType = PreviewView.ScaleType.FIT_CENTER
        pictureUploadButton = findViewById(R.id.btn_upload_picture)
        pictureTakeImageView = findViewById(R.id.tv_take_picture)
        picturePreviewImageView = findViewById(R.id.iv_picture_preview)
        // Without the permission, the flow waits for onRequestPermissionsResult, which calls start
        // on grant.
        if (ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_DENIED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    android.Manifest.permission.CAMERA
                ), 1
            )
        } else {
            start()
        }
    }

    private fun start() {
        val fileDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        shareCode = intent.getStringExtra("share_code")
        // The file name is PB plus the share code: share code A1 gives PBA1.jpg, and a null code
        // yields PBnull.jpg through the string template.
        pictureFile = File(fileDir, "PB${shareCode}.jpg")
        // Removing an old file stops the exists checks after capture and before upload from
        // accepting a photo left from an earlier run.
        if (pictureFile.exists()) {
            pictureFile.delete()
        }
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor once the provider future completes, so binding
        // happens on the main thread.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            bindPreview(cameraProvider)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindPreview(cameraProvider: ProcessCameraProvider) {
        // Falls back to rotation 0 when the view is not yet attached to a display.
        val rotation = previewView?.display?.rotation ?: 0
        // Preview and capture ask for the same 720 by 1080 target and the same rotation, so the
        // preview matches what is saved.
        val preview = Preview.Builder()
            .setTargetResolution(Size(720, 1080))
            .setTargetRotation(rotation)
            .build()
        imageCapture = ImageCapture.Builder()
            .setTargetResolution(Size(720, 1080))
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetRotation(rotation)
            .build()
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()
        preview.setSurfaceProvider(previewView?.surfaceProvider)
        // Unbinding first means a repeated start does not leave earlier use cases bound.
        cameraProvider.unbindAll()
        // Binding to this activity's lifecycle lets CameraX open and close the camera as the
        // activity starts and stops.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, preview)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because one permission is requested; an empty array, as
        // from a cancelled request, counts as denial and closes the screen.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            start()
        } else {
            Toast.makeText(applicationContext, "需要拍照权限", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Returns the screen to capture mode: upload is disabled, the shutter icon is restored and the
     * preview image is cleared.
     */
    private fun reTake() {
        pictureUploadButton?.isEnabled = false
        pictureTakeImageView?.setImageResource(R.drawable.btn_take_picture)
        inPreview = false
        picturePreviewImageView?.setImageBitmap(null)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_take_picture -> {
                // A tap while reviewing a photo discards the review instead of capturing.
                if (inPreview) {
                    reTake()
                    return
                }
                val outputFileOptions = ImageCapture.OutputFileOptions.Builder(pictureFile)
                // Callbacks arrive on the background executor, so every view change below is
                // posted with runOnUiThread.
                imageCapture?.takePicture(outputFileOptions.build(), Executors.newSingleThreadExecutor(), object : ImageCapture.OnImageSavedCallback {
                    // Shows the CameraX error code; the screen stays in capture mode.
                    override fun onError(exception: ImageCaptureException) {
                        runOnUiThread {
                            Toast.makeText(
                                this@PictureTakeActivity,
                                "拍照失败，code${exception.imageCaptureError}",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        Log.d(TAG, "Save picture$pictureFile")

                        // Plays the system shutter sound from a fixed file path; any failure to
                        // load or play it is swallowed, so the photo is still shown.
                        try { // 播放拍照音
                            val notification =
                                Uri.parse("file:///system/media/audio/ui/camera_click.ogg")
                            val mediaPlayer = RingtoneManager.getRingtone(
                                this@PictureTakeActivity,
                                notification
                            )
                            mediaPlayer.streamType = AudioManager.STREAM_SYSTEM
                            mediaPlayer.play()
                        } catch (e: Exception) {
                        }
                        runOnUiThread {
                            if (pictureFile.exists()) { // 展示图片进行预览
                                val options = BitmapFactory.Options()
                                // A bounds-only decode reads the image size without loading
                                // pixels.
                                options.inJustDecodeBounds = true
                                BitmapFactory.decodeFile(pictureFile.absolutePath, options)
                                val layoutParams = picturePreviewImageView?.layoutParams
                                // The ratio is always the short side over the long side, so it is
                                // at most 1: a 720 by 1080 photo gives 0.667 in either
                                // orientation, and with a preview 1500 px tall the image view
                                // becomes 1000 by 1500.
                                val ratio = if (options.outHeight > options.outWidth) {
                                    options.outWidth / options.outHeight.toDouble()
                                } else {
                                    options.outHeight / options.outWidth.toDouble()
                                }
                                layoutParams?.width =
                                    ((previewView?.height ?: 0) * ratio).toInt()
                                layoutParams?.height = previewView?.height ?: 0
                                picturePreviewImageView?.layoutParams = layoutParams
                                // savedUri can be null for file outputs, so the file's own Uri is
                                // used instead.
                                var uri = outputFileResults.savedUri
                                if (uri == null) {
                                    uri = Uri.fromFile(pictureFile)
                                }
                                // These lines enter review mode, the inverse of reTake.
                                pictureUploadButton?.isEnabled = true
                                pictureTakeImageView?.setImageResource(R.drawable.btn_take_picture_again)
                                inPreview = true
                                picturePreviewImageView?.setImageURI(uri)
                            } else {
                                Toast.makeText(this@PictureTakeActivity, "未知错误，请重试", Toast.LENGTH_LONG)
                                    .show()
                            }
                        }
                    }
                })
            }
            R.id.btn_upload_picture -> { // 请求上传
                // Asks for confirmation first: the positive button uploads if the file still
                // exists, and the negative one returns to capture mode.
                AlertDialog.Builder(this)
                    .setMessage("请检查图片清晰度，上传后无法更改")
                    .setPositiveButton("确定上传") { dialog, _ ->
                        dialog?.dismiss()
                        if (pictureFile.exists()) upload(pictureFile) else Toast.makeText(
                            this, "未知错误，请重试", Toast.LENGTH_SHORT
                        ).show()
                    }.setNegativeButton("重新拍摄") { dialog, _ ->
                        dialog?.dismiss()
                        reTake()
                    }.create().show()
            }
            // Shows the tips fragment with a fixed help text.
            R.id.tv_picture_take_tips -> PlanTipsFragment.show(
                supportFragmentManager,
                "密码锁使用方法详情请点击“我的”-“使用教程”查看"
            )
        }
    }

    private fun upload(pictureFile: File) {
        // Runs in lifecycleScope, so the coroutine is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            // The dialog is indeterminate and is dismissed in finally, whatever path the request
            // takes.
            val progressDialog = ProgressDialog.show(this@PictureTakeActivity, "", "上传中", true)
            try {
                // The body has two form parts: userId, empty when no user is logged in, and
                // planImg, which carries the file under its own name.
                val response = RetrofitManager
                    .createService(RetrofitManager.URL, PlanService::class.java)
                    .uploadPicture(
                        MultipartBody.Builder()
                            .addFormDataPart("userId", UserManager.user?.userId ?: "")
                            .addFormDataPart(
                                "planImg", pictureFile.name, pictureFile.asRequestBody(
                                    "multipart/form-data".toMediaTypeOrNull()
                                )
                            )
                            .build()
                    )
                // Any status other than HTTP_SUCCESS_CODE is shown with the server message and
                // code, and the screen stays open.
                when (response.status) {
                    HTTP_SUCCESS_CODE -> {
                        val lockAgain = intent.getBooleanExtra("lock_again", false)
                        val planId = intent.getStringExtra("plan_id")
                        val data = response.data
                        // The early exit is taken when relocking or when launched by the fragment
                        // helper, the only caller that sets back; the caller gets plan_id, with
                        // the server data as plan_code.
                        if (lockAgain || intent.getBooleanExtra("back", false)) {
                            // 退出当前页，返回上一页
                            setResult(RESULT_OK, Intent().apply {
                                putExtra("plan_id", planId)
                                putExtra("plan_code", data)
                            })
                            finish()
                            // The finally block still runs on this return, so the progress dialog
                            // is dismissed.
                            return@launch
                        }
                        // Otherwise the plan goes to commitPlan with the join type (0 if absent),
                        // the share code, the server data and the plan id.
                        commitPlan(
                            this@PictureTakeActivity,
                            intent.getIntExtra("plan_join_type", 0),
                            false,
                            shareCode,
                            data,
                            planId
                        )
                    }
                    else -> Toast.makeText(
                        this@PictureTakeActivity,
                        response.message + " (code " + response.status + ")",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                // Network and parsing failures are turned into text by httpErrorToDesc.
                Toast.makeText(this@PictureTakeActivity, httpErrorToDesc(e), Toast.LENGTH_LONG)
                    .show()
            } finally {
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Overrides the base activity's hook with this screen's layout resource.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_pictue_take
    }

    /**
     * Returns true without adding items, so the options menu has no entries.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    companion object {

        const val TAG = "PictureTakeActivity"
        /**
         * A BaseResponse carrying one extra string payload in data.
         */
        class PictureUploadResponse : BaseResponse() {
            var data: String? = null
        }

        /**
         * Launches without a result and without the back extra, so after upload the screen
         * finishes early only when lockAgain is true; otherwise it calls commitPlan.
         */
        fun start(
            context: Context, planJoinType: Int, shareCode: String,
            lockAgain: Boolean = false, planId: String? = null
        ) {
            val intent = Intent(context, PictureTakeActivity::class.java)
            intent.putExtra("plan_join_type", planJoinType)
            intent.putExtra("lock_again", lockAgain)
            intent.putExtra("share_code", shareCode)
            intent.putExtra("plan_id", planId)
            context.startActivity(intent)
        }

        /**
         * Launches for a result with back set to true, so a successful upload always finishes with
         * plan_id and plan_code for the fragment; requestCode defaults to 0.
         */
        fun start(
            fragment: Fragment, planJoinType: Int, shareCode: String,
            lockAgain: Boolean = false, planId: String? = null,
            requestCode: Int = 0
        ) {
            val intent = Intent(fragment.context, PictureTakeActivity::class.java)
            intent.putExtra("plan_join_type", planJoinType)
            intent.putExtra("lock_again", lockAgain)
            intent.putExtra("share_code", shareCode)
            intent.putExtra("plan_id", planId)
            intent.putExtra("back", true)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
