/*
 * Hosts the whole Compose UI in one activity: it creates a navigation controller inside setContent
 * and passes it to the app's navigation graph.
 */
package com.quaritra.drive

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.quaritra.drive.ui.navigation.AppNavHost

class MainActivity : ComponentActivity() {
    /**
     * Assigned only during composition, so reading it before setContent has first composed throws
     * an uninitialized-property exception.
     */
    lateinit var navController: NavHostController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            navController = rememberNavController()
            AppNavHost(navController)
        }
    }
}
