/*
 * Renders one row of an application list: a round avatar, a profile summary, a "message" button,
 * an "accept" button and a close icon, with a divider underneath. The composable holds no state of
 * its own. Every tap is passed to the caller's callbacks, and the caller decides what changes.
 * onActionClick gets true from "accept" and false from the close icon, so one handler covers both
 * outcomes. A preview feeds in a sample ApplyUiState and no-op callbacks.
 */
package com.peldevik.planB.ui.main.apply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.peldevik.planB.R
import com.peldevik.planB.ui.common.UserProfile

@Composable
fun ApplyItem(
    apply: ApplyUiState,
    onMessageClick: () -> Unit,
    onActionClick: (Boolean) -> Unit
) {
    // One tint is shared by both outlined buttons' text and the close icon, so changing it
    // restyles all three controls together.
    val primary = Color(0xFF666666)
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .padding(
                    horizontal = 0.dp,
                    vertical = 5.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Nothing is drawn while the image loads because placeholder is null. If headImg
            // cannot be loaded, the error painter is shown instead. Gender "2" or "4" picks the
            // female default avatar, and any other value, including null, picks the generic one.
            AsyncImage(
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(46.dp)
                    .clip(CircleShape),
                model = apply.headImg,
                contentDescription = null,
                placeholder = null,
                error = painterResource(
                    id =
                    if (apply.gender == "2" || apply.gender == "4")
                        R.drawable.ic_letter_avatar_default_round_female
                    else
                        R.drawable.ic_letter_avatar_default_round
                ),
            )

            // A null name becomes "" and a null age becomes 0, so UserProfile always gets non-null
            // values. The flags compare against the string "1", so any other value, null included,
            // counts as false. A vipLogo of exactly 1 picks the lock icon, and anything else picks
            // the crown.
            UserProfile(
                modifier = Modifier.padding(start = 4.dp),
                name = apply.name ?: "",
                isVip = apply.vipFlag == "1",
                vipIcon = if(apply.vipLogo != 1)  R.drawable.ic_vip_crown else R.drawable.ic_vip_lock,
                blt = apply.bltFLag == "1",
                gender = apply.gender,
                age = apply.age ?: 0,
                role = apply.role,
                sexOrientation = apply.sexOrientation
            )
            // The weighted spacer takes all leftover width, which pushes the three controls to the
            // right edge whatever the name length.
            Spacer(modifier = Modifier.weight(1f))

            // Zero content padding is what lets the 11sp label fit inside the 22 by 44dp outline.
            OutlinedButton(
                contentPadding = PaddingValues(0.dp, 0.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = primary),
                modifier = Modifier
                    .height(22.dp)
                    .width(44.dp),
                onClick = { onMessageClick() },
                content = {
                    Text(
                        modifier = Modifier,
                        text = "message",
                        fontSize = 11.sp,
                        lineHeight = 12.sp
                    )
                }
            )

            // The padding comes after width, so the 2dp gap is taken from inside the 44dp. The
            // button keeps its total size, and only its content area shrinks.
            OutlinedButton(
                contentPadding = PaddingValues(0.dp, 0.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = primary),
                modifier = Modifier
                    .height(22.dp)
                    .width(44.dp)
                    .padding(start = 2.dp),
                onClick = { onActionClick(true) },
                content = {
                    Text(
                        modifier = Modifier,
                        text = "accept",
                        fontSize = 11.sp,
                        lineHeight = 12.sp
                    )
                }
            )
            // The padding comes before size, so the row reserves 15 + 16 + 11 = 42dp for a 16dp
            // icon. Tapping reports a rejection as onActionClick(false).
            TextButton(
                contentPadding = PaddingValues(0.dp, 0.dp),
                modifier = Modifier
                    .padding(start = 15.dp, end = 11.dp)
                    .size(16.dp),
                onClick = { onActionClick(false) },
                content = {
                    Icon(
                        modifier = Modifier,
                        tint = primary,
                        imageVector = Icons.Rounded.Close,
                        contentDescription = null
                    )
                }
            )
        }
        // The divider is inset 17dp from the start instead of spanning the full width.
        Divider(
            modifier = Modifier.padding(start = 17.dp),
            color = Color(0xFFBBBBBB)
        )
    }
}

@Preview(name = "Login", showBackground = true)
@Composable
fun ApplyItemPreview() {
    // The sample state is built from positional arguments, so it must follow ApplyUiState's
    // constructor order exactly.
    val apply = ApplyUiState(
        1717072176000,
        "1",
        "",
        "测试用户",
        "2",
        "1",
        "",
        "1",
        1,
        "2",
        22
    )
    // remember keeps the same lambda instances across recompositions of the preview.
    val onMessageClick = remember{ {} }

    // This is a no-op handler that ignores the accepted flag.
    val onActionClick = remember { {accepted: Boolean -> }}
    ApplyItem(apply, onMessageClick, onActionClick)
}
