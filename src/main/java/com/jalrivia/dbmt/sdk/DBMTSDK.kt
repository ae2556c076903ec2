/*
 * Copies rows from a source JDBC database into a target one, table by table, reading the source in
 * pages sorted by id and committing the target once per page. Both migrate and update follow the
 * same path: check the module, open both connections with createConnection, fill in a start id for
 * each table, count rows with getCountForMig, then loop over pages built by getSourceDataSQL and
 * insert each row with the statement from getTargetInsertSQL. Update also tries the
 * getTargetUpdateSQL statement when an insert throws. Connection, row and commit failures go into
 * a shared error list that each run clears first, so migrateErrors reports only the latest call.
 */
package com.jalrivia.dbmt.sdk

import java.sql.Connection
import java.sql.DriverManager

object DBMTSDK {
    /**
     * Codes stored in each DBMTError to show which step failed: connection, commit, module check,
     * or a single row statement.
     */
    const val ERROR_NONE = 0
    const val ERROR_CREATE_CONNECT = 1                //创建连接错误
    const val ERROR_MIGRATE_COMMIT = 2
    const val ERROR_MODULE_INIT = 3
    const val ERORR_MIGRATE_EXECUTE = 4

    /**
     * Filled by migrate, update and createConnection; cleared at the start of every migrate or
     * update call.
     */
    private val _errorList = mutableListOf<DBMTError>()

    /**
     * fromIds holds one start id per entry of _tableMap, matched by index, and only rows with a
     * larger id are copied. A table with no entry is copied whole. transactionBatchSize is both
     * the page size and the number of rows per commit. The callback gets the table names, the rows
     * done so far and the count taken at the start.
     */
    fun migrate(module: DBMTModule, fromIds: List<Int> = emptyList(), transactionBatchSize: Int = 1000, callback: (src: String, tar: String, finish: Int, total: Int) -> Unit) {
        _errorList.clear()
        if (!module.isValid()) {
            _errorList.add(DBMTError(ERROR_MODULE_INIT, System.currentTimeMillis().toFormat(), "DBMTSDK#migrate", "module is not valid."))
            return
        }
        // createConnection has already logged the failure, so this only returns.
        val source = createConnection(module._source) ?: return
        // The source is closed here by hand because the use blocks below have not been entered
        // yet.
        val target = createConnection(module._target) ?: run { source.close(); return }

        source.use { target.use {
            //初始列表
            val realIds = fromIds.toMutableList<Int?>()
            // Pads with nulls up to one entry per table; e.g. 3 tables and fromIds [5] give [5,
            // null, null]. A longer fromIds gives a negative count, so nothing is added and the
            // extra ids are never read.
            repeat(module._tableMap.size - fromIds.size) {
                realIds.add(null)
            }
            //不自动提交
            target.autoCommit = false
            module._tableMap.forEachIndexed { idx, (srcTable, tarTable, mapping) ->
                //执行插入
                val targetMapping = mapping.toList()
                val targetInsertSQLFmt = getTargetInsertSQL(tarTable.name, targetMapping)
                // Counted once before paging, with the same start id filter as the page queries.
                val total = getCountForMig(source, srcTable.name, srcTable.idField, realIds[idx])
                //总数完成量
                var countTotal = total
                var countFinish = 0
                // The loop ends once countTotal reaches zero, or at a page that returns no rows
                // because the source shrank after counting.
                while (countTotal > 0) {
                    var countCurr = 0
                    // Pages are taken by offset countFinish in id order, not by last id, so rows added
                    // or removed in the source during a run can shift pages and cause skips or repeats.
                    val sql = getSourceDataSQL(module._source.dbType, srcTable.name, srcTable.idField, realIds[idx], countFinish, transactionBatchSize)
                    source.createStatement().use {stmt ->
                        stmt.executeQuery(sql).use { result ->
                            while (result.next()) {
                                // One statement is prepared for each row. With mapping
                                // [(a,x),(b,y)] it runs "insert into T(x,y) values (?,?)", binding
                                // a's value to 1 and b's to 2.
                                target.prepareStatement(targetInsertSQLFmt).use { s ->
                                    //新增值
                                    targetMapping.forEachIndexed { index, pair ->    //first 是源字段，second 是目标字段
                                        s.setObject(index + 1, result.getObject(pair.first))
                                    }
                                    try {
                                        // A failing row is logged and skipped but still counts in
                                        // countCurr, so the page offset still moves past it.
                                        s.executeUpdate()
                                    } catch (e: Exception) {
                                        _errorList.add(DBMTError(ERORR_MIGRATE_EXECUTE, System.currentTimeMillis().toFormat(), "DBMTSDK#migrate", e.message ?: "Unknown"))
                                    }
                                }
                                countCurr++
                            }
                        }
                    }
                    if (countCurr == 0) break
                    try {
                        // A failed commit is logged, but the counters still advance below, so that
                        // page is not read again.
                        target.commit()
                    } catch (e: Exception) {
                        _errorList.add(DBMTError(ERROR_MIGRATE_COMMIT, System.currentTimeMillis().toFormat(), "DBMTSDK#migrate", e.message ?: "Unknown"))
                    }
                    countFinish += countCurr
                    countTotal -= countCurr
                    // With total 2500 and batch 1000, the callback sees finish values 1000, 2000
                    // and 2500.
                    callback(srcTable.name, tarTable.name, countFinish, total)
                }
            }
        } }
    }

    /**
     * Works like migrate, but a row whose insert throws is written again with an update keyed on
     * the target id field.
     */
    fun update(module: DBMTModule, fromIds: List<Int> = emptyList(), transactionBatchSize: Int = 1000, callback: (src: String, tar: String, finish: Int, total: Int) -> Unit) {
        _errorList.clear()
        if (!module.isValid()) {
            _errorList.add(DBMTError(ERROR_MODULE_INIT, System.currentTimeMillis().toFormat(), "DBMTSDK#update", "module is not valid."))
            return
        }
        val source = createConnection(module._source) ?: return
        val target = createConnection(module._target) ?: run { source.close(); return }
        source.use { target.use {
            //初始列表
            val realIds = fromIds.toMutableList<Int?>()
            repeat(module._tableMap.size - fromIds.size) {
                realIds.add(null)
            }
            //不自动提交
            target.autoCommit = false
            module._tableMap.forEachIndexed { idx, (srcTable, tarTable, mapping) ->
                //优先执行插入
                val targetMapping = mapping.toList()
                val targetInsertSQLFmt = getTargetInsertSQL(tarTable.name, targetMapping)
                //若插入失败执行更新
                val targetUpdate = targetMapping.filter { it.second != tarTable.idField}
                val targetUpdateSQLFmt = getTargetUpdateSQL(tarTable.name, tarTable.idField, targetMapping)
                val total = getCountForMig(source, srcTable.name, srcTable.idField, realIds[idx])
                //总数完成量
                var countTotal = total
                var countFinish = 0
                while (countTotal > 0) {
                    var countCurr = 0
                    val sql = getSourceDataSQL(module._source.dbType, srcTable.name, srcTable.idField, realIds[idx], countFinish, transactionBatchSize)
                    source.createStatement().use {stmt ->
                        stmt.executeQuery(sql).use { result ->
                            while (result.next()) {
                                target.prepareStatement(targetInsertSQLFmt).use { s ->
                                    //新增值
                                    targetMapping.forEachIndexed { index, pair ->
                                        s.setObject(index + 1, result.getObject(pair.first))
                                    }
                                    try {
                                        s.executeUpdate()
                                    } catch (e: Exception) {
                                        // Any insert exception, such as a duplicate key, leads
                                        // here. Only an error from the update itself is logged.
                                        target.prepareStatement(targetUpdateSQLFmt).use { s ->
                                            //先设置要更新的值
                                            targetUpdate.forEachIndexed { index, pair ->
                                                s.setObject(index + 1, result.getObject(pair.first))
                                            }
                                            // The id value binds last, after the set list, which skips
                                            // the id column.
                                            s.setObject(targetUpdate.size + 1, result.getObject(srcTable.idField))
                                            try {
                                                s.executeUpdate()
                                            } catch (e: Exception) {
                                                _errorList.add(DBMTError(ERORR_MIGRATE_EXECUTE, System.currentTimeMillis().toFormat(), "DBMTSDK#update", e.message ?: "Unknown"))
                                            }
                                        }
                                    }
                                }
                                countCurr++
                            }
                        }
                    }
                    // A page with no rows ends this table even if countTotal is still above zero.
                    if (countCurr == 0) break
                    try {
                        target.commit()
                    } catch (e: Exception) {
                        _errorList.add(DBMTError(ERROR_MIGRATE_COMMIT, System.currentTimeMillis().toFormat(), "DBMTSDK#update", e.message ?: "Unknown"))
                    }
                    countFinish += countCurr
                    countTotal -= countCurr
                    callback(srcTable.name, tarTable.name, countFinish, total)
                }
            }
        } }
    }

    /**
     * Returns the same list object that the next migrate or update call clears, not a snapshot.
     */
    fun migrateErrors(): List<DBMTError> = _errorList

    //region private area
    private fun getTargetInsertSQL(table: String, mapping: List<Pair<String, String>>): String {
        // Target column names only; the source names in first are used only to read values from
        // the result set.
        val fields = mapping.joinToString(",") { it.second }
        val qs = mapping.indices.joinToString(",") { "?" }
        return "insert into $table($fields) values ($qs)"
    }

    private fun getTargetUpdateSQL(table: String, idField: String, mapping: List<Pair<String, String>>): String {
        // With mapping [(id,id),(n,name)] and idField id, this gives "update T set name = ? where
        // id = ?".
        val fields = mapping.filter { it.second != idField }.joinToString(",") { "${it.second} = ?" }
        return "update $table set $fields where $idField = ?"
    }

    /**
     * Class.forName loads the named driver class. Any other type loads nothing and leaves
     * DriverManager to find a driver for the URL.
     */
    private fun loadDriver(type: DBMTTypes) {
        when (type) {
            DBMTTypes.MySQL -> Class.forName("com.mysql.cj.jdbc.Driver")
            DBMTTypes.Oracle -> Class.forName("oracle.jdbc.OracleDriver")
            DBMTTypes.SQLServer -> Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver")
            DBMTTypes.SQLite -> Class.forName("org.sqlite.JDBC")
            DBMTTypes.DaMeng -> Class.forName("dm.jdbc.driver.DmDriver")
            else -> {}
        }
    }

    /**
     * Any exception, including a missing driver class, is logged with ERROR_CREATE_CONNECT and
     * turns into null.
     */
    private fun createConnection(c: DBMTConnect): Connection? {
        try {
            loadDriver(c.dbType)
            return DriverManager.getConnection(c.jdbcUrl, c.user, c.password)
        } catch (e: Exception) {
            _errorList.add(DBMTError(ERROR_CREATE_CONNECT, System.currentTimeMillis().toFormat(), "DBMTSDK#createConnection", e.message ?: "Unknown"))
        }
        return null
    }

    private fun getCountForMig(conn: Connection, table: String, idField: String, startId: Int?): Int {
        conn.createStatement().use { stmt ->
            var sql = "select count(1) from $table"
            // A null startId counts the whole table; otherwise only ids above it are counted, to
            // match the page filter.
            startId?.let { sql += " where $idField > $it" }
            stmt.executeQuery(sql).use { resultSet ->
                return if (resultSet.next()) resultSet.getInt(1) else 0
            }
        }
    }

    /**
     * Builds the query for one page: skip batchStartIndex filtered rows sorted by idField, then
     * take batchSize rows. An Unknown type yields an empty string.
     */
    private fun getSourceDataSQL(type: DBMTTypes, table: String, idField: String, startId: Int?, batchStartIndex: Int, batchSize: Int): String {
        return when (type) {
            DBMTTypes.Unknown -> {
                ""
            }
            DBMTTypes.MySQL, DBMTTypes.DaMeng, DBMTTypes.SQLite -> {
                // Uses limit offset, count; e.g. offset 2000 and size 1000 return the 2001st to
                // 3000th rows.
                if (startId == null) "select * from $table order by $idField limit $batchStartIndex, $batchSize"
                else "select * from $table where $idField > $startId order by $idField limit $batchStartIndex, $batchSize"
            }
            DBMTTypes.Oracle -> {
                // ROWNUM is numbered over the rows sorted by id in an inner query so the outer range
                // can skip rows; e.g. offset 1000, size 1000 gives R in 1001..2000.
                if (startId == null) "select * from (select ROWNUM R, t.* from (select * from $table order by $idField) t) where R > $batchStartIndex and R <= ${batchStartIndex + batchSize}"
                else "select * from (select ROWNUM R, t.* from (select * from $table where $idField > $startId order by $idField) t) where R > $batchStartIndex and R <= ${batchStartIndex + batchSize}"
            }
            DBMTTypes.SQLServer -> {
                // OFFSET/FETCH needs an order by clause; ordering is by the id field.
                if (startId == null) "select * from $table order by $idField offset $batchStartIndex rows fetch next $batchSize rows only"
                else "select * from $table where $idField > $startId order by $idField offset $batchStartIndex rows fetch next $batchSize rows only"
            }
        }
    }
    //endregion
}
