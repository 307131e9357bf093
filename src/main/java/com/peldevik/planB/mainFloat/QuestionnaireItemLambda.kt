/*
 * Renders one questionnaire option in a lazy list: it reads the option's content and checked flag
 * by index and gives them, with a click handler, to QuestionnaireItem.
 */
package com.peldevik.planB.mainFloat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.peldevik.planB.ui.letter.LetterItemOptions

class QuestionnaireItemLambda(
    private val items: List<LetterItemOptions>,
    private val optionsChecked: SnapshotStateList<Boolean>,
    private val single: Boolean,
    private val onItemsSelected: (List<String>) -> Unit,
    private val optionsDelegate: MutableState<List<LetterItemOptions>>,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val options = items[index]
        val content = options.content
        // Reading the snapshot list here lets this item recompose when its flag changes.
        val checked = optionsChecked[index]
        // The handler is rebuilt only when single, index or onItemsSelected change; optionsChecked
        // and optionsDelegate are not keys, so the cached handler keeps the first ones.
        val onClick = remember(single, index, onItemsSelected) {
            MainFloatQuestionnaireClick(single, optionsChecked, index, onItemsSelected, optionsDelegate)
        }
        QuestionnaireItem(content, checked, onClick)
    }
}
