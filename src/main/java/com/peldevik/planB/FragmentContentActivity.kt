/*
 * Hosts a single Fragment, named by class, inside one container, with a title taken from the
 * launch intent. start packs the title and the fully qualified class name as extras. onCreate
 * reads them back, creates the class reflectively through its no-argument constructor and puts it
 * into fl_fragment_content. switchFragment later swaps the shown fragment the same way.
 */
package com.peldevik.planB

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.peldevik.planB.ui.AbsBaseActivity

class FragmentContentActivity : AbsBaseActivity() {
    companion object {
        fun start(
            activity: Activity,
            title: String,
            contentClass: String
        ) {
            activity.startActivity(
                Intent(
                    activity,
                    FragmentContentActivity::class.java
                ).apply {
                    putExtra("activity_title", title)
                    putExtra("activity_content_class", contentClass)
                }
            )
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_fragment_content

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle(intent.getStringExtra("activity_title") ?: "")
        // On re-creation the fragment manager has restored the fragment shown last.
        if (savedInstanceState != null) return
        // The extra must name a Fragment subclass with a public no-argument constructor: a missing
        // or unknown name throws, and any other class fails the cast.
        val contentFragment = Class
            .forName(intent.getStringExtra("activity_content_class"))
            .newInstance() as Fragment
        supportFragmentManager.beginTransaction().replace(R.id.fl_fragment_content, contentFragment).commit()
    }

    /**
     * The swap is not added to the back stack, so Back leaves the activity instead of returning to
     * the previous fragment.
     */
    fun switchFragment(contentClass: String){
        val contentFragment = Class
            .forName(contentClass)
            .newInstance() as Fragment
        supportFragmentManager.beginTransaction().replace(R.id.fl_fragment_content, contentFragment).commit()
    }
}
