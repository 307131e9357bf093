/*
 * Offers two ways to save a bitmap as a JPEG into the public Pictures folder, and two ways to load
 * images into an ImageView with Glide. The caller chooses saveToGallery on Android Q and later,
 * and saveBeforeQuinceTart on earlier versions. The first saver writes through a MediaStore URI;
 * the second writes a real file and then registers its path.
 */
package com.peldevik.planB.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.io.FileOutputStream

object ImageManager {

    /** Android Q and later: saves [bitmap] as JPEG [name] into Pictures through MediaStore. */
    fun saveToGallery(activity: Activity, name: String, bitmap: Bitmap) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH is a MediaStore column that exists from Android Q onward, so this
            // method is for those versions.
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val resolver = activity.contentResolver
        // If MediaStore refuses the insert, the method returns without writing anything and
        // without reporting it.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        // Quality 100 keeps the most detail. If no output stream can be opened, the created entry
        // gets no image data.
        resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    }

    /** Before Android Q (needs WRITE_EXTERNAL_STORAGE): writes the file into Pictures and lets the media scanner know. */
    @Suppress("DEPRECATION")
    fun saveBeforeQuinceTart(activity: Activity, name: String, bitmap: Bitmap) {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        dir.mkdirs()
        val file = File(dir, name)
        // An existing file with the same name is overwritten.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // The DATA column points the MediaStore entry at the file that was just written, so
            // gallery apps can list it.
            put(MediaStore.Images.Media.DATA, file.absolutePath)
        }
        activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    /** Loads [url] into [imageView] with corners rounded by [radius] dp. */
    fun load(context: Context, url: String, imageView: ImageView, radius: Float) {
        // The radius is converted from dp to px and kept at least 1, since RoundedCorners needs a
        // positive radius. A radius of 0 dp becomes 1 px.
        Glide.with(context).load(url)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(Utils.dpToPx(context, radius).coerceAtLeast(1))))
            .into(imageView)
    }

    fun load(context: Context, file: File, imageView: ImageView, placeholder: Int, error: Int) {
        // The placeholder shows while the file loads, and the error resource shows if the file
        // cannot be decoded.
        Glide.with(context).load(file).placeholder(placeholder).error(error).into(imageView)
    }
}
