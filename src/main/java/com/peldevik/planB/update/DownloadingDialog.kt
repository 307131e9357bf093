/*
 * Shows a non-cancelable dialog that downloads an APK, checks its MD5 and hands it to the system
 * installer. Showing the dialog starts the download. A Retrofit callback, running on its own
 * single-thread executor, picks the file name, reuses a cached file whose MD5 matches, or else
 * streams the body to disk. Every listener call and toast is posted through mHandler to the thread
 * that built the dialog, which is where the views are updated. MD5 is only computed above API
 * level P; on older systems a fresh download always counts as matching, and a cached file is never
 * reused.
 */
package com.peldevik.planB.update

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.peldevik.planB.R
import com.peldevik.planB.web.http.AppService
import com.peldevik.planB.web.http.RetrofitManager

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors

import okhttp3.ResponseBody

import org.apache.commons.codec.digest.DigestUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * url is passed as-is to AppService.download. md5 is compared as a string against 32 lowercase hex
 * digits, so it must be given in that form.
 */
class DownloadingDialog(context: Context, private var url: String, private var md5: String) : AlertDialog(context) {
    private val TAG = "DownloadingDialog"
    private var downloadProgressBar: ProgressBar? = null
    private var downloadProgressTextView: TextView? = null
    /**
     * The Handler takes the looper of the thread that constructs the dialog, so posted work runs
     * on that thread and not on the download executor.
     */
    private val mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_downloading)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        downloadProgressBar = findViewById(R.id.pb_download)
        downloadProgressTextView = findViewById(R.id.tv_download)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs every time the dialog is shown, so each show starts a new request. Files
        // land in the app's external files directory under "apk".
        download(url, md5,
            File(context.getExternalFilesDir(null), "apk").absolutePath,
            object : DownloadListener {
                override fun onStart() {}
                override fun onProgress(progress: Int) {
                    downloadProgressBar?.progress = progress
                    downloadProgressTextView?.setTextColor(Color.WHITE)
                    downloadProgressTextView?.text = "${progress}%"
                }

                // Installing is started from here, but the dialog itself is not dismissed.
                override fun onFinish(path: String) {
                    installApk(File(path))
                }

                override fun onFail(errorInfo: String) {
                    downloadProgressTextView?.setTextColor(Color.RED)
                    downloadProgressTextView?.text = "下载失败，请稍后重试"
                }
            })
    }

    private fun installApk(newApkFile: File) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            // 由于没有在Activity环境下启动Activity,设置下面的标签
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        val uri: Uri?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileProvider",
                newApkFile
            )
            // 授予目录临时共享权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            // Before N a plain file URI is still accepted by the installer.
            uri = Uri.fromFile(newApkFile)
        }

        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        context.startActivity(intent)
    }

    private fun download(url: String, md5: String, parentPath: String, downloadListener: DownloadListener?) {
        // The callback runs on this executor rather than the main thread, so the blocking file
        // write in writeResponseToDisk stays off the UI. Each callback shuts the executor down;
        // the task already running still finishes.
        val callbackExecutor = Executors.newSingleThreadExecutor()
        // A new Retrofit instance is built per download, using RetrofitManager.URL as the base.
        Retrofit.Builder().baseUrl(RetrofitManager.URL)
            // 回调在后台线程执行，界面更新通过mHandler切回主线程
            .callbackExecutor(callbackExecutor)
            .build().create(AppService::class.java)
            .download(url).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    callbackExecutor.shutdown()
                    if (!response.isSuccessful) {
                        mHandler.post {
                            Toast.makeText(
                                context,
                                "下载失败,Http code" + response.code(),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        return
                    }

                    // 从response获取文件名
                    val headerValue = response.headers()["Content-Disposition"] ?: "noname.apk"
                    // For "attachment; filename=app.apk" the text after the first '=' gives
                    // "app.apk". File(...).name drops any directory part, so "../x.apk" becomes
                    // "x.apk". With no '=', indexOf gives -1 and the whole header is used.
                    val outFileName = File(headerValue.substring(headerValue.indexOf("=") + 1)).name
                        .takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "noname.apk"
                    val outFilePath: String = parentPath + "/" + outFileName
                    val outFile = File(outFilePath)

                    // 如果有之前安装包缓存，比较md5，如果和当前md5匹配，说明上次下载的apk还没安装，直接安装上次下载的安装包即可
                    if (outFile.isFile && outFile.exists()) {
                        // The empty value marks "no hash computed"; the check below then falls
                        // through to a fresh download.
                        var oldMD5 = ""
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            // DigestUtils.md5 returns 16 bytes, and each is formatted as two hex
                            // digits, giving a 32-character string.
                            oldMD5 = FileInputStream(outFile).use { DigestUtils.md5(it) }
                                .joinToString("") { "%02x".format(it) }
                        }

                        if (oldMD5 != "" && oldMD5 == md5) {
                            Log.i(TAG, "Md5匹配，上次下载的apk未安装，直接安装！")
                            mHandler.post {
                                // Both posts go to the same handler in order, so the bar reaches
                                // 100 before installation starts.
                                downloadListener?.onProgress(100)
                                downloadListener?.onFinish(outFilePath)
                            }
                            return
                        }
                    }

                    // delete old outfile
                    outFile.delete()

                    // write to disk
                    writeResponseToDisk(outFilePath, md5, response, downloadListener)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    callbackExecutor.shutdown()
                    mHandler.post {
                        Toast.makeText(context, "下载失败" + t.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    private fun writeResponseToDisk(
        path: String,
        md5: String,
        response: Response<ResponseBody>,
        downloadListener: DownloadListener?
    ) {
        val file = File(path)
        // 获取流并写入磁盘
        val inputStream = response.body()!!.byteStream()
        // contentLength comes from the response headers and becomes the divisor for progress.
        writeFileFromIS(file, md5, inputStream, response.body()!!.contentLength(), downloadListener)
    }

    /**
     * 将输入流写入文件
     *
     * @param file         目标文件
     * @param inputStream  输入流
     * @param totalLength  总长度
     */
    private fun writeFileFromIS(
        file: File, md5: String,
        inputStream: InputStream, totalLength: Long,
        downloadListener: DownloadListener?
    ) {
        var os: BufferedOutputStream? = null
        try {
            Log.d(TAG, "开始下载")
            mHandler.post { downloadListener?.onStart() }
            // 如果文件夹不存在，则创建文件夹
            if (file.parentFile == null || !file.parentFile!!.exists()) {
                // parentPath is already inside getExternalFilesDir, so mkdir only needs to create
                // the last "apk" level.
                file.parentFile?.mkdir()
            }
            os = BufferedOutputStream(FileOutputStream(file))
            var curLength: Long = 0 // 当前长度
            // 写入到文件
            val BUFFER_SIZE = 1024 * 8 // 缓冲区
            val buffers = ByteArray(BUFFER_SIZE)
            var len: Int
            // read returns -1 at end of stream. Each read may fill less than the 8 KB buffer, so
            // only len bytes are written.
            while (inputStream.read(buffers, 0, BUFFER_SIZE).also { len = it } != -1) {
                os.write(buffers, 0, len)
                curLength += len.toLong()
                // For example, 8192 of 819200 bytes gives (8192*100.0/819200).toInt() = 1.
                val progress = (curLength * 100.0 / totalLength).toInt()
                Log.v(TAG, "当前已下载$progress%")
                // One message is posted per chunk. progress is a fresh val each pass, so each post
                // keeps its own value.
                mHandler.post { downloadListener?.onProgress(progress) }
            }
            // The data must be flushed before the file is reopened for hashing, or the digest
            // would miss buffered bytes.
            os.flush()
            // 旧系统不校验md5，视为匹配
            var newMD5 = md5
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                newMD5 = FileInputStream(file).use { DigestUtils.md5(it) }
                    .joinToString("") { "%02x".format(it) }
            }
            // The comparison is exact and case-sensitive.
            if (md5 == newMD5) {
                Log.d(TAG, "下载完成到$file")
                mHandler.post { downloadListener?.onFinish(file.absolutePath) }
            } else {
                Log.e(TAG, "md5不匹配，希望$md5， 但是$newMD5")
                mHandler.post { downloadListener?.onFail("MD5不匹配") }
            }
        } catch (e: IOException) {
            Log.e(TAG, "下载失败", e)
            mHandler.post { downloadListener?.onFail("下载失败${e.localizedMessage}") }
        } finally {
            // The streams are closed in separate try blocks so that a failure closing one still
            // lets the other close.
            try {
                inputStream.close()
            } catch (e: IOException) {
                Log.e(TAG, "any error", e)
            }
            try {
                os?.close()
            } catch (e: IOException) {
                Log.e(TAG, "any error", e)
            }
        }
    }

    /**
     * Every callback is delivered through mHandler, on the dialog's thread.
     */
    interface DownloadListener {
        //开始下载
        fun onStart()

        //下载进度
        fun onProgress(progress: Int)

        //下载完成
        fun onFinish(path: String)

        //下载失败
        fun onFail(errorInfo: String)
    }

    override fun dismiss() {
        super.dismiss()
        // Dropping the handler's queued posts stops stale progress or finish callbacks from
        // touching the dismissed dialog's views.
        mHandler.removeCallbacksAndMessages(null)
    }
}
