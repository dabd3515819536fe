/*
 * Initialises the preferences store and then the database at process start, before any activity is
 * created.
 */
package com.quaritra.drive

import android.app.Application
import com.quaritra.drive.data.db.DatabaseManager
import com.quaritra.drive.util.Prefs

class DriveApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        DatabaseManager.init(this)
    }
}
