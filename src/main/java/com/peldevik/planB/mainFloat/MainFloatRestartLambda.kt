package com.peldevik.planB.mainFloat

import androidx.compose.runtime.Composer

/**
 * Holds every argument of the content call so it can be rerun later with a new composer; changed
 * and force are forwarded.
 */
class MainFloatRestartLambda(
    val number: Int,
    val text: String,
    val secondText: String,
    val thirdText: String,
    val secondNumber: Int,
    val flag: Boolean,
    val optionalNumber: Int?,
    val fourthText: String,
    val secondFlag: Boolean,
    val fifthText: String,
    val changed: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, force: Int) =
        restartMainFloatContent(number, text, secondText, thirdText, secondNumber, flag, optionalNumber, fourthText, secondFlag, fifthText, changed, composer, force)
}
