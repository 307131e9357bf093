/*
 * Wraps a ComposeView as a RecyclerView row, exposed as composeView.
 */
package com.peldevik.planB.mainFloat

import androidx.compose.ui.platform.ComposeView
import androidx.recyclerview.widget.RecyclerView

class MainFloatViewHolder(val composeView: ComposeView) : RecyclerView.ViewHolder(composeView)
