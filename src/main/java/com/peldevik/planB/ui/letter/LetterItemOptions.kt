/*
 * One option of a letter, ordered by sort and tied to it through letterId.
 */
package com.peldevik.planB.ui.letter

data class LetterItemOptions(var content: String, var sort: Int, var letterId: String)
