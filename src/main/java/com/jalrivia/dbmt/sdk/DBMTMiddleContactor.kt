/*
 * Builds a source-to-target table pairing through builder-style calls: each table is made by
 * running the given lambda on a new DBMTTable, and field pairs go into an ordered map.
 */
package com.jalrivia.dbmt.sdk

import com.google.gson.Gson

import java.util.LinkedHashMap

class DBMTMiddleContactor {
    lateinit var _sourceTable: DBMTTable
    lateinit var _targetTable: DBMTTable
    val _fieldMap: LinkedHashMap<String, String> = LinkedHashMap()


    fun sourceTable(init: DBMTTable.() -> Unit) {
        _sourceTable = DBMTTable().apply(init)
    }


    fun targetTable(init: DBMTTable.() -> Unit) {
        _targetTable = DBMTTable().apply(init)
    }

    /**
     * Keeps insertion order; repeating a srcField replaces its earlier target.
     */
    fun mapping(srcField: String, destField: String) {
        _fieldMap[srcField] = destField
    }

    /**
     * A table that was never assigned is left out of the JSON.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
