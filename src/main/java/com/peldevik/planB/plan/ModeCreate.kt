package com.peldevik.planB.plan

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The plan modes a creation form is for. */
enum class Modes { CARD }

/** A mode's creation form: its own content and the custom-card content. */
abstract class ModeCreate(val mode: Modes) {
    @Composable
    abstract fun ModeContent()

    @Composable
    abstract fun CustomContent(modifier: Modifier, onValueChange: (Boolean, String, String, Int, Int) -> Unit)
}
