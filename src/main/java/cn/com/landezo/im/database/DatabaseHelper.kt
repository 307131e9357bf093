/*
 * Keeps ImUser records in a local SQLite database through ORMLite, sharing one helper instance
 * through OpenHelperManager. The user DAO is created on first use and cleared on close. Each query
 * method catches SQLException, logs it and returns an empty list, null or nothing instead of
 * throwing.
 */
package cn.com.landezo.im.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import cn.com.landezo.im.user.ImUser

import com.j256.ormlite.android.apptools.OpenHelperManager
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils

import java.sql.SQLException

/**
 * Schema version 2: opening a database stored with a lower version runs onUpgrade.
 */
class DatabaseHelper(context: Context) : OrmLiteSqliteOpenHelper(
        context, "db_im_user.db",
        null, 2) {

    companion object {

        private const val TAG = "DatabaseHelper"

        fun getInstance(context: Context): DatabaseHelper {
            // OpenHelperManager counts references, so each getInstance call should be matched by
            // one release call.
            return OpenHelperManager.getHelper(context, DatabaseHelper::class.java)
        }

        fun release() {
            OpenHelperManager.releaseHelper()
        }
    }

    override fun onCreate(database: SQLiteDatabase?, connectionSource: ConnectionSource?) {
        try {
            TableUtils.createTable(connectionSource, ImUser::class.java)
        } catch (e: SQLException) {
            Log.d(TAG, "onCreate", e)
        }
    }

    override fun onUpgrade(database: SQLiteDatabase?, connectionSource: ConnectionSource?, oldVersion: Int, newVersion: Int) {
        try {
            // Upgrading keeps no data: the ImUser table is dropped, with errors ignored if it is
            // missing, and then rebuilt by onCreate.
            TableUtils.dropTable(userDao, true)
            onCreate(database, connectionSource)
        } catch (e: SQLException) {
            Log.d(TAG, "onCreate", e)
        }
    }

    /**
     * Lazy getter: the first read calls getDao. After close sets the field to null, the next read
     * creates a fresh DAO.
     */
    private var userDao: Dao<ImUser, String>? = null
        get() {
            if (field == null) {
                field = getDao(ImUser::class.java)
            }
            return field
        }

    /**
     * Returns an empty list when the DAO is null, when queryForAll yields null, or when the query
     * throws.
     */
    fun allUses(): List<ImUser> {
        try {
            userDao?.apply {
                return queryForAll() ?: emptyList()
            }
        } catch (e: SQLException) {
            Log.d(TAG, "allUses", e)
        }
        return emptyList()
    }

    fun saveUser(user: ImUser) {
        try {
            // The timestamp is set before the write so the stored row carries the save time.
            // createOrUpdate inserts a new row or updates the row with the same id.
            user.lastUpdateTime = System.currentTimeMillis()
            userDao?.createOrUpdate(user)
        } catch (e: SQLException) {
            Log.d(TAG, "saveUser", e)
        }
    }

    /**
     * Returns null both when no row has this id and when the lookup fails.
     */
    fun findUser(userId: String): ImUser? {
        try {
            return userDao?.queryForId(userId)
        } catch (e: SQLException) {
            Log.d(TAG, "saveUser", e)
        }
        return null
    }

    fun deleteUser(userId: String) {
        try {
            userDao?.deleteById(userId)
        } catch (e: SQLException) {
            Log.d(TAG, "deleteUser", e)
        }
    }

    /**
     * Dropping the cached DAO after the connection closes means a later call builds a new DAO
     * instead of reusing the old one.
     */
    override fun close() {
        super.close()
        userDao = null
    }
}
