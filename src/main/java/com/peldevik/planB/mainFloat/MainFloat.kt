/*
 * Builds the floating letter cards as Compose UI. FloatCard draws a full-size frame with a
 * bordered background image and stacks three slots on it: a head row, a bordered body that takes
 * the remaining height, and a tail. AnonymousCard, QuestionnaireCard and CardPlanCard each fill
 * those slots from a LetterItem. They share AnonymousHead for the avatar row and use OneActionTail
 * or TwoActionTail for the buttons. Results leave only through callbacks: an empty string from the
 * anonymous card, the joined sort values of the checked options from the questionnaire, and a
 * button index of 0 or 1 from the plan card.
 */
package com.peldevik.planB.mainFloat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.peldevik.planB.R
import com.peldevik.planB.ui.common.PlanCheckBox
import com.peldevik.planB.ui.common.UserProfile
import com.peldevik.planB.ui.letter.LetterItem
import com.peldevik.planB.ui.letter.LetterItemOptions
import com.peldevik.planB.ui.plan.AbPlanDetailActivity
import com.peldevik.planB.ui.plan.PlanDetail

@Composable
fun FloatCard(head: @Composable () -> Unit, content: @Composable () -> Unit, tail: @Composable () -> Unit) {
    // The outer 13dp and 49dp padding insets the whole card from the screen edge. The background
    // Box and the Column are siblings, so the Column is drawn over the image and the border.
    Box(modifier = Modifier.padding(horizontal = 13.dp, vertical = 49.dp).fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Box(modifier = Modifier.fillMaxSize().border(
            BorderStroke(1.dp, Color(0x99FFFFFF)),
            shape = RoundedCornerShape(22.dp)
        )) {
            // FillBounds stretches the background drawable to the exact box size without keeping
            // its aspect ratio.
            Image(modifier = Modifier.fillMaxSize(), painter = painterResource(id = R.drawable.bg_letter_item), contentDescription = null, contentScale = ContentScale.FillBounds)
        }
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){
            //头部
            Row(modifier = Modifier.padding(start = 22.dp, top = 40.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The head lambda runs inside a Row, so a head that emits several children is laid
                // out left to right. QuestionnaireHead relies on this.
                head()
            }
            //主体
            Box(modifier = Modifier.padding(top = 41.dp, bottom = 11.dp).padding(horizontal =  21.dp).fillMaxWidth().weight(1f).border(
                BorderStroke(1.dp, Color(0x99FFFFFF)),
                shape = RoundedCornerShape(22.dp)
            ).padding(horizontal =  17.dp, vertical = 24.dp)){
                // The body Box uses weight(1f), so it takes all the height left after the head row
                // and the tail. The 21dp horizontal padding sits outside its border. The 17dp and
                // 24dp padding sits inside it, around the content.
                content()
            }
            //底部
            tail.invoke()
        }
    }
}

@Composable
fun AnonymousCard(letterItem: LetterItem, onItemClick: (msg: String) -> Unit){
    // A null userName becomes an empty name and a null age becomes 0. The VIP and blt flags count
    // as true only when their strings are exactly "1"; any other value or null means false.
    FloatCard(
        head = {
            AnonymousHead(letterItem.letterType, letterItem.headImg, letterItem.userName?: "", letterItem.gender, letterItem.age?: 0, letterItem.vipFlag == "1", letterItem.vipLogo, letterItem.role, letterItem.bltFlag == "1", letterItem.sexOrientation)
        },
        content = {
            AnonymousContent(letterItem = letterItem)
        },
        tail = {
            OneActionTail("回复"){
                // The reply button always reports an empty string. The card forwards no text of
                // its own.
                onItemClick.invoke("")
            }
        }
    )
}

@Composable
fun AnonymousHead(type: Int, headImg: String?, name: String, gender: String?, age: Int, vipFlag: Boolean, vipLogo: Int?, role: String?, bltFlag: Boolean, sexOrientation: String?) {
    Row(modifier = Modifier.padding(horizontal = 0.dp, vertical = 5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Type 1 always shows the fixed anonymous avatar and ignores headImg. Every other type
        // loads headImg through Coil.
        if(type == 1){
            Image(
                modifier = Modifier.padding(start = 1.dp).size(46.dp).clip(
                    CircleShape
                ),
                painter = painterResource(id = R.drawable.ic_letter_avatar_anonymous),
                contentDescription = null,
            )
        }else{
            // If the load fails, the fallback avatar is the female one when gender is "2" or "4"
            // and the generic round one otherwise.
            AsyncImage(modifier = Modifier.padding(start = 1.dp).size(46.dp).clip(
                CircleShape
            ),
                model = headImg,
                contentDescription = null,
                error = painterResource(id = if(gender == "2" || gender == "4") R.drawable.ic_letter_avatar_default_round_female else R.drawable.ic_letter_avatar_default_round)
            )
        }
        // A vipLogo of 1 selects the lock icon. Any other value, including null, selects the crown
        // icon.
        UserProfile(modifier = Modifier.padding(start = 4.dp), name = name,isVip = vipFlag, vipIcon = if(vipLogo == 1) R.drawable.ic_vip_lock else R.drawable.ic_vip_crown, blt = bltFlag, gender = gender, age = age, role =  role, sexOrientation =  sexOrientation)
    }
}

@Composable
fun AnonymousContent(modifier: Modifier = Modifier, letterItem: LetterItem){
    // The message is shown as one unstyled block of text. The caller's modifier is applied to it
    // directly.
    Text(letterItem.msg, modifier = modifier, color = Color(0xFF333333), fontSize = 16.sp)
}

@Composable
fun OneActionTail(text: String, onItemClick: () -> Unit) {
    // Both paddings are applied before fillMaxWidth, so the button spans the available width minus
    // 100dp, at a fixed 54dp height. The 23dp top and 48dp bottom give the tail its spacing from
    // the body and the card edge.
    Button(
        onClick = onItemClick,
        modifier = Modifier.padding(horizontal = 50.dp, vertical = 0.dp).padding(top = 23.dp, bottom = 48.dp).fillMaxWidth().height(54.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFBDEEFF)
        )
    ) {
        Text(text, color = Color(0xFF333333))
    }
}

@Composable
fun TwoActionTail(onClick: (Int) -> Unit) {
    Row(modifier = Modifier.padding(top = 23.dp, bottom = 48.dp).fillMaxWidth().padding(horizontal = 18.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // The left button reports 0. Both buttons use weight(1f), so they split the row width left
        // after the 12dp spacer equally.
        Button(
            onClick = {
                onClick.invoke(0)
            },
            modifier = Modifier.height(54.dp).weight(1f),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFBDEEFF)
            )
        ) {
            Text("查看详情", color = Color(0xFF333333))
        }
        Spacer(modifier = Modifier.width(12.dp))
        // The right button reports 1. CardPlanCard passes this index straight to its caller.
        Button(
            onClick = {
                onClick.invoke(1)
            },
            modifier = Modifier.height(54.dp).weight(1f),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFBDEEFF)
            )
        ) {
            Text("申请加入", color = Color(0xFF333333))
        }
    }
}

@Composable
fun QuestionnaireCard(letterItem: LetterItem, onItemClick: (msg: String) -> Unit){
    // Holds the sort values of the selected options joined by commas. It stays empty until something is picked and
    // keeps its value across recompositions.
    var ids by remember {
        mutableStateOf("")
    }
    // Single choice applies only when multipleFlag is exactly 0. Any other value lets the user
    // check several options.
    FloatCard(
        head = {
            QuestionnaireHead()
        },
        content = {
            QuestionnaireContent(letterItem = letterItem, singleChoice = letterItem.multipleFlag == 0, onItemsSelected = {
                ids = it.joinToString(",")
            })
        },
        tail = {
            OneActionTail("提交") {
                // Sends the joined sort values, for example "3,7", or an empty string when nothing was
                // selected.
                onItemClick.invoke(ids)
            }
        }
    )
}

@Composable
fun QuestionnaireHead() {
    // This head emits an icon and a text with no container of its own. It depends on FloatCard's
    // head Row to place them side by side.
    Image(
        painter = painterResource(id = R.mipmap.ic_launcher),
        contentDescription = null,
        modifier = Modifier.clip(CircleShape),
    )
    Text("问卷调查", modifier = Modifier.padding(start = 10.dp), color = Color(0xFFF89535), fontSize = 16.sp)
}

@Composable
fun QuestionnaireContent(modifier: Modifier = Modifier, letterItem: LetterItem, singleChoice: Boolean, onItemsSelected: (List<String>) -> Unit){
    // remember has no key, so the option list is captured on first composition. A later LetterItem
    // with different options would not replace it here. A null options list becomes empty, which
    // yields no rows and no flags.
    val options by remember {
        mutableStateOf(letterItem.options?: listOf())
    }
    // There is one flag per captured option, all false at the start. Because it is a snapshot
    // state list, writing a flag recomposes the rows that read it.
    val checkedList = remember {
        List(options.size){
            false
        }.toMutableStateList()
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(letterItem.msg, color = Color(0xFF333333), fontSize = 16.sp)
        LazyColumn(modifier = Modifier.padding(horizontal = 0.dp, vertical = 24.dp)) {
            // Each row key is letterId joined with sort as text; for example letterId "L" with
            // sort 12 gives "L12". Compose requires these keys to be unique within the list.
            itemsIndexed(options, { index, item ->
                item.letterId + item.sort
            }, itemContent = { index, item ->
                QuestionnaireItem(item.content, checkedList.size > index && checkedList[index]) {
                    // In single choice every flag is cleared and then the tapped one is set, so
                    // tapping an already checked option leaves it checked. In multiple choice each
                    // tap toggles only that option.
                    if(singleChoice){
                        for (i in checkedList.indices){
                            checkedList[i] = false
                        }
                        checkedList[index] = true
                    }else{
                        checkedList[index] = !checkedList[index]
                    }
                    // The whole selection is rebuilt on every tap, in option order rather than tap
                    // order. For example, flags [true, false, true] yield the sort values of
                    // options 0 and 2.
                    val selectedStrings = checkedList.mapIndexed { index, b ->
                        if (b){
                            // The reported value is the option's sort number, not its content or
                            // index. With the preview's sorts 1, 2 and 3, checking only the second
                            // option sends ["2"], and the card stores "2".
                            options[index].sort.toString()
                        }else null
                    }.filterNotNull()
                    onItemsSelected.invoke(selectedStrings)
                }
            })
        }
    }
}

@Composable
fun QuestionnaireItem(name: String, checked: Boolean, onCheckedChanged: () -> Unit){
    // This thin wrapper fills the row width and adds 5dp of vertical spacing. The parent's click
    // lambda is passed straight through as the checkbox action.
    PlanCheckBox(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 5.dp).fillMaxWidth(),
        name = name,
        checked = checked,
        onClick = onCheckedChanged
    )
}

@Composable
fun CardPlanCard(letterItem: LetterItem, onClick: (id: Int) -> Unit) {
    FloatCard(
        head = {
            AnonymousHead(letterItem.letterType, letterItem.headImg, letterItem.userName?: "", letterItem.gender, letterItem.age?: 0, letterItem.vipFlag == "1", letterItem.vipLogo, letterItem.role, letterItem.bltFlag == "1", letterItem.sexOrientation)
        },
        content = {
            PlanContent(letterItem = letterItem)
        },
        tail = {
            TwoActionTail{
                // Forwards 0 for the left button and 1 for the right button, unchanged.
                onClick.invoke(it)
            }
        }
    )
}

@Composable
fun PlanContent(letterItem: LetterItem) {
    val style = TextStyle(color = Color(0xFF333333), fontSize = 16.sp)
    val modifier = Modifier.padding(horizontal =  0.dp, vertical = 2.dp)
    // The list is plain, not state, and is rebuilt on every recomposition. Each permission field
    // adds its label only when it equals "0". If planInfo is null, every comparison is false and
    // the list stays empty.
    val permissionList = mutableListOf<String>()
    if (letterItem.planInfo?.hideCountDown == "0") permissionList.add("隐藏时间")
    if (letterItem.planInfo?.changeCountDown == "0") permissionList.add("更改时间")
    if (letterItem.planInfo?.frozenCountDown == "0") permissionList.add("暂停时间")
    if (letterItem.planInfo?.frozenPumpCard == "0") permissionList.add("冻结抽卡")
    if (letterItem.planInfo?.changeCard == "0") permissionList.add("更改卡牌")
    if (letterItem.planInfo?.restartCard == "0") permissionList.add("重置计划")
    if (letterItem.planInfo?.addPumpCard == "0") permissionList.add("增加抽卡")
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // planType "1" selects the card-plan label and the card-image row. Any other value,
        // including a null planInfo, selects the time-plan label and the duration line.
        Text(text = if(letterItem.planInfo?.planType == "1") "类型：卡牌计划" else "类型：时间计划", modifier = modifier, style = style)
        Text(text = if(letterItem.planInfo?.createUserRole == "1") "寻找：管理者" else "寻找：使用者", modifier = modifier, style = style)
        if (letterItem.planInfo?.planType == "1") {
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text("卡牌：", style = style)
                // horizontalScroll lets the card images scroll sideways when they are wider than
                // the space left after the label.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The red card is always shown. Yellow, blue, purple, black, grey and the
                    // custom card each appear only when their flag is "1".
                    Image(
                        painter = painterResource(id = R.drawable.img_home_card_red),
                        contentDescription = null,
                        modifier = Modifier.size(width = 28.dp, height = 38.dp)
                    )
                    if (letterItem.planInfo?.cardYellowFlag == "1") {
                        // Horizontal padding of 1dp on each side gives a 2dp gap before each
                        // optional card.
                        Spacer(modifier = Modifier.padding(horizontal = 1.dp, vertical = 0.dp))
                        Image(
                            painter = painterResource(id = R.drawable.img_home_card_yellow),
                            contentDescription = null,
                            modifier = Modifier.size(width = 28.dp, height = 38.dp)
                        )
                    }
                    if (letterItem.planInfo?.cardBlueFlag == "1") {
                        Spacer(modifier = Modifier.padding(horizontal = 1.dp, vertical = 0.dp))
                        Image(
                            painter = painterResource(id = R.drawable.img_home_card_blue),
                            contentDescription = null,
                            modifier = Modifier.size(width = 28.dp, height = 38.dp)
                        )
                    }
                    if (letterItem.planInfo?.cardPurpleFlag == "1") {
                        Spacer(modifier = Modifier.padding(horizontal = 1.dp, vertical = 0.dp))
                        Image(
                            painter = painterResource(id = R.drawable.img_home_card_purple),
                            contentDescription = null,
                            modifier = Modifier.size(width = 28.dp, height = 38.dp)
                        )
                    }
                    if (letterItem.planInfo?.cardBlackFlag == "1") {
                        Spacer(modifier = Modifier.padding(horizontal = 1.dp, vertical = 0.dp))
                        Image(
                            painter = painterResource(id = R.drawable.img_home_card_black),
                            contentDescription = null,
                            modifier = Modifier.size(width = 28.dp, height = 38.dp)
                        )
                    }
                    if (letterItem.planInfo?.cardResetFlag == "1") {
                        Spacer(modifier = Modifier.padding(horizontal = 1.dp, vertical = 0.dp))
                        Image(
                            painter = painterResource(id = R.drawable.img_home_card_grey),
                            contentDescription = null,
                            modifier = Modifier.size(width = 28.dp, height = 38.dp)
                        )
                    }
                    // The green card is always shown and has no spacer before it, so it sits flush
                    // against whichever card precedes it.
                    Image(
                        painter = painterResource(id = R.drawable.img_home_card_green),
                        contentDescription = null,
                        modifier = Modifier.size(width = 28.dp, height = 38.dp)
                    )
                    if (letterItem.planInfo?.cardCustom1Flag == "1") {
                        Spacer(modifier = Modifier.padding(horizontal = 1.dp, vertical = 0.dp))
                        Image(
                            painter = painterResource(id = R.drawable.img_home_card_user),
                            contentDescription = null,
                            modifier = Modifier.size(width = 28.dp, height = 38.dp)
                        )
                    }
                }
            }
        } else {
            // Both interval bounds default to 0 when absent and are divided by 60 using integer
            // division before formatting. For example, 150 becomes 2 and the remainder is dropped.
            Text("时长：${AbPlanDetailActivity.toReadableShortTime((letterItem.planInfo?.planIntervalMin?:0)/60)}-${AbPlanDetailActivity.toReadableShortTime((letterItem.planInfo?.planIntervalMax?:0)/60)}", modifier = modifier, style = style)
        }
        // When propFlag is "1", the count is printed after the label as is; any other value shows
        // the off label.
        Text(if (letterItem.planInfo?.propFlag == "1") "道具开锁：${letterItem.planInfo?.propNum}" else "道具开锁：关", modifier = modifier, style = style)
        // The safe-time line appends planLimitTime followed by the day unit, but only when
        // planLimitTimeFlag is "1".
        Text(if (letterItem.planInfo?.planLimitTimeFlag == "1") "安全时间：${letterItem.planInfo?.planLimitTime}天" else "安全时间：关", modifier = modifier, style = style)
        // safeLock "1" always shows a fixed three-day text. No field supplies that number.
        Text(if (letterItem.planInfo?.safeLock == "1") "管理者离线开锁：3天" else "管理者离线开锁：关", modifier = modifier, style = style)
        // Permission labels are joined with commas in the fixed order in which they were added
        // above. An empty list shows the "none" text instead.
        Text(text = if (permissionList.isEmpty()) "管理者权限：无" else "管理者权限：" + permissionList.joinToString(","), modifier = modifier, style = style)
    }
}


@Preview
@Composable
fun AnonymousPreview(){
    Surface(modifier = Modifier.background(Color.White)) {
        // letterType 1 takes the fixed anonymous-avatar branch, so no image is loaded in the
        // preview.
        AnonymousCard(letterItem = LetterItem(letterId = "", letterType = 1, msg = ""), onItemClick = {})
    }
}

@Preview
@Composable
fun QuestionnairePreview(){
    Surface(modifier = Modifier.background(Color.White)) {
        // The three sample options have sorts 1 to 3 and the same letterId, so their row keys are
        // "1", "2" and "3".
        QuestionnaireCard(letterItem = LetterItem(letterId = "", letterType = 2, msg = "", options = listOf(
            LetterItemOptions(content = "选项：无所谓", sort = 1, letterId = ""),
            LetterItemOptions(content = "选项：正确", sort = 2, letterId = ""),
            LetterItemOptions(content = "选项：错误", sort = 3, letterId = "")
        )), onItemClick = {})
    }
}

@Preview
@Composable
fun CardPlanPreview(){
    Surface(modifier = Modifier.background(Color.White)) {
        // Three permission fields are set to "0", and each adds its label to the permission line.
        CardPlanCard(letterItem = LetterItem(letterId = "", letterType = 3, msg = "", planInfo = PlanDetail(
            hideCountDown = "0",
            changeCountDown = "0",
            addPumpCard = "0"
        )), onClick = {})
    }
}
