/*
 * Shows the pre-exam secret-paper page: a stats row of answered count, right count and accuracy
 * from SubjectViewModel.getSecrecyStats, then one row per paper in secrecyPapers. Each paper opens
 * the shared question route with its type string as practiceType.
 */
package com.quaritra.drive.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quaritra.drive.ui.theme.primary
import com.quaritra.drive.viewmodel.SubjectViewModel

/**
 * Pairs of display title and practiceType value. The order here is the order the rows appear.
 */
private val secrecyPapers = listOf("密卷A" to "secrecy_a", "密卷B" to "secrecy_b", "密卷C" to "secrecy_c")

@Composable
fun SecrecyScreen(navController: NavController, subjectType: Int) {
    // Read afresh each time the screen enters composition (e.g. back from a paper).
    val stats = remember { SubjectViewModel.getSecrecyStats(subjectType) }
    // Integer percentage with a zero guard. For example, 7 right out of 9 answered gives 77, and 0
    // answered gives 0.
    val rate = if (stats.answered > 0) stats.correct * 100 / stats.answered else 0
    ListsPage(navController, "考前密卷") {
        ListsCard {
            // The three cells use equal weight, so each takes a third of the row.
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp)) {
                SecrecyCell("已答 ${stats.answered} 题", Modifier.weight(1f))
                SecrecyCell("答对 ${stats.correct}", Modifier.weight(1f))
                SecrecyCell("正确率 $rate%", Modifier.weight(1f))
            }
        }
        ListsCard {
            // Dividers go between rows only, so the first paper has none above it.
            secrecyPapers.forEachIndexed { i, (title, type) ->
                if (i > 0) MineRowDivider()
                ListsRow(title, null) {
                    navController.navigate("question?practiceType=$type&subjectType=$subjectType")
                }
            }
        }
    }
}

/**
 * Uses the shared styling for one stat cell; the caller supplies the width through modifier.
 */
@Composable
private fun SecrecyCell(text: String, modifier: Modifier) {
    Text(text = text, modifier = modifier, color = primary, fontSize = 15.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
}
