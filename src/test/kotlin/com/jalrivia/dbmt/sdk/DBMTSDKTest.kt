/*
 * Drives DBMTSDK.migrate and update over two temporary SQLite files and checks the copied rows,
 * the callback arguments and what migrateErrors reports after each run. JUnit creates a new
 * instance, and so new fields, for every test method, so each test gets fresh source and target
 * files. The callback receives the source and target table names, the rows finished so far and the
 * run's total, and progress collects them in call order. Other tests cover fromIds, which starts
 * after a given id, a source that shrinks mid-run, connection cleanup and the Java-facing
 * DBMTSDKCompat.
 */
package com.jalrivia.dbmt.sdk

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.sql.SQLException
import java.time.Duration

class DBMTSDKTest {
    private val source = sqliteUrl()
    private val target = sqliteUrl()
    private val module = userModule(source, target)
    private val progress = mutableListOf<List<Any>>()

    private fun target() = rows(target, "select uid, name, years from new_user order by uid")

    private fun codes() = DBMTSDK.migrateErrors().map { it.code }

    @Test
    fun migrateCopiesMappedColumnsPageByPage() {
        createUserTables(source, 5)
        createUserTables(target, 0)
        DBMTSDK.migrate(module, transactionBatchSize = 2) { src, tar, finish, total -> progress += listOf(src, tar, finish, total) }
        assertEquals(mappedUsers(1..5), target())
        // Five rows in pages of two report finished counts 2, 4 and 5, each with the total of 5.
        assertEquals(listOf(2, 4, 5).map { listOf("old_user", "new_user", it, 5) }, progress)
        assertEquals(emptyList<DBMTError>(), DBMTSDK.migrateErrors())
    }

    @Test
    fun migrateFromIdCopiesOnlyLaterRows() {
        createUserTables(source, 5)
        createUserTables(target, 0)
        // fromIds 3 leaves ids 4 and 5, so the total is 2 and one page of two covers it.
        DBMTSDK.migrate(module, fromIds = listOf(3), transactionBatchSize = 2) { _, _, finish, total -> progress += listOf(finish, total) }
        assertEquals(mappedUsers(4..5), target())
        assertEquals(listOf(listOf(2, 2)), progress)
    }

    @Test
    fun updateChangesExistingRowsAndInsertsNewOnes() {
        createUserTables(source, 3)
        createUserTables(target, 0)
        DBMTSDK.migrate(module) { _, _, _, _ -> }
        execute(source, "update old_user set uname = 'renamed', age = 99 where id = 2", "insert into old_user values (4, 'user4', 24, 'note4')")
        DBMTSDK.update(module, transactionBatchSize = 2) { _, _, finish, total -> progress += listOf(finish, total) }
        assertEquals(mappedUsers(1..1) + listOf(listOf("2", "renamed", "99")) + mappedUsers(3..4), target())
        // Update walks all four source rows in pages of two, changing row 2 in place and inserting
        // row 4, so it reports 2 and then 4 out of 4.
        assertEquals(listOf(listOf(2, 4), listOf(4, 4)), progress)
        assertEquals(emptyList<DBMTError>(), DBMTSDK.migrateErrors())

        // Without the id in the mapping, a row whose insert fails on the unique name is updated by its id.
        execute(target, "create unique index new_user_name on new_user(name)")
        execute(source, "update old_user set age = 50 where id = 3")
        // third is the mutable origin-to-dest mapping, and removing "id" takes uid out of the
        // mapped columns for the next run.
        module._tableMap[0].third.remove("id")
        // fromIds 2 limits this run to rows 3 and 4, and both of their names already exist in
        // new_user.
        DBMTSDK.update(module, fromIds = listOf(2)) { _, _, _, _ -> }
        assertEquals(listOf("3", "user3", "50"), target()[2])
        assertEquals(emptyList<DBMTError>(), DBMTSDK.migrateErrors())
    }

    @Test
    fun aSourceThatShrinksDuringARunEndsTheRun() {
        createUserTables(target, 0)
        listOf(DBMTSDK::migrate, DBMTSDK::update).forEach { run ->
            createUserTables(source, 5)
            execute(target, "delete from new_user")
            assertTimeoutPreemptively(Duration.ofSeconds(10)) {
                // After the first page the callback deletes every row above id 2, so each run must
                // end after that page of two. The preemptive ten-second timeout fails a run that
                // never ends instead of letting it hang.
                run(module, emptyList(), 2) { _, _, finish, _ -> progress += listOf(finish); execute(source, "delete from old_user where id > 2") }
            }
            assertEquals(mappedUsers(1..2), target())
        }
        assertEquals(listOf(listOf(2), listOf(2)), progress)
    }

    @Test
    fun connectionsAreClosedAfterEachRun() {
        val h2 = "jdbc:h2:mem:sessions;MODE=MySQL;DB_CLOSE_DELAY=-1"
        createUserTables(h2, 3, "sa")
        val module = userModule(h2, h2, DBMTTypes.DaMeng, "sa")
        DBMTSDK.migrate(module) { _, _, _, _ -> }
        DBMTSDK.update(module) { _, _, _, _ -> }
        DBMTSDK.update(userModule(h2, "jdbc:none", DBMTTypes.DaMeng, "sa")) { _, _, _, _ -> }
        execute(h2, "drop table old_user", login = "sa")
        // With old_user dropped, migrate is expected to throw SQLException to its caller.
        assertThrows(SQLException::class.java) { DBMTSDK.migrate(module) { _, _, _, _ -> } }
        // The only session left should be the one rows opens for this query. So every run above
        // must have closed its connections, including the one with the unusable target URL and the
        // one that threw.
        assertEquals(listOf(listOf("1")), rows(h2, "select count(*) from information_schema.sessions", "sa"))
    }

    @Test
    fun errorsAreRecordedWithTheirCodeAndClearedByTheNextRun() {
        // Each run clears the errors of the run before, so codes() shows only the latest run's
        // errors.
        DBMTSDK.migrate(dbmt { }) { _, _, _, _ -> }
        assertEquals(listOf(DBMTSDK.ERROR_MODULE_INIT), codes())

        DBMTSDK.update(userModule(source, "jdbc:sqlite:/nonexistent/dir/new.db")) { _, _, _, _ -> }
        assertEquals(listOf(DBMTSDK.ERROR_CREATE_CONNECT), codes())

        createUserTables(source, 3)
        createUserTables(target, 0)
        DBMTSDK.migrate(module) { _, _, _, _ -> }
        assertEquals(emptyList<Int>(), codes())
        DBMTSDK.migrate(module) { _, _, _, _ -> }
        // The three rows are already in new_user, so a second migrate is expected to record one
        // ERORR_MIGRATE_EXECUTE per row and leave the target unchanged.
        assertEquals(List(3) { DBMTSDK.ERORR_MIGRATE_EXECUTE }, codes())
        assertTrue(DBMTSDK.migrateErrors().all { it.module == "DBMTSDK#migrate" })
        assertEquals(mappedUsers(1..3), target())
    }

    @Test
    fun javaCallersReachTheSameResults() {
        createUserTables(source, 3)
        createUserTables(target, 0)
        val callback = DBMTSDKCompat.OnDBMTCallback { name, table, offset, sum -> progress += listOf(name, table, offset, sum) }
        // fromIds 1 with a batch size of 1 migrates rows 2 and 3 one at a time, reporting offsets
        // 1 and 2 out of 2.
        DBMTSDKCompat.migrate(module, listOf(1), 1, callback)
        assertEquals(mappedUsers(2..3), target())
        assertEquals(listOf(1, 2).map { listOf("old_user", "new_user", it, 2) }, progress)

        execute(source, "update old_user set uname = 'renamed' where id = 3")
        // Called without fromIds or a batch size, update covers every source row, so row 1,
        // skipped above, is inserted too.
        DBMTSDKCompat.update(module, callback)
        assertEquals(mappedUsers(1..2) + listOf(listOf("3", "renamed", "23")), target())
        assertEquals(emptyList<DBMTError>(), DBMTSDKCompat.migrateErrors())
    }
}
