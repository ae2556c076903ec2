/*
 * Describes a migration job between two database connections, built either through the nested
 * dbmt, source, target and tableMap builder lambdas or from the same structure read from a JSON
 * file. Each builder call creates a fresh object, runs the lambda on it and stores it on the
 * module. isValid then checks that both connections and at least one complete table mapping were
 * set.
 */
package com.jalrivia.dbmt.sdk

import com.google.gson.Gson
import com.jalrivia.kotlin.common.join
import com.jalrivia.kotlin.common.json.JSONObject
import java.io.File

class DBMTModule {
    /**
     * Set by source(); a second call replaces the first.
     */
    lateinit var _source: DBMTConnect
    lateinit var _target: DBMTConnect
    /**
     * One entry per tableMap() call, in call order: source table, target table and the field map
     * taken from the contactor.
     */
    var _tableMap = mutableListOf<Triple<DBMTTable, DBMTTable, LinkedHashMap<String, String>>>()

    fun source(init: DBMTConnect.() -> Unit) {
        _source = DBMTConnect().also(init)
    }

    fun target(init: DBMTConnect.() -> Unit) {
        _target = DBMTConnect().also(init)
    }

    fun tableMap(init: DBMTMiddleContactor.() -> Unit) {
        val contactor = DBMTMiddleContactor().also(init)
        // The chained join yields the Triple stored in _tableMap; the contactor's tables and map
        // are read only after init has run.
        _tableMap.add(contactor._sourceTable join contactor._targetTable join contactor._fieldMap)
    }

    override fun toString(): String{
        return Gson().toJson(this)
    }

    /**
     * Checks initialization before reading the lateinit fields, since reading an unset one throws
     * instead of returning false.
     */
    fun isValid():Boolean {
        if (!this::_source.isInitialized)
            return false
        if (!this::_target.isInitialized)
            return false
        if (_tableMap.isEmpty())
            return false

        if (!_source.isValid())
            return false
        if (!_target.isValid())
            return false
        // The return inside forEach leaves isValid itself because forEach is inline; a single
        // mapping with no field pairs fails the whole module.
        _tableMap.forEach { (s, t, m) ->
            if (!s.isValid())
                return false
            if (!t.isValid())
                return false
            if (m.isEmpty())
                return false
        }
        return true
    }

    companion object {
        // Returns null when the file cannot be read or parsed
        @JvmStatic
        fun loadFromJsonFile(filePath: String): DBMTModule? {
            try {
                val json = JSONObject(File(filePath).readText())
                return dbmt {
                    source {
                        dbType = DBMTTypes.valueOf(json.getJSONObject("source").getString("dbType"))
                        jdbcUrl = json.getJSONObject("source").getString("jdbcUrl")
                        user = json.getJSONObject("source").getString("user")
                        password = json.getJSONObject("source").getString("password")
                    }
                    target {
                        dbType = DBMTTypes.valueOf(json.getJSONObject("target").getString("dbType"))
                        jdbcUrl = json.getJSONObject("target").getString("jdbcUrl")
                        user = json.getJSONObject("target").getString("user")
                        password = json.getJSONObject("target").getString("password")
                    }
                    json.getJSONArray("tableMap").let { jarr ->
                        repeat(jarr.length()) {
                            tableMap {
                                sourceTable {
                                    name = jarr.getJSONObject(it).getJSONObject("sourceTable").getString("name")
                                    idField = jarr.getJSONObject(it).getJSONObject("sourceTable").getString("idField")
                                }
                                targetTable {
                                    name = jarr.getJSONObject(it).getJSONObject("targetTable").getString("name")
                                    idField = jarr.getJSONObject(it).getJSONObject("targetTable").getString("idField")
                                }
                                // Each mapping element supplies an origin and a dest column name,
                                // added in array order.
                                jarr.getJSONObject(it).getJSONArray("mapping").let { jmapping ->
                                    repeat(jmapping.length()) { it2 ->
                                        mapping(
                                            jmapping.getJSONObject(it2).getString("origin"),
                                            jmapping.getJSONObject(it2).getString("dest")
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                return null
            }
        }
    }
}

fun dbmt(init: DBMTModule.() -> Unit) = DBMTModule().also(init)

/**
 * Delegates to loadFromJsonFile, so it can return null.
 */
fun dbmt(filePath: String) = DBMTModule.loadFromJsonFile(filePath)
