package com.peldevik.planB.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object FileUtils {

    /** The application context, set at start; RetrofitManager shows its toasts with it. */
    @JvmField
    var context: Context? = null

    fun setContext(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * Decodes the image at [uri], scales it so its longer side is at most [maxPx] and writes it as
     * JPEG to [outPath]; [callback] gets whether that worked and the path.
     */
    fun compressBitmap(context: Context, uri: Uri, outPath: String, maxPx: Float, callback: (Boolean, String?) -> Unit) {
        val ok = try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
            val bitmap = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            }
            if (bitmap == null) false else {
                val scale = maxPx / maxOf(bitmap.width, bitmap.height)
                val out = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true) else bitmap
                File(outPath).parentFile?.mkdirs()
                FileOutputStream(outPath).use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        callback(ok, if (ok) outPath else null)
    }
}
