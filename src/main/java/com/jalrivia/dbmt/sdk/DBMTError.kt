/*
 * Immutable record of one error: numeric code, time text, module and message.
 */
package com.jalrivia.dbmt.sdk

data class DBMTError(
    val code: Int,
    val time: String,
    val module: String,
    val message: String
)
