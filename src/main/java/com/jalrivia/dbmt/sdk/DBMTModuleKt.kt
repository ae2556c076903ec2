@file:JvmName("DBMTModuleKt")

package com.jalrivia.dbmt.sdk

fun dbmt(init: DBMTModule.() -> Unit) = DBMTModule().also(init)

/**
 * Returns null instead of throwing when the file cannot be read or parsed.
 */
fun dbmt(filePath: String) = DBMTModule.loadFromJsonFile(filePath)
