/*
 * Builds the profile tab: a header with an optional back arrow and a settings icon, a login card,
 * a four-cell statistics strip, a streak banner, three grouped lists of navigation rows, a logout
 * button and two confirmation dialogs. MineScreen loads its numbers once through a LaunchedEffect
 * from TopicService and StudyRecordService into local state, and the cards recompose when that
 * state changes. Login state lives in one MutableState that the logout and deactivate dialogs set
 * to false and that MineAccountRows reads. MineAccountRows opens the deactivate dialog through a
 * flag passed down to it. MineRow, MineRowDivider and MineGroup give the list styling the row
 * helpers reuse, and webRoute builds routes for pages bundled in assets.
 */
package com.quaritra.drive.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quaritra.drive.R
import com.quaritra.drive.data.db.StudyTotals
import com.quaritra.drive.service.StudyRecordService
import com.quaritra.drive.service.TopicService
import com.quaritra.drive.service.UserService
import com.quaritra.drive.ui.theme.accentSoft
import com.quaritra.drive.ui.theme.cardBorder
import com.quaritra.drive.ui.theme.cardSurface
import com.quaritra.drive.ui.theme.elevatedSurface
import com.quaritra.drive.ui.theme.error
import com.quaritra.drive.ui.theme.errorSoft
import com.quaritra.drive.ui.theme.gradientEnd
import com.quaritra.drive.ui.theme.gradientStart
import com.quaritra.drive.ui.theme.onPrimary
import com.quaritra.drive.ui.theme.pageBackground
import com.quaritra.drive.ui.theme.primary
import com.quaritra.drive.ui.theme.textArrow
import com.quaritra.drive.ui.theme.textPrimary
import com.quaritra.drive.ui.theme.textSecondary

/**
 * Keeps all screen state locally. showBack decides whether the back arrow appears and also whether
 * confirming logout or deactivation pops this screen off the back stack.
 */
@Composable
fun MineScreen(
    navController: NavController,
    showBack: Boolean = true
) {
    // Read once when first remembered. After that it changes only through the dialogs here and the
    // state holder handed to MineAccountRows.
    val isLoggedIn = remember { mutableStateOf(UserService.isLoggedIn()) }
    // Each flag decides whether its confirmation dialog is composed at the end of this function.
    // The deactivate flag is set from MineAccountRows, not here.
    val showLogoutDialog = remember { mutableStateOf(false) }
    val showDeactivateDialog = remember { mutableStateOf(false) }
    // Starts as a random whole number from 10 to 30 followed by MB. It is replaced with the
    // measured size only after the clear-cache row is tapped, through this same state passed to
    // MineAccountRows.
    val cacheSize = remember { mutableStateOf("${(10..30).random()}MB") }
    val context = LocalContext.current

    // Read once at first composition and not refreshed by the logout or deactivate dialogs. The
    // logged-out branches never display it.
    val phone = remember { UserService.currentUser().phone }
    // Each statistic holds its default until the effect below assigns it, so the first frames
    // render those defaults.
    val totals = remember { mutableStateOf(StudyTotals()) }
    val wrongTotal = remember { mutableStateOf(0) }
    val collectCount = remember { mutableStateOf(0) }
    val studyStreak = remember { mutableStateOf(0) }
    val totalDays = remember { mutableStateOf(0) }
    val totalMinutes = remember { mutableStateOf(0) }
    // Keyed on Unit, so it runs once when MineScreen enters composition and not on recomposition.
    // Assignments happen in order: if any call throws, the empty catch swallows it and every state
    // after the failing step keeps its default.
    LaunchedEffect(Unit) {
        try {
            val studyTotals = TopicService.topicDao.getStudyTotals()
            // Receives the fetched totals before the streak, studyDays and totalMinutes reads
            // below, so those reads run after ensureSeeded has returned.
            StudyRecordService.ensureSeeded(studyTotals)
            totals.value = studyTotals
            // The count comes from the stats returned for a null argument. It feeds both the row's
            // value text and its badge.
            wrongTotal.value = TopicService.topicDao.getWrongQuestionStats(null).totalWrongQuestions
            collectCount.value = TopicService.getAllCollectedTopics().size
            studyStreak.value = StudyRecordService.streak()
            totalDays.value = StudyRecordService.studyDays()
            totalMinutes.value = StudyRecordService.totalMinutes()
        } catch (e: Exception) {
        }
    }
    // Falls back to the total number of study days when there is no current streak
    val streakDays = if (studyStreak.value > 0) studyStreak.value else totalDays.value

    // The whole page scrolls as one column. The dialogs further down are composed outside it, so
    // they do not scroll with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The back arrow shows only when showBack is true, and tapping it simply pops the nav
            // back stack.
            if (showBack) {
                Text(
                    text = "‹",
                    modifier = Modifier
                        .size(30.dp)
                        .clickable { navController.popBackStack() },
                    color = textPrimary,
                    fontSize = 30.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.width(4.dp))
            }
            Text(
                text = "我的",
                color = textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            // Takes all remaining width, so the settings icon sits at the far end of the header.
            Spacer(modifier = Modifier.weight(1f))
            // Clipping a 22dp icon to an 11dp corner radius makes a circle, which also bounds the
            // click ripple.
            Image(
                painter = painterResource(id = R.drawable.ic_setting),
                contentDescription = "设置",
                modifier = Modifier
                    .size(22.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .clickable { navController.navigate("settings") },
                colorFilter = ColorFilter.tint(textSecondary)
            )
        }

        // Clip comes before background and clickable, so both the fill and the ripple follow the
        // rounded corners. Tapping opens login only while logged out; a tap while logged in shows
        // the ripple and does nothing else.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(cardSurface)
                .border(1.dp, cardBorder, RoundedCornerShape(20.dp))
                .clickable { if (!isLoggedIn.value) navController.navigate("login") }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A 26dp corner radius on a 52dp box makes the avatar frame circular.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(elevatedSurface)
                    .border(1.dp, cardBorder, RoundedCornerShape(26.dp)),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_avatar_new),
                    contentDescription = "头像",
                    modifier = Modifier.size(46.dp)
                )
            }
            Spacer(modifier = Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // takeLast(4) on the masked phone yields the phone's own last four characters,
                    // since masking keeps them. A phone shorter than four characters is shown
                    // whole.
                    Text(
                        text = if (isLoggedIn.value) "学员 ${maskPhone(phone).takeLast(4)}" else "未登录",
                        color = textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(9.dp))
                            .background(accentSoft)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = "科目一备考中",
                            color = primary,
                            fontSize = 10.sp
                        )
                    }
                }
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = if (isLoggedIn.value) "${maskPhone(phone)} · 已学习 $streakDays 天" else "点击登录，享受更多服务",
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Four equal-weight cells share the width that is left after the three fixed 1dp dividers.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(cardSurface)
                .border(1.dp, cardBorder, RoundedCornerShape(20.dp))
                .padding(vertical = 16.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            DataCell("${totals.value.answered}", "题已刷", modifier = Modifier.weight(1f))
            VerticalSplit()
            // Prints the stored accuracy followed by a percent sign, with no rounding or
            // formatting here.
            DataCell("${totals.value.accuracy}%", "正确率", modifier = Modifier.weight(1f))
            VerticalSplit()
            // Shows streakDays. For example, a streak of 0 with 5 study days displays 5, while a
            // streak of 3 displays 3 whatever the total days.
            DataCell("$streakDays", "连续天数", modifier = Modifier.weight(1f))
            VerticalSplit()
            // Spaces are stripped to fit the narrow cell. For example, 125 minutes shows as 2小时
            // here but as 2 小时 in the study-record row below.
            DataCell(
                durationText(totalMinutes.value.toLong()).replace(" ", ""),
                "累计时长",
                modifier = Modifier.weight(1f)
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(accentSoft)
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text("★", color = primary, fontSize = 15.sp)
            Spacer(modifier = Modifier.width(9.dp))
            // The banner text depends on streakDays. Someone with no current streak but earlier
            // study days still gets the first message, because of the fallback above.
            Text(
                text = if (streakDays > 0) {
                    "坚持 $streakDays 天，已超过 87% 的考生"
                } else {
                    "今天开始刷题，坚持就有分"
                },
                color = primary,
                fontSize = 13.sp
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Each row navigates by route string. The wrong-question row also passes its count as a
        // badge, which MineRow hides when the count is 0.
        MineGroup {
            MineRow(title = "我的收藏", value = "${collectCount.value} 题", onClick = { navController.navigate("favorites") })
            MineRowDivider()
            MineRow(title = "学习记录", value = durationText(totalMinutes.value.toLong()), onClick = { navController.navigate("study_records") })
            MineRowDivider()
            MineRow(
                title = "错题本",
                value = "${wrongTotal.value} 题",
                badge = wrongTotal.value,
                onClick = { navController.navigate("wrong_questions") }
            )
            MineRowDivider()
            MineRow(title = "交通标志", value = "图标速记", onClick = { navController.navigate("traffic_logo_category") })
        }
        Spacer(modifier = Modifier.height(12.dp))
        MineGroup {
            MineSupportRows(navController, context)
        }
        Spacer(modifier = Modifier.height(12.dp))
        MineGroup {
            // Passing the MutableStates down lets the account rows update the cache size and open
            // the deactivate dialog that this screen owns.
            MineAccountRows(navController, context, cacheSize, isLoggedIn, showDeactivateDialog)
        }

        // The logout button appears only while logged in and disappears as soon as a dialog sets
        // isLoggedIn to false.
        if (isLoggedIn.value) {
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "退出登录",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Brush.linearGradient(listOf(gradientStart, gradientEnd)))
                    .clickable { showLogoutDialog.value = true }
                    .padding(vertical = 14.dp),
                color = onPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(40.dp))
    }

    if (showLogoutDialog.value) {
        // Confirming logs out through UserService and then clears the local flags. When there is
        // no back arrow, the screen stays open and recomposes in its logged-out form.
        AlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            title = { Text("退出登录") },
            text = { Text("确定要退出当前账号吗？") },
            confirmButton = {
                TextButton(onClick = {
                    UserService.logout()
                    isLoggedIn.value = false
                    showLogoutDialog.value = false
                    if (showBack) navController.popBackStack()
                }) { Text("退出") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog.value = false }) { Text("取消") }
            }
        )
    }

    if (showDeactivateDialog.value) {
        // Follows the same order as the logout dialog, but calls deactivateAccount and shows a
        // toast before possibly leaving the screen.
        AlertDialog(
            onDismissRequest = { showDeactivateDialog.value = false },
            title = { Text("注销账号") },
            text = { Text("账号注销后数据将无法恢复，确定要注销吗？") },
            confirmButton = {
                TextButton(onClick = {
                    UserService.deactivateAccount()
                    isLoggedIn.value = false
                    showDeactivateDialog.value = false
                    Toast.makeText(context, "账号已注销", Toast.LENGTH_SHORT).show()
                    if (showBack) navController.popBackStack()
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showDeactivateDialog.value = false }) { Text("返回") }
            }
        )
    }
}

/**
 * Keeps the first three and last four characters with four asterisks between them. An 11-character
 * input stays 11 long and a 12-character one becomes 11; inputs shorter than 11 come back
 * unchanged.
 */
private fun maskPhone(phone: String): String {
    if (phone.length < 11) return phone
    return phone.substring(0, 3) + "****" + phone.substring(phone.length - 4)
}

/**
 * Integer division truncates hours: 59 gives 59 分钟, 60 gives 1 小时, and 119 still gives 1 小时.
 */
private fun durationText(minutes: Long): String {
    return if (minutes < 60) "${minutes} 分钟" else "${minutes / 60} 小时"
}

/**
 * Stacks a value over its label, centered horizontally. The caller supplies the width share
 * through modifier.
 */
@Composable
private fun DataCell(
    value: String,
    label: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value,
            color = primary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = label,
            color = textSecondary,
            fontSize = 11.sp
        )
    }
}

@Composable
private fun VerticalSplit() {
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(26.dp)
            .background(cardBorder)
    )
}

@Composable
private fun MineGroup(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(cardSurface)
            .border(1.dp, cardBorder, RoundedCornerShape(20.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

/**
 * The title takes all leftover width, which pushes the optional badge, value and arrow to the end.
 * The badge is drawn only when above 0 and the value only when non-null, each followed by its own
 * spacer.
 */
@Composable
private fun MineRow(
    title: String,
    value: String?,
    badge: Int = 0,
    color: Color = textPrimary,
    onClick: () -> Unit
) {
    // Clickable comes before padding, so the whole padded row is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = color,
            fontSize = 15.sp
        )
        if (badge > 0) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(errorSoft)
                    .padding(horizontal = 7.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = badge.toString(),
                    color = error,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
        }
        value?.let {
            Text(
                text = it,
                color = textSecondary,
                fontSize = 13.sp
            )
            Spacer(modifier = Modifier.width(6.dp))
        }
        Text("›", color = textArrow, fontSize = 18.sp)
    }
}

@Composable
internal fun MineRowDivider() {
    // Padding comes before background, so the 1dp line is drawn only after an 18dp start inset,
    // which matches the rows' horizontal padding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .padding(start = 18.dp)
            .background(cardBorder)
    )
}

/** Route of a page shipped in assets, e.g. webRoute("agreement.html", "用户协议"). */
fun webRoute(page: String, title: String) =
    "webview?url=${Uri.encode("file:///android_asset/$page")}&title=${Uri.encode(title)}"

/**
 * Three link rows. The agreement and privacy rows open bundled asset pages through webRoute, which
 * encodes both the file URL and the title into the route.
 */
@Composable
fun MineSupportRows(navController: NavController, context: Context) {
    MineRow(title = "意见反馈", value = null, onClick = { navController.navigate("feedback") })
    MineRowDivider()
    MineRow(title = "用户协议", value = null, onClick = { navController.navigate(webRoute("agreement.html", "用户协议")) })
    MineRowDivider()
    MineRow(title = "隐私政策", value = null, onClick = { navController.navigate(webRoute("privacy.html", "隐私政策")) })
}

/**
 * Renders the clear-cache row and, only while logged in, the deactivate row. It updates the shared
 * cacheSize directly but only raises showDeactivateDialog, leaving the confirmation itself to
 * MineScreen.
 */
@Composable
fun MineAccountRows(
    navController: NavController,
    context: Context,
    cacheSize: MutableState<String>,
    isLoggedIn: MutableState<Boolean>,
    showDeactivateDialog: MutableState<Boolean>
) {
    // Deletes every direct child of the cache directory recursively, then measures what is left,
    // so any file that could not be deleted still counts. If listFiles returns null, nothing is
    // deleted and the size is measured anyway.
    MineRow(title = "清除缓存", value = cacheSize.value, onClick = {
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        cacheSize.value = cacheText(context)
        Toast.makeText(context, "缓存已清除", Toast.LENGTH_SHORT).show()
    })
    if (isLoggedIn.value) {
        MineRowDivider()
        MineRow(title = "注销账号", value = null, color = error, onClick = { showDeactivateDialog.value = true })
    }
}

/**
 * Walks the cache tree including subfolders and sums only regular file lengths, then divides by
 * 1048576 bytes per MB. For example, 1572864 bytes gives 1.5MB. Locale.US keeps a dot as the
 * decimal separator whatever the device locale.
 */
private fun cacheText(context: Context): String {
    val bytes = context.cacheDir.walk().filter { it.isFile }.sumOf { it.length() }
    return String.format(java.util.Locale.US, "%.1fMB", bytes / 1048576.0)
}

/** A MineRow without value, for other screens' link rows. */
@Composable
fun MineLinkRow(title: String, onClick: () -> Unit) = MineRow(title = title, value = null, onClick = onClick)
