package com.quaritra.drive.service

import com.quaritra.drive.util.Prefs
import org.json.JSONObject

/** Accounts on the device: Prefs "users" maps phone to password; "current_user" is the logged-in phone. */
object UserService {
    data class User(val phone: String = "")

    private fun users() = JSONObject(Prefs.getString("users", "{}"))

    fun isLoggedIn(): Boolean = currentUser().phone.isNotEmpty()

    fun currentUser() = User(Prefs.getString("current_user", ""))

    /** An unknown phone is registered and logged in; a known one must match its password. */
    fun login(phone: String, password: String): Boolean {
        if (phone.isBlank() || password.isEmpty()) return false
        val users = users()
        if (!users.has(phone)) Prefs.putString("users", users.put(phone, password).toString())
        else if (users.getString(phone) != password) return false
        Prefs.putString("current_user", phone)
        return true
    }

    fun logout() = Prefs.putString("current_user", "")

    fun deactivateAccount() {
        val users = users()
        users.remove(currentUser().phone)
        Prefs.putString("users", users.toString())
        logout()
    }
}
