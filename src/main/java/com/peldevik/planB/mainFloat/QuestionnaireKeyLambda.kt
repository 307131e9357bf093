/*
 * Adapts a key function of index and item into the index-only key lookup a lazy list takes.
 */
package com.peldevik.planB.mainFloat

import com.peldevik.planB.ui.letter.LetterItemOptions

class QuestionnaireKeyLambda(
    private val key: (Int, LetterItemOptions) -> Any,
    private val items: List<LetterItemOptions>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
