/*
 * Runs the same migrate-then-update sequence against five database types, then checks the page
 * counts given to the progress callback and the final rows in new_user. Each URL holds both
 * old_user and new_user, so the source and the target share one database.
 */
package com.jalrivia.dbmt.sdk

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Each database type through its own driver and paging SQL. Oracle, SQL Server and DaMeng servers
 * can't be had here: their jdbcUrl points at H2 in the matching compatibility mode instead.
 */
class DBMTDatabaseTypesTest {

    private fun migrateAndUpdate(type: DBMTTypes, url: String, login: String = "", secret: String = "") {
        createUserTables(url, 7, login, secret)
        val module = userModule(url, url, type, login, secret)
        val finished = mutableListOf<Int>()
        DBMTSDK.migrate(module, transactionBatchSize = 3) { _, _, finish, _ -> finished += finish }
        assertEquals(emptyList<DBMTError>(), DBMTSDK.migrateErrors(), "$type migrate")

        // The rename comes after the migrate, so only the update can carry it into new_user, where
        // row 7 is expected as renamed with years 27.
        execute(url, "update old_user set uname = 'renamed' where id = 7", login = login, secret = secret)
        DBMTSDK.update(module, fromIds = listOf(4), transactionBatchSize = 2) { _, _, finish, _ -> finished += finish }
        // Migrate pages seven rows by three, giving 3, 6 and 7. The update from id 4 covers ids 5
        // to 7 by two, giving 2 and 3.
        assertEquals(listOf(3, 6, 7, 2, 3), finished, "$type migrate and update pages")
        assertEquals(emptyList<DBMTError>(), DBMTSDK.migrateErrors(), "$type update")
        val expected = mappedUsers(1..7).map { if (it[0] == "7") listOf("7", "renamed", "27") else it }
        assertEquals(expected, rows(url, "select uid, name, years from new_user order by uid", login, secret), "$type rows")
    }

    @Test
    fun eachDatabaseTypeMigratesAndUpdatesAcrossPages() {
        migrateAndUpdate(DBMTTypes.MySQL, System.getenv("DBMT_MYSQL_URL") ?: "jdbc:mysql://127.0.0.1:3306/test", "root")
        migrateAndUpdate(DBMTTypes.SQLite, sqliteUrl())
        // DB_CLOSE_DELAY=-1 keeps each named H2 in-memory database alive between the separate
        // connections that the helpers and the SDK open.
        migrateAndUpdate(DBMTTypes.Oracle, "jdbc:h2:mem:oracle;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa")
        migrateAndUpdate(DBMTTypes.SQLServer, "jdbc:h2:mem:sqlserver;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa")
        migrateAndUpdate(DBMTTypes.DaMeng, "jdbc:h2:mem:dameng;MODE=MySQL;DB_CLOSE_DELAY=-1", "sa")
    }
}
