/*
 * Draws one row of user identity: the name, an optional VIP image, an optional "蓝牙" badge, and
 * then coloured pill tags built by ProfileTag. Gender, role and orientation come in as string
 * codes and are turned into labels by inline maps. The gender/age tag is drawn for every user. The
 * role and orientation tags appear only when their code is in the map, so a null or unknown code
 * draws nothing.
 */
package com.peldevik.planB.ui.common

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A user's line: name (red for VIP) with the VIP icon, a "蓝牙" badge when blt, then small tags for
 * gender+age, role and orientation (the codes the profile badges use).
 */
@Composable
fun UserProfile(
    modifier: Modifier = Modifier,
    name: String,
    isVip: Boolean,
    @DrawableRes vipIcon: Int,
    blt: Boolean = false,
    gender: String?,
    age: Int?,
    role: String?,
    sexOrientation: String?,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(name, fontSize = 15.sp, color = if (isVip) Color(0xFFE53935) else Color(0xFF111111))
        if (isVip) Image(painterResource(vipIcon), contentDescription = "VIP", modifier = Modifier.padding(start = 3.dp).size(16.dp))
        if (blt) ProfileTag("蓝牙", Color(0xFF5B8CFF))
        // Codes "1" and "3" count as male and give a blue tag; any other code, null included,
        // gives pink.
        val male = gender == "1" || gender == "3"
        // An unknown or null gender gives an empty symbol, and a null age prints 0. Gender "2"
        // with age 25 gives "♀25"; null with null gives a pink "0".
        ProfileTag(mapOf("1" to "♂", "2" to "♀", "3" to "→♂", "4" to "→♀")[gender].orEmpty() + (age ?: 0), if (male) Color(0xFF64B5F6) else Color(0xFFF06292))
        // Only the codes "1" to "5" draw a role tag.
        mapOf("1" to "S", "2" to "M", "3" to "Dom", "4" to "Sub", "5" to "Switch")[role]?.let { ProfileTag(it, Color(0xFF9575CD)) }
        // Only the codes "2" to "5" have a label, so "1" or any other value draws no orientation
        // tag.
        mapOf("2" to "异性", "3" to "男", "4" to "女", "5" to "双")[sexOrientation]?.let { ProfileTag(it, Color(0xFF4DB6AC)) }
    }
}

/**
 * The first padding sits outside the background and leaves a 4dp gap before each pill; the second
 * sits inside and sets the pill's size. Swapping them would change both.
 */
@Composable
private fun ProfileTag(text: String, color: Color) {
    Text(
        text, fontSize = 10.sp, color = Color.White,
        modifier = Modifier.padding(start = 4.dp).background(color, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp)
    )
}
