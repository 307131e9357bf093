/*
 * Shows a bottom-anchored input sheet that a fragment launches for a result. start passes a list
 * position and a letter id. onCreate sizes the window and sets its entry animation. Tapping
 * tv_replay returns the typed text with the same position and letterId, so the caller can match
 * the reply to its item. finish plays the matching slide-out animation.
 */
package com.peldevik.planB.mainFloat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.peldevik.planB.R

class AnonymousInputActivity : Activity() {
    private var inputEditText: EditText? = null
    private var mRootView: View? = null
    private var position = 0
    private var letterId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, this slides the sheet in from the bottom while the screen
        // underneath holds still.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_anonymous_input)
        // Full width, but only as tall as the content, and with gravity BOTTOM the window sits on
        // the screen's bottom edge.
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
        )
        window.setGravity(Gravity.BOTTOM)
        position = intent.getIntExtra("position", 0)
        letterId = intent.getStringExtra("letterId") ?: ""
        mRootView = findViewById(R.id.root)
        inputEditText = findViewById(R.id.et_input)
        findViewById<View>(R.id.tv_replay).setOnClickListener {
            val data = Intent()
            // position and letterId are echoed back unchanged because this activity keeps no other
            // link to the caller's item.
            data.putExtra("input", inputEditText?.text?.toString())
            data.putExtra("position", position)
            data.putExtra("letterId", letterId)
            setResult(RESULT_OK, data)
            finish()
        }
        inputEditText?.requestFocus()
    }

    override fun finish() {
        super.finish()
        // Applied after super.finish, so the closing sheet slides down while the screen beneath
        // stays in place.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom)
    }

    companion object {

        private const val TAG = "AnonymousInputActivity"
        fun start(fragment: Fragment, position: Int, letterId: String, requestCode: Int) {
            val intent = Intent(fragment.requireContext(), AnonymousInputActivity::class.java)
            intent.putExtra("position", position)
            intent.putExtra("letterId", letterId)
            // Starting through the fragment delivers the result to that fragment's
            // onActivityResult with the given requestCode.
            fragment.startActivityForResult(intent, requestCode)
        }
    }


}
