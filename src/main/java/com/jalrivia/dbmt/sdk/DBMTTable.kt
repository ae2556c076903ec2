/*
 * Names a table and its id column; isValid reports whether both were assigned, since they start
 * uninitialized.
 */
package com.jalrivia.dbmt.sdk

import com.google.gson.Gson

class DBMTTable {
    lateinit var name: String
    lateinit var idField: String

    override fun toString(): String{
        return Gson().toJson(this)
    }

    fun isValid():Boolean {
        if (!this::name.isInitialized)
            return false
        if (!this::idField.isInitialized)
            return false

        return true
    }
}
