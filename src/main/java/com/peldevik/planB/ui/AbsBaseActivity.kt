/*
 * Builds each screen as a base frame plus subclass content. onCreate inflates activity_base,
 * installs its toolbar as the action bar and then inflates getLayoutId() into layout_content.
 * Subclasses must call super.onCreate before touching their views or supportActionBar.
 */
package com.peldevik.planB.ui

import android.app.Dialog
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.peldevik.planB.R

/**
 * Base of the view-based screens: a toolbar as the support action bar (back arrow closes the screen) above
 * layout_content, into which the subclass's getLayoutId() is inflated.
 */
abstract class AbsBaseActivity : AppCompatActivity() {

    /**
     * Null until onCreate has run.
     */
    var toolbar: Toolbar? = null

    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // attachToRoot is true, so the content becomes a child of layout_content.
        layoutInflater.inflate(getLayoutId(), findViewById<ViewGroup>(R.id.layout_content), true)
    }

    fun setActivityTitle(title: String) {
        supportActionBar?.title = title
    }

    fun showTips(message: String?) {
        Toast.makeText(this, message ?: "", Toast.LENGTH_LONG).show()
    }

    /**
     * Back cannot cancel the dialog. Keep the returned dialog and pass it to hideLoading.
     */
    fun showLoading(): Dialog {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_loading)
        dialog.setCancelable(false)
        dialog.show()
        return dialog
    }

    /**
     * A null dialog is ignored.
     */
    fun hideLoading(dialog: Dialog?) {
        dialog?.dismiss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow reports the home id.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
