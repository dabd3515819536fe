/*
 * Shows the wrong book and holds the list-page pieces the other list screens reuse. ListsPage is a
 * scrolling page under MineBackTitle, and ListsCard is a rounded, bordered group of rows.
 * ListsQuestions puts a count row, a practise button and a numbered question list together, or
 * shows ListsEmpty when there are no questions.
 */
package com.quaritra.drive.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quaritra.drive.data.model.TopicForm
import com.quaritra.drive.ui.theme.cardBorder
import com.quaritra.drive.ui.theme.cardSurface
import com.quaritra.drive.ui.theme.gradientEnd
import com.quaritra.drive.ui.theme.gradientStart
import com.quaritra.drive.ui.theme.onPrimary
import com.quaritra.drive.ui.theme.pageBackground
import com.quaritra.drive.ui.theme.textArrow
import com.quaritra.drive.ui.theme.textPrimary
import com.quaritra.drive.ui.theme.textSecondary
import com.quaritra.drive.viewmodel.SubjectViewModel

@Composable
fun WrongQuestionsScreen(navController: NavController) {
    // remember has no key, so the wrong list is read once while this screen stays in composition;
    // answers given elsewhere show only when it is composed anew.
    val topics = remember { SubjectViewModel.getAllWrongPracticeTopics() }
    ListsPage(navController, "错题本") {
        ListsQuestions(topics, "暂无错题") {
            navController.navigate("question?practiceType=wrong&subjectType=1")
        }
    }
}

/** Page with the title row; the content scrolls below it. */
@Composable
internal fun ListsPage(navController: NavController, title: String, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll sits on the whole column, so the title row scrolls together with the content.
    // Because content runs in ColumnScope, callers may use weight and alignment modifiers.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .verticalScroll(rememberScrollState())
    ) {
        MineBackTitle(navController, title)
        content()
        Spacer(modifier = Modifier.height(40.dp))
    }
}

@Composable
internal fun ListsCard(content: @Composable ColumnScope.() -> Unit) {
    // The order of modifiers matters. Padding comes first, so the 16dp side margins and 12dp
    // bottom margin lie outside the card; clip, background and border then all follow the same
    // 20dp rounded shape. The bottom margin is what spaces stacked cards apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(cardSurface)
            .border(1.dp, cardBorder, RoundedCornerShape(20.dp)),
        content = content
    )
}

@Composable
internal fun ListsRow(title: String, value: String?, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the width the value and arrow leave, so they stay at the
        // right edge; a long title wraps to two lines and then ends in an ellipsis.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // A null value skips both the spacer and the text, as in the count and question rows.
        value?.let {
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = it, color = textSecondary, fontSize = 13.sp)
        }
        if (onClick != null) {
            Spacer(modifier = Modifier.width(6.dp))
            Text("›", color = textArrow, fontSize = 18.sp)
        }
    }
}

@Composable
internal fun ListsButton(
    text: String, outer: Modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp), onClick: () -> Unit
) {
    // outer is applied after fillMaxWidth and before clip, so its padding stays as a margin
    // outside the gradient; passing another outer replaces the default margins entirely.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .then(outer)
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(listOf(gradientStart, gradientEnd)))
            .clickable { onClick() }
            .padding(vertical = 14.dp),
        color = onPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

/** "共 N 题", the practise button, then the questions; [empty] when there are none. */
@Composable
internal fun ListsQuestions(topics: List<TopicForm>, empty: String, onStart: () -> Unit) {
    // With no topics only the empty text shows; the early return skips the count, the button and
    // the list.
    if (topics.isEmpty()) {
        ListsEmpty(empty)
        return
    }
    ListsCard { ListsRow("共 ${topics.size} 题", null) }
    ListsButton("开始练习", onClick = onStart)
    ListsCard {
        topics.forEachIndexed { i, t ->
            if (i > 0) MineRowDivider()
            // Numbering adds 1 to the zero-based index, so the third topic reads "3. …".
            ListsRow("${i + 1}. ${t.question}", null)
        }
    }
}

@Composable
internal fun ListsEmpty(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 80.dp),
        color = textSecondary,
        fontSize = 15.sp,
        textAlign = TextAlign.Center
    )
}
