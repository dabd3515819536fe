/*
 * Builds the home menu: a switch between two subjects and a two-column grid of tiles, each
 * navigating to a fixed route. Routes that depend on the subject are rebuilt on every
 * recomposition from the current selection, so switching subject changes where each tile leads.
 */
package com.quaritra.drive.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quaritra.drive.R
import com.quaritra.drive.ui.theme.cardBorder
import com.quaritra.drive.ui.theme.cardSurface
import com.quaritra.drive.ui.theme.onPrimary
import com.quaritra.drive.ui.theme.pageBackground
import com.quaritra.drive.ui.theme.primary
import com.quaritra.drive.ui.theme.textPrimary

@Composable
fun HomeScreen(navController: NavController) {
    // rememberSaveable keeps the chosen subject across configuration changes; 1 and 4 are the only
    // values the switch writes.
    var subject by rememberSaveable { mutableIntStateOf(1) }
    // A single read of the state for this composition, used both by the route builder and by the
    // segment highlighting.
    val s = subject
    // Builds a question route: q("daily") with subject 4 gives
    // question?practiceType=daily&subjectType=4, and the category arguments take their defaults.
    val q = { t: String -> "question?practiceType=$t&subjectType=$s" }
    // Twelve entries in grid order; wrong_book, traffic_logo_category and mine are the only routes
    // that do not carry the subject.
    val entries = listOf(
        "顺序练习" to q("order"), "随机练习" to q("random"), "今日十题" to q("daily"), "随机二十题" to q("random20"),
        "专项练习" to "practice/$s", "模拟考试" to "simulation_exam/$s", "错题本" to "wrong_book",
        "精选500题" to "choice500/$s", "难题攻克" to "hard_question/$s", "考前密卷" to "secrecy/$s",
        "交通标志" to "traffic_logo_category", "我的" to "mine"
    )
    val shape = RoundedCornerShape(16.dp)
    // verticalScroll lets the grid extend below the screen on small displays.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            text = stringResource(R.string.app_name),
            modifier = Modifier.statusBarsPadding().padding(16.dp),
            color = textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(cardSurface)
                .border(1.dp, cardBorder, RoundedCornerShape(20.dp))
        ) {
            // The selected subject's segment is filled with the primary colour; tapping one writes
            // subject, which recomposes the grid with the new routes.
            listOf(1 to "科目一", 4 to "科目四").forEach { (v, label) ->
                Text(
                    text = label,
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (s == v) primary else cardSurface)
                        .clickable { subject = v }
                        .padding(vertical = 10.dp),
                    color = if (s == v) onPrimary else textPrimary,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // chunked(2) pairs the entries into rows; with twelve entries every row holds two
        // equal-weight tiles, and an odd count would leave one tile filling its row.
        entries.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // clip comes before background and clickable, so both the fill and the touch
                // feedback follow the rounded shape.
                row.forEach { (label, route) ->
                    Text(
                        text = label,
                        modifier = Modifier
                            .weight(1f)
                            .clip(shape)
                            .background(cardSurface)
                            .border(1.dp, cardBorder, shape)
                            .clickable { navController.navigate(route) }
                            .padding(vertical = 22.dp),
                        color = textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(24.dp))
    }
}
