/*
 * Reads a QR code either live from the camera or from an image picked in the gallery, and returns
 * its text to the calling fragment. The camera path is driven by a zxing CaptureManager bound to
 * the DecoratedBarcodeView; the activity forwards its resume, pause, save-state, destroy and key
 * events to it. The gallery path decodes the chosen image itself. On success it sets a result with
 * the zxing scan-result extras keys, so the caller reads both paths the same way. A failed gallery
 * decode leaves the activity open and shows a toast, so the user can try again.
 */
package com.peldevik.planB.ui.join

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity

class QrCodeScanActivity : AbsBaseActivity(), View.OnClickListener {

    companion object {
        /**
         * The SCAN action and the empty prompt are read by the zxing capture code in onCreate.
         * Starting with IntentIntegrator.REQUEST_CODE lets the fragment parse the result with
         * IntentIntegrator.
         */
        fun start(fragment: Fragment) {
            val intent = Intent(fragment.requireContext(), QrCodeScanActivity::class.java)
            intent.action = "com.google.zxing.client.android.SCAN"
            intent.putExtra("PROMPT_MESSAGE", "")
            fragment.startActivityForResult(intent, IntentIntegrator.REQUEST_CODE)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_qr_code_scan
    }

    /**
     * Both are set in onCreate and are null before that, which is why the lifecycle forwards use
     * safe calls.
     */
    private var capture: CaptureManager? = null
    private var barcodeScannerView: DecoratedBarcodeView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setActivityTitle("扫码")

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner)
        capture = CaptureManager(this, barcodeScannerView)
        // Reads the scan options from the launching intent and any saved state, then decode starts
        // scanning camera frames.
        capture!!.initializeFromIntent(intent, savedInstanceState)
        capture?.decode()
    }

    override fun onResume() {
        super.onResume()

        // The camera preview runs only between resume and pause, so both events are passed to
        // CaptureManager.
        capture?.onResume()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_scan_from_gallery -> {
                val intent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                // 200 is a local request code, matched again in onActivityResult.
                startActivityForResult(intent, 200)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            200 -> {
                if (resultCode == RESULT_OK && data != null) {
                    val uri = data.data ?: return
                    // The descriptor is closed once decoded. A file that is no image decodes to
                    // null and gets the same toast as an image without a QR code.
                    val bitmap = contentResolver.openFileDescriptor(uri, "r")!!.use {
                        BitmapFactory.decodeFileDescriptor(it.fileDescriptor)
                    } ?: return Toast.makeText(this, "未发现图片中的二维码", Toast.LENGTH_LONG).show()
                    val qrCodeReader = QRCodeReader()
                    // The whole bitmap is copied into an int array of ARGB pixels with width times
                    // height entries. A 4000x3000 photo needs 12 million ints, about 48 MB.
                    val mWidth = bitmap.width
                    val mHeight = bitmap.height
                    val mData = IntArray(mWidth * mHeight)

                    bitmap.getPixels(mData, 0, mWidth, 0, 0, mWidth, mHeight)

                    try {
                        // RGBLuminanceSource turns the pixels into grey levels and HybridBinarizer
                        // thresholds them to black and white before QRCodeReader searches for a
                        // code. When no code is found, decode throws and the catch shows the
                        // toast.
                        val result = qrCodeReader.decode(
                            BinaryBitmap(
                                HybridBinarizer(
                                    RGBLuminanceSource(
                                        mWidth, mHeight,
                                        mData
                                    )
                                )
                            )
                        )
                        // The result carries the text, the format name and the raw bytes, and
                        // finishing the activity delivers it to the fragment that started it.
                        val intent = Intent()
                        intent.putExtra("SCAN_RESULT", result.text)
                        intent.putExtra("SCAN_RESULT_FORMAT", result.barcodeFormat.toString())
                        intent.putExtra(
                            "SCAN_RESULT_BYTES",
                            result.rawBytes
                        )
                        setResult(RESULT_OK, intent)
                        finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, "未发现图片中的二维码", Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saves CaptureManager's state so initializeFromIntent can read it back in onCreate after
        // the activity is recreated.
        capture?.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()

        capture?.onPause()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The scanner view gets the key first; only keys it does not consume go on to the default
        // handling.
        return (barcodeScannerView?.onKeyDown(keyCode, event)
            ?: false) || super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets CaptureManager release what it holds once the activity is destroyed.
        capture?.onDestroy()
    }
}
