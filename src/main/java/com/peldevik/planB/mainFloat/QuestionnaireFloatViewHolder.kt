/*
 * Holds a questionnaire row view and finds its title text, option container and submit button
 * once, when the holder is built, so binding can reuse them.
 */
package com.peldevik.planB.mainFloat

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peldevik.planB.R

class QuestionnaireFloatViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.tv_questionnaire_title)
    val optionsParent: LinearLayout = view.findViewById(R.id.ll_options)
    val submitButton: TextView = view.findViewById(R.id.btn_submit)
}
