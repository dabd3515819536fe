/*
 * Holds the back-arrow title row and the card modifier shared by the mine screens, plus a screen
 * that shows a URL in a WebView below that title row. A null or blank URL gets a centred message
 * instead of a WebView, and a null title shows as an empty one.
 */
package com.quaritra.drive.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.quaritra.drive.ui.theme.cardBorder
import com.quaritra.drive.ui.theme.cardSurface
import com.quaritra.drive.ui.theme.pageBackground
import com.quaritra.drive.ui.theme.textPrimary
import com.quaritra.drive.ui.theme.textSecondary

/** Title row with the `‹` back, shared by the mine sub-screens. */
@Composable
fun MineBackTitle(navController: NavController, title: String) {
    // statusBarsPadding keeps the row below the system status bar; padding(16.dp, 14.dp) is
    // horizontal first, then vertical.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(16.dp, 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The arrow is a fixed 30dp square of text, so its tap target doesn't depend on the glyph
        // width; tapping it pops one entry off the navigation back stack.
        Text("‹", Modifier.size(30.dp).clickable { navController.popBackStack() },
            color = textPrimary, fontSize = 30.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.width(4.dp))
        Text(title, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

/** The rounded, bordered card of the mine screens. */
fun Modifier.mineCard() = fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(20.dp))
    .background(cardSurface).border(1.dp, cardBorder, RoundedCornerShape(20.dp))

@Composable
fun WebViewScreen(navController: NavController, url: String?, title: String?) {
    Column(Modifier.fillMaxSize().background(pageBackground)) {
        MineBackTitle(navController, title ?: "")
        // isNullOrBlank covers a null url as well as an empty or whitespace-only one.
        if (url.isNullOrBlank()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("页面不存在", color = textSecondary, fontSize = 15.sp)
            }
        } else {
            // factory runs only when the view is first created, so the page loads once and
            // recomposition does not reload it. There is no update block, so a new url value on
            // the same view is not loaded.
            AndroidView(factory = { WebView(it).apply { loadUrl(url) } }, modifier = Modifier.fillMaxSize())
        }
    }
}
