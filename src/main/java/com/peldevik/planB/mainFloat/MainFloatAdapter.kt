/*
 * Adapts a mutable list of LetterItem cards for a RecyclerView, with each card drawn by Compose
 * inside a ComposeView holder. letterType picks an anonymous, questionnaire or plan card. Every
 * click reports the holder's bindingAdapterPosition at click time through onItemClick. remove
 * edits the same list and notifies the RecyclerView, so positions reported later stay in line with
 * data. A view-based QuestionnaireFloatViewHolder branch builds checkboxes and reports the chosen
 * option sort values joined by commas.
 */
package com.peldevik.planB.mainFloat

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.recyclerview.widget.RecyclerView
import com.peldevik.planB.R
import com.peldevik.planB.ui.letter.LetterItem

/**
 * onItemClick gets the item position at click time, an option string and, for plan cards only,
 * the plan share code.
 */
class MainFloatAdapter(
    private val data: MutableList<LetterItem>,
    val onItemClick: (position: Int, option: String, planShareCode: String?) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every view type gets a ComposeView holder, and the card is picked later, in
     * onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        MainFloatViewHolder(ComposeView(parent.context))

    /**
     * position must be a current index of data, or removeAt throws. Later holders shift down by
     * one without being rebound, which is why clicks read bindingAdapterPosition.
     */
    fun remove(position: Int) {
        data.removeAt(position)
        notifyItemRemoved(position)
    }

    fun isEmpty() = data.isEmpty()

    override fun getItemCount(): Int = data.size

    /**
     * Using letterType as the view type means recycled holders are reused only for items of the
     * same type.
     */
    override fun getItemViewType(position: Int): Int =
        data[position].letterType

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        if (holder is MainFloatViewHolder) {
            // setContent replaces whatever a recycled ComposeView showed before.
            holder.composeView.setContent {
                when (item.letterType) {
                    1 -> {
                        // Keyed on position, the lambda is rebuilt whenever the holder is bound at
                        // a new index. The card's string is ignored, and "[result]" is sent every
                        // time.
                        val onClick = remember(this@MainFloatAdapter,position){
                            {it:String ->
                                onItemClick(holder.bindingAdapterPosition, "[result]", null)
                            }
                        }
                        AnonymousCard(letterItem = item, onClick)
                    }

                    2 -> {
                        // Here the card's string is passed through as the option.
                        val onClick = remember(this@MainFloatAdapter,position){
                            {it:String ->
                                onItemClick(holder.bindingAdapterPosition,it,null)
                            }
                        }
                        QuestionnaireCard(letterItem = item, onItemClick = onClick)
                    }

                    else -> {
                        // item is a key because the lambda captures its plan share code. Index 0
                        // becomes "[detail]" and any other index becomes "1", so a click reporting
                        // 2 sends "1" with the share code.
                        val onClick = remember(this@MainFloatAdapter,position,item){
                            {it:Int ->
                                val option = if (it==0)"[detail]" else "1"
                                onItemClick(holder.bindingAdapterPosition, option, item.planInfo?.planShareCode)
                            }
                        }
                        CardPlanCard(letterItem = item, onClick)
                    }
                }
            }
        } else if (holder is QuestionnaireFloatViewHolder) {
            val layoutInflater = LayoutInflater.from(holder.view.context)
            holder.title.text = item.msg
            // Cleared because a recycled holder still holds the checkboxes of its previous item.
            holder.optionsParent.removeAllViews()
            // Creates one false flag per option. options!! throws if options is null.
            val isChecked = List<Boolean>(item.options!!.size) { false }.toMutableList()
            item.options?.indices?.forEach {
                val option =
                    layoutInflater.inflate(R.layout.item_questionnaire_option, null, false)
                option.findViewById<CheckBox>(R.id.cb_option).apply {
                    text = item.options!![it].content
                    holder.optionsParent.addView(option)
                    // Each listener writes to the list created in this bind, so checked state does
                    // not leak between items.
                    setOnCheckedChangeListener { buttonView, checked ->
                        isChecked[it] = checked
                    }
                }
            }
            holder.submitButton.setOnClickListener {
                val chosen = mutableListOf<String>()
                // For example, options with sort 3 and 5 both checked give "3,5", and none checked
                // gives an empty string.
                repeat(item.options!!.size) {
                    if (isChecked[it]) {
                        chosen += item.options!![it].sort.toString()
                    }
                }
                onItemClick(holder.bindingAdapterPosition, chosen.joinToString(","), null)
            }
        }
    }

}
