/*
 * Shows a branded splash with a spinner and a status line while the question bank import finishes,
 * then routes to onboarding or home. The layout reads the remembered status, and a LaunchedEffect
 * waits on DatabaseManager.awaitImport. That effect either rewrites status on failure or navigates
 * on success, so status is the only state the UI and the effect share.
 */
package com.quaritra.drive.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quaritra.drive.R
import com.quaritra.drive.data.db.DatabaseManager
import com.quaritra.drive.ui.theme.pageBackground
import com.quaritra.drive.ui.theme.primary
import com.quaritra.drive.ui.theme.textPrimary
import com.quaritra.drive.util.Prefs
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(navController: NavController) {
    val ctx: Context = LocalContext.current
    // Remembered so the failure message written by the effect survives recomposition; writing it
    // recomposes only what reads it, and the text starts as the preparing message.
    var status by remember { mutableStateOf("正在准备题库…") }
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White,
                        pageBackground,
                    )
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.icon_app_logo),
                contentDescription = null,
                modifier = Modifier.size(96.dp).clip(RoundedCornerShape(24.dp)),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.app_name),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = textPrimary,
            )
            Spacer(Modifier.height(8.dp))
            Text("一站式智慧学车", fontSize = 14.sp, color = primary)
            Spacer(Modifier.height(24.dp))
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = primary, strokeWidth = 2.dp)
            Spacer(Modifier.height(12.dp))
            Text(status, fontSize = 13.sp, color = Color(0xFF888888))
        }
    }
    // Keyed on Unit, so it starts once when the splash enters composition and is cancelled if it
    // leaves; recompositions caused by changing status do not restart the import wait.
    LaunchedEffect(Unit) {
        // The application context goes to the import so the suspended call does not hold the
        // Activity's context.
        val app = ctx.applicationContext
        val ok = DatabaseManager.awaitImport(app)
        // On failure the screen stays put with the spinner still turning and the error text shown;
        // nothing in this effect retries or navigates afterwards.
        if (!ok) {
            status = "题库加载失败，请关闭应用后重试"
            return@LaunchedEffect
        }
        delay(400)
        // A missing key reads as true, so a fresh install goes to onboarding; this screen only
        // reads the flag and never clears it.
        val first = Prefs.getBoolean("first_launch", true)
        val dest = if (first) "onboarding" else "home"
        // Popping up to and including "splash" removes this screen from the back stack, so Back
        // from onboarding or home does not return here.
        navController.navigate(dest) {
            popUpTo("splash") { inclusive = true }
        }
    }
}
