package com.peldevik.planB.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldevik.planB.R
import com.peldevik.planB.ui.common.PlanRangeSlider
import com.peldevik.planB.ui.common.PlanSwitch
import com.peldevik.planB.ui.common.PlanTextField
import kotlin.math.roundToInt

data class CardModeData(val switch:Boolean, val name:String, val desc:String,val range:ClosedFloatingPointRange<Float>)
@Composable
fun ComposeShowContent(
    composeContent: @Composable (CardModeData) -> Unit,
    switch: MutableState<Boolean>,
    cardNum:MutableState<Int>,
    name:MutableState<String>,
    desc:MutableState<String>
){
    val range = 1f..100f
    val rangeSliderState = remember { mutableStateOf(range.start..range.endInclusive) }
    composeContent(
        CardModeData(switch.value,name.value,desc.value,rangeSliderState.value)
    )
    /**
     * cardNum takes the rounded lower bound, which is 1 while the range keeps its initial 1..100.
     */
    cardNum.apply {
        value = rangeSliderState.value.start.roundToInt()
        value //TODO 封闭区间和开区间
    }
}

class CardModeCreate:ModeCreate(Modes.CARD)
{
    @Composable
    override fun ModeContent() {
    }

    @Composable
    override fun CustomContent(modifier: Modifier, onValueChange:(Boolean,String,String,Int,Int)->Unit) {
        CardModeCustomContent(
            modifier,
            stringResource(id = R.string.displaySetting),
            stringResource(id = R.string.cardModeNameTips),
            stringResource(id = R.string.cardModeDescTips),
            onValueChange = onValueChange
        )
    }
}

@Composable
fun CardModeCustomContent(
    modifier: Modifier,
    name:String,
    nameTips:String,
    descTips:String,
    onValueChange:(Boolean,String,String,Int,Int)->Unit
) {
    // It starts off, with empty texts and the full 1..100 range.
    val cardSwitch = remember {mutableStateOf( false)}
    val nameState = remember { mutableStateOf("") }
    val descState = remember { mutableStateOf("") }
    val range = 1f..100f
    val rangeSliderState = remember { mutableStateOf(range) }
    Column(
        modifier,
        Arrangement.Top,
        Alignment.Start
    ) {
        Row(
            modifier = Modifier.padding(start = 22.dp, top = 20.dp, end = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = name,
                modifier = Modifier.weight(1f),
                color = Color(0xFF333333),
                fontSize = 14.sp,
            )
            // Every callback sends the full set of switch, name, description, lower and upper
            // bound, so the receiver never has to merge partial updates.
            PlanSwitch(Modifier,
                checked = cardSwitch.value,
                onSwitch = {
                    cardSwitch.value = it
                    onValueChange(cardSwitch.value,nameState.value,descState.value,rangeSliderState.value.start.roundToInt(),rangeSliderState.value.endInclusive.roundToInt())
                }
            )
        }
        // The fields and slider are hidden while the switch is off, but their remembered values
        // survive and come back when it is turned on.
        if(cardSwitch.value){
            // An edit that would go past 8 characters is dropped whole, so a longer paste keeps
            // the previous text rather than a cut-down one.
            PlanTextField(
                Modifier,
                labelText = nameState.value,
                placeholderText = nameTips,
                onValueChange = {
                    // name is limited to 8 characters
                    if(it.length <= 8)
                    {
                        // The state is set before the callback so the callback receives the new
                        // name together with the current switch, description and range.
                        nameState.value = it
                        onValueChange(cardSwitch.value,nameState.value,descState.value,rangeSliderState.value.start.roundToInt(),rangeSliderState.value.endInclusive.roundToInt())
                    }
                },
            )
            PlanTextField(
                Modifier,
                labelText = descState.value,
                placeholderText = descTips,
                onValueChange = {
                    // description is limited to 30 characters
                    if(it.length <= 30)
                    {
                        descState.value = it
                        onValueChange(cardSwitch.value,nameState.value,descState.value,rangeSliderState.value.start.roundToInt(),rangeSliderState.value.endInclusive.roundToInt())
                    }
                },
            )
            // Values reach the callback only when a drag ends, and both ends are rounded, so a
            // committed range of 3.6..57.2 is reported as 4 and 57.
            PlanRangeSlider(
                modifier = Modifier
                    .padding(top = 14.dp)
                    .padding(horizontal = 22.dp, vertical = 0.dp),
                name = "\u8bbe\u7f6e\u5361\u724c\u6570\u91cf",
                value = rangeSliderState.value,
                valueRange = range,
                steps = 101,
                onValueChangeFinished = {
                    rangeSliderState.value = it
                    onValueChange(cardSwitch.value,nameState.value,descState.value,it.start.roundToInt(),it.endInclusive.roundToInt())
                }
            )
        }
    }

}
