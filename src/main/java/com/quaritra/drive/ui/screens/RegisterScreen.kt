/*
 * A combined login/register form with a phone field and a masked password field. The button checks
 * the phone format, then checks that a password is present, and only then calls UserService.login.
 * On success it toasts and pops back; each failure shows its own toast. The field values live only
 * in remembered Compose state.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.quaritra.drive.service.UserService
import com.quaritra.drive.ui.theme.pageBackground

@Composable
fun RegisterScreen(navController: NavController) {
    val context = LocalContext.current
    // Input is trimmed on every change, so leading and trailing spaces never reach the validation
    // or login call.
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // A local helper that shows a short toast using the composition's Context.
    fun toast(s: String) = Toast.makeText(context, s, Toast.LENGTH_SHORT).show()

    Column(Modifier.fillMaxSize().background(pageBackground)) {
        MineBackTitle(navController, "登录/注册")
        Column(Modifier.mineCard().padding(18.dp)) {
            OutlinedTextField(
                value = phone.value, onValueChange = { phone.value = it.trim() },
                label = { Text("手机号") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = password.value, onValueChange = { password.value = it },
                label = { Text("密码") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            Spacer(Modifier.height(20.dp))
            // The when branches run in order, so login is attempted only after both local checks
            // pass.
            ListsButton("登录", Modifier) {
                when {
                    // matches tests the whole string: exactly 11 digits starting with 1. For
                    // example, "13800000000" passes, while "2380000000" or a 12-digit number
                    // fails.
                    !Regex("1\\d{10}").matches(phone.value) -> toast("请输入正确的手机号")
                    // The password is not trimmed, so a password made only of spaces counts as
                    // non-empty.
                    password.value.isEmpty() -> toast("请输入密码")
                    // login returns a Boolean. Only true closes the page; any false result falls
                    // through to the wrong-password toast.
                    UserService.login(phone.value, password.value) -> {
                        toast("登录成功")
                        navController.popBackStack()
                    }
                    else -> toast("密码错误")
                }
            }
        }
    }
}
