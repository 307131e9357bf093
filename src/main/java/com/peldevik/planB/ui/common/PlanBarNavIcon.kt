/*
 * Draws the navigation image, using the back drawable when useBack is true and otherwise the close
 * drawable, with no content description.
 */
package com.peldevik.planB.ui.common

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.peldevik.planB.R

@Composable
fun PlanBarNavIcon(useBack: Boolean) {
    Image(
        painter = painterResource(
            id = when (useBack) {
                true -> R.drawable.icon_actionbar_back
                else -> R.drawable.icon_actionbar_close
            }
        ),
        contentDescription = null,
    )
}
