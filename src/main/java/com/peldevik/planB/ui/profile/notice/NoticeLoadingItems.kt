package com.peldevik.planB.ui.profile.notice

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// List item with horizontally centered loading text
internal val loadingTextItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "数据加载中", modifier = Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally))
}

// List item with a horizontally centered progress indicator
internal val loadingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
    CircularProgressIndicator(modifier = Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally))
}
