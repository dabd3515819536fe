/*
 * Shows a centered welcome page with the app name, a one-line description and a full-width
 * gradient start button. Tapping the button first stores first_launch as false through Prefs and
 * then moves to the home route. The navigation call also removes this page from the back stack, so
 * pressing Back on home leaves the app instead of coming back here. The flag is written before
 * navigate runs, so it is already stored when the home route is entered.
 */
package com.quaritra.drive.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quaritra.drive.R
import com.quaritra.drive.ui.theme.gradientEnd
import com.quaritra.drive.ui.theme.gradientStart
import com.quaritra.drive.ui.theme.onPrimary
import com.quaritra.drive.ui.theme.pageBackground
import com.quaritra.drive.ui.theme.textPrimary
import com.quaritra.drive.ui.theme.textSecondary
import com.quaritra.drive.util.Prefs

/**
 * Has no state of its own; everything it does happens in the button's click handler.
 */
@Composable
fun OnboardingScreen(navController: NavController) {
    // background comes before statusBarsPadding, so the page color also fills the area under the
    // status bar. The 24dp padding then insets the content inside the safe area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .statusBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Reads the app name from string resources, so it follows the app's configured name and
        // locale.
        Text(stringResource(R.string.app_name), color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(12.dp))
        // Centered text is needed because the description can wrap onto several lines inside the
        // 24dp side padding.
        Text(
            text = "科目一/科目四 理论考试练习：顺序、随机、专项练习，模拟考试，错题自动收录",
            color = textSecondary,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(40.dp))
        // A Text styled as a button. clip comes before background so the gradient takes the
        // rounded corners. clickable comes before the vertical padding, so the padded area also
        // responds to taps.
        Text(
            text = "开始使用",
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Brush.linearGradient(listOf(gradientStart, gradientEnd)))
                .clickable {
                    // Written before navigating, so the stored value is already false when the
                    // home route opens.
                    Prefs.putBoolean("first_launch", false)
                    // popUpTo with inclusive = true pops up to and including the "onboarding"
                    // entry before pushing home. The string must match the route this screen is
                    // registered under, or nothing is popped.
                    navController.navigate("home") { popUpTo("onboarding") { inclusive = true } }
                }
                .padding(vertical = 14.dp),
            color = onPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
