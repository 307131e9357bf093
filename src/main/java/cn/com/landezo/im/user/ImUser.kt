/*
 * Maps one row of the ORMLite "users" table, keyed by user_id, with nick name, avatar, ext and
 * last update time, plus a companion cache duration constant.
 */
package cn.com.landezo.im.user

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "users")
class ImUser {
    @DatabaseField(id = true, columnName = "user_id")
    var userId: String = ""
    @DatabaseField(columnName = "nick_name")
    var nickName: String? = ""
    @DatabaseField(columnName = "avatar")
    var avatar: String? = ""
    @DatabaseField(columnName = "ext")
    var ext = ""
    @DatabaseField(columnName = "last_update_time")
    var lastUpdateTime: Long = 0

    constructor(userId: String, nickName: String, avatar: String, ext: String) {
        this.userId = userId
        this.nickName = nickName
        this.avatar = avatar
        this.ext = ext
    }

    constructor(userId: String) {
        this.userId = userId
    }

    /**
     * ORMLite needs a no-argument constructor to build instances when reading rows.
     */
    constructor()

    companion object {
        // 7 days in milliseconds
        val database_user_cache_duration = 1000 * 60 * 60 * 24 * 7
    }
}
