/*
 * Gives every questionnaire item in a lazy list a null content type.
 */
package com.peldevik.planB.mainFloat

import com.peldevik.planB.ui.letter.LetterItemOptions

class QuestionnaireContentTypeLambda(
    private val items: List<LetterItemOptions>,
) : (Int) -> Any? {

    // Items share no content type
    override fun invoke(index: Int): Any? {
        // Throws for an out-of-range index before returning null.
        items[index]
        return null
    }
}
