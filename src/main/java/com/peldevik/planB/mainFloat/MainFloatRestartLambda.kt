package com.peldevik.planB.mainFloat

import androidx.compose.runtime.Composable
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

/**
 * Reruns AnonymousHead with the held arguments under the given composer.
 */
internal fun restartMainFloatContent(
    type: Int, headImg: String, name: String, gender: String, age: Int, vipFlag: Boolean, vipLogo: Int?,
    role: String, bltFlag: Boolean, sexOrientation: String, changed: Int, composer: Composer, force: Int
) {
    val content: @Composable () -> Unit = {
        AnonymousHead(type, headImg, name, gender, age, vipFlag, vipLogo, role, bltFlag, sexOrientation)
    }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit).invoke(composer, changed or force)
}
