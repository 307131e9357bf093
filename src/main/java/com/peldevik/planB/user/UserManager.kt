/*
 * Keeps the current user and auth token in memory and mirrors both to one private
 * SharedPreferences file. Each getter loads from storage when nothing is cached, and each setter
 * writes through, but only after context has been assigned. Before that, values live only in
 * memory, and reads return null or an empty token.
 */
package com.peldevik.planB.user

import android.content.Context
import com.google.gson.Gson

object UserManager {

    var context: Context? = null
        set(value) {
            // Only the application context is stored, so the singleton does not keep the caller's
            // Activity or other short-lived context.
            field = value?.applicationContext
        }

    var user: User? = null
        get() {
            if (field == null)
                // A null result is not cached, so each later read retries, for example once
                // context is set.
                field = if(context!=null) obtainUser(context!!) else null
            return field
        }
        set(value) {
            field = value
            if(context!=null) saveUser(context!!, value)
        }
    var gson: Gson = Gson()
    var token: String = ""
        get() {
            // An empty string also means not loaded, so an empty stored token is read again on
            // every access.
            if(field.isEmpty() && context!=null)
                field = obtainToken(context!!)
            return field
        }
        set(value) {
            field = value
            if(context!=null) saveToken(context!!, value)
        }

    const val SHARED_PREFERENCES_USER = "shared_preferences_user"
    private const val SHARED_PREFERENCES_USER_MODEL = "shared_preferences_user_model"
    private const val SHARED_PREFERENCES_USER_TOKEN = "shared_preferences_user_key_token"

    /**
     * permission users
     */
    const val USER_ROLE_PARTICIPATOR = "1"
    const val USER_ROLE_ADMINISTRATOR = "2"

    private fun obtainToken(context: Context): String {
        val sharedPreferences =
            context.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE)
        return sharedPreferences.getString(SHARED_PREFERENCES_USER_TOKEN, "") ?: ""
    }

    private fun saveToken(context: Context, token: String) {
        val sharedPreferences =
            context.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE)
        sharedPreferences.edit().putString(SHARED_PREFERENCES_USER_TOKEN, token).apply()
    }

    private fun obtainUser(context: Context): User? {
        val sharedPreferences =
            context.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE)
        val userString =
            sharedPreferences.getString(SHARED_PREFERENCES_USER_MODEL, null)

        return if (userString.isNullOrBlank())
            null
        else
            gson.fromJson(userString, User::class.java)
    }


    private fun saveUser(context: Context, user: User?) {
        // Passing null clears the whole file, including the token key, while the token already
        // held in memory keeps its value.
        if (user == null) {
            context.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE)
                .edit().clear().apply()
        } else {
            context.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE)
                .edit()
                .putString(SHARED_PREFERENCES_USER_MODEL, gson.toJson(user))
                .apply()
        }
    }
}
