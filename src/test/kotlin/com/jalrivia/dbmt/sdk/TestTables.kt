/*
 * Creates the tables the SDK tests run on and reads them back for comparison. Every helper opens
 * its own JDBC connection through DriverManager and closes it before returning, so a database must
 * outlive single connections, as temporary SQLite files and H2 with DB_CLOSE_DELAY=-1 do. Source
 * row n holds id n, uname usern, age 20 + n and a note, and mappedUsers gives the new_user rows
 * expected for those ids.
 */
package com.jalrivia.dbmt.sdk

import java.nio.file.Files
import java.sql.DriverManager

// Test helpers: a source table old_user(id, uname, age, note) and a target table new_user(uid, name, years).

fun sqliteUrl(): String = "jdbc:sqlite:" + Files.createTempFile("dbmt", ".db")

fun execute(url: String, vararg sql: String, login: String = "", secret: String = "") =
    DriverManager.getConnection(url, login, secret).use { c -> c.createStatement().use { s -> sql.forEach { s.execute(it) } } }

fun rows(url: String, sql: String, login: String = "", secret: String = ""): List<List<String?>> =
    DriverManager.getConnection(url, login, secret).use { c ->
        c.createStatement().use { s ->
            s.executeQuery(sql).use { r -> buildList { while (r.next()) add((1..r.metaData.columnCount).map { r.getString(it) }) } }
        }
    }

/**
 * Drops and recreates both tables, so each call starts clean, and count 0 leaves old_user empty.
 */
fun createUserTables(url: String, count: Int, login: String = "", secret: String = "") = execute(
    url,
    "drop table if exists old_user",
    "drop table if exists new_user",
    "create table old_user(id integer primary key, uname varchar(32), age integer, note varchar(32))",
    "create table new_user(uid integer primary key, name varchar(32), years integer)",
    *(1..count).map { "insert into old_user values ($it, 'user$it', ${20 + it}, 'note$it')" }.toTypedArray(),
    login = login, secret = secret
)

fun mappedUsers(ids: IntRange) = ids.map { listOf("$it", "user$it", "${20 + it}") }

/**
 * Source and target share the type and credentials, and note is left out of the mapping because
 * new_user has no column for it.
 */
fun userModule(sourceUrl: String, targetUrl: String, type: DBMTTypes = DBMTTypes.SQLite, login: String = "", secret: String = "") = dbmt {
    source { dbType = type; jdbcUrl = sourceUrl; user = login; password = secret }
    target { dbType = type; jdbcUrl = targetUrl; user = login; password = secret }
    tableMap {
        sourceTable { name = "old_user"; idField = "id" }
        targetTable { name = "new_user"; idField = "uid" }
        mapping("id", "uid")
        mapping("uname", "name")
        mapping("age", "years")
    }
}
