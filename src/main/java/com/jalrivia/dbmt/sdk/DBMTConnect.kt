/*
 * Holds database connection settings as mutable properties and renders them as JSON with Gson.
 */
package com.jalrivia.dbmt.sdk

import com.google.gson.Gson

class DBMTConnect {

    lateinit var dbType: DBMTTypes

    lateinit var jdbcUrl: String

    var host: String = ""

    var port: Int = 0

    var database: String = ""

    var charset: String = ""

    lateinit var user: String

    lateinit var password: String

    override fun toString(): String {
        return Gson().toJson(this)
    }

    /**
     * True only once dbType, jdbcUrl, user and password are assigned; host, port, database and
     * charset keep their defaults and are not checked.
     */
    fun isValid(): Boolean {
        if (!this::dbType.isInitialized) {
            return false
        }
        if (!this::jdbcUrl.isInitialized) {
            return false
        }
        if (!this::user.isInitialized) {
            return false
        }
        if (!this::password.isInitialized) {
            return false
        }
        return true
    }
}
