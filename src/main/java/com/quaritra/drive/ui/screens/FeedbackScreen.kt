/*
 * Collects a feedback text and an optional contact in two fields and, on submit, appends them as
 * one line to a file in the app's private storage, then leaves the screen. Blank text is rejected
 * with a toast and nothing is written. Nothing is sent anywhere; the file only grows, one entry
 * per submission.
 */
package com.quaritra.drive.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.quaritra.drive.ui.theme.pageBackground
import java.io.File

/** Feedback is kept on the device: one line per entry in filesDir/feedback.txt, "contact<TAB>text". */
@Composable
fun FeedbackScreen(navController: NavController) {
    val context = LocalContext.current
    val text = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().background(pageBackground)) {
        MineBackTitle(navController, "意见反馈")
        Column(Modifier.mineCard().padding(18.dp)) {
            OutlinedTextField(
                value = text.value, onValueChange = { text.value = it },
                label = { Text("请输入您的意见") }, minLines = 4, modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = contact.value, onValueChange = { contact.value = it },
                label = { Text("联系方式（选填）") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(20.dp))
            ListsButton("提交", Modifier) {
                // Text made only of whitespace counts as blank; the contact may be empty, giving a
                // line that starts with the tab.
                if (text.value.isBlank()) {
                    Toast.makeText(context, "请输入反馈内容", Toast.LENGTH_SHORT).show()
                } else {
                    // Both parts are trimmed and newlines in the text become spaces, so each entry
                    // stays on a single line of the file.
                    val line = contact.value.trim() + "\t" + text.value.trim().replace('\n', ' ')
                    // appendText creates the file on first use and adds to its end on later
                    // submissions.
                    File(context.filesDir, "feedback.txt").appendText(line + "\n")
                    Toast.makeText(context, "感谢您的反馈", Toast.LENGTH_SHORT).show()
                    // The screen is left only after the write and the toast; the blank case keeps
                    // the user on this page.
                    navController.popBackStack()
                }
            }
        }
    }
}
