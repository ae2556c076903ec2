/*
 * Database kinds a connection can name, matched by constant name.
 */
package com.jalrivia.dbmt.sdk

enum class DBMTTypes {
    Unknown,
    MySQL,
    Oracle,
    SQLServer,
    SQLite,
    DaMeng
}
