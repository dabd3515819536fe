/*
 * Shows study history from StudyRecordService: a summary row with study days, streak and total
 * minutes, then one line per record with its date, answered count, correct count and minutes. The
 * records and the summary are both remembered without keys, so they are read once each time this
 * screen enters composition.
 */
package com.quaritra.drive.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quaritra.drive.service.StudyRecordService
import com.quaritra.drive.ui.theme.cardBorder
import com.quaritra.drive.ui.theme.pageBackground
import com.quaritra.drive.ui.theme.primary
import com.quaritra.drive.ui.theme.textPrimary
import com.quaritra.drive.ui.theme.textSecondary

@Composable
fun StudyRecordsScreen(navController: NavController) {
    // If the list is empty, only the placeholder text is shown.
    val records = remember { StudyRecordService.records() }
    // The three values are formatted here into value/label pairs, and the summary row draws them
    // in that order.
    val summary = remember {
        listOf(
            "${StudyRecordService.studyDays()}" to "学习天数",
            "${StudyRecordService.streak()}" to "连续学习",
            "${StudyRecordService.totalMinutes()} 分钟" to "累计时长"
        )
    }

    Column(Modifier.fillMaxSize().background(pageBackground).verticalScroll(rememberScrollState())) {
        MineBackTitle(navController, "学习记录")
        // Each summary column takes an equal third of the row.
        Row(Modifier.mineCard().padding(vertical = 16.dp)) {
            summary.forEach { (value, label) ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(value, color = primary, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    Text(label, color = textSecondary, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Column(Modifier.mineCard()) {
            // The forEach below draws nothing for an empty list, so this text is the card's only
            // content in that case.
            if (records.isEmpty()) {
                Text("暂无学习记录", Modifier.fillMaxWidth().padding(18.dp), color = textSecondary, fontSize = 14.sp)
            }
            // The divider is 1dp high and inset 18dp from the start. background comes after
            // padding, so the inset part stays unpainted.
            records.forEachIndexed { i, r ->
                if (i > 0) Spacer(Modifier.fillMaxWidth().height(1.dp).padding(start = 18.dp).background(cardBorder))
                // 18dp horizontal and 14dp vertical padding.
                Row(Modifier.fillMaxWidth().padding(18.dp, 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The weight makes the date take the leftover width, which pushes the stats
                    // text to the end of the row.
                    Text(r.date, Modifier.weight(1f), color = textPrimary, fontSize = 15.sp)
                    Text("答题 ${r.answered}  正确 ${r.correct}  ${r.minutes} 分钟", color = textSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}
