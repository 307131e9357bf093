/*
 * Handles a click on one questionnaire option: it flips that option's flag in the shared checked
 * list, then sends the sort values of all checked options to the callback. In single mode other
 * checked flags are cleared first, so at most one stays checked.
 */
package com.peldevik.planB.mainFloat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.peldevik.planB.ui.letter.LetterItemOptions

internal class MainFloatQuestionnaireClick(
    private val single: Boolean,
    private val optionsChecked: SnapshotStateList<Boolean>,
    private val index: Int,
    private val onItemsSelected: (List<String>) -> Unit,
    private val optionsDelegate: MutableState<List<LetterItemOptions>>,
) : Function0<Unit> {

    override fun invoke() {
        // Single choice: uncheck every other option first
        if (single) {
            for (i in optionsChecked.indices) {
                if (optionsChecked[i] && i != index) {
                    optionsChecked[i] = false
                }
            }
        }
        // The flip comes after clearing, so in single mode clicking the option already checked
        // leaves none checked, e.g. [true,false] with index 0 becomes [false,false].
        optionsChecked[index] = !optionsChecked[index]

        // Report the sort values of all checked options
        val selectedList = mutableListOf<String>()
        // optionsChecked is read with the same index, so it must be at least as long as the
        // options list or this throws.
        for (i in questionnaireOptions(optionsDelegate).indices) {
            if (optionsChecked[i]) {
                // Values follow option order, not click order.
                selectedList.add(questionnaireOptions(optionsDelegate)[i].sort.toString())
            }
        }
        onItemsSelected(selectedList)
    }
}

/**
 * The options held by QuestionnaireContent's remembered state.
 */
internal fun questionnaireOptions(options: MutableState<List<LetterItemOptions>>): List<LetterItemOptions> = options.value
