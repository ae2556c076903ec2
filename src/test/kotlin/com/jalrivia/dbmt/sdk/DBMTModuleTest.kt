/*
 * Checks how a DBMTModule is built, either with the dbmt DSL or by loading a JSON file, and what
 * isValid accepts. The DSL fills _source, _target and _tableMap. _tableMap is a list of triples:
 * the source table, the target table and an ordered origin-to-dest column mapping. Given a file
 * path, the JSON loader is expected to return null, not throw, when the file can't be read or
 * parsed or when a dbType names no DBMTTypes constant.
 */
package com.jalrivia.dbmt.sdk

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DBMTModuleTest {

    @Test
    fun dslDescribesValidModule() {
        val module = userModule("jdbc:sqlite:a.db", "jdbc:sqlite:b.db")
        assertTrue(module.isValid())
        val (source, target, mapping) = module._tableMap.single()
        assertEquals("old_user", source.name)
        assertEquals("uid", target.idField)
        // The mapping keeps the order of the mapping calls, with the origin column first in each
        // pair.
        assertEquals(listOf("id" to "uid", "uname" to "name", "age" to "years"), mapping.toList())
    }

    @Test
    fun isValidIsFalseForEachMissingPart() {
        // This local helper sets all four connection fields, so each case below differs from the
        // valid baseline in exactly one part.
        fun DBMTConnect.sqlite() { dbType = DBMTTypes.SQLite; jdbcUrl = "jdbc:sqlite:a.db"; user = ""; password = "" }
        fun DBMTModule.pair(idField: Boolean = true, mapped: Boolean = true) = tableMap {
            sourceTable { name = "a"; if (idField) this.idField = "id" }
            targetTable { name = "b"; this.idField = "id" }
            if (mapped) mapping("id", "id")
        }
        assertTrue(dbmt { source { sqlite() }; target { sqlite() }; pair() }.isValid())
        assertFalse(dbmt { source { sqlite() }; pair() }.isValid(), "no target")
        assertFalse(dbmt { source { sqlite() }; target { sqlite() } }.isValid(), "no tableMap")
        assertFalse(dbmt { source { sqlite() }; target { sqlite() }; pair(idField = false) }.isValid(), "no idField")
        assertFalse(dbmt { source { sqlite() }; target { sqlite() }; pair(mapped = false) }.isValid(), "no mapping")
        // Here user is set to the empty string but password is never assigned, and the test
        // expects that alone to make the module invalid.
        val noPassword = dbmt {
            source { dbType = DBMTTypes.SQLite; jdbcUrl = "jdbc:sqlite:a.db"; user = "" }
            target { sqlite() }
            pair()
        }
        assertFalse(noPassword.isValid(), "no password")
    }

    /**
     * Writes the text to a new temporary .json file and returns its path for dbmt to load.
     */
    private fun jsonFile(text: String) = Files.createTempFile("dbmt", ".json").also { Files.writeString(it, text) }.toString()

    /**
     * dbType is a parameter so that one test can put a value that names no DBMTTypes constant into
     * an otherwise valid file.
     */
    private fun moduleJson(dbType: String = "SQLite") = """
        {
          "source": {"dbType": "$dbType", "jdbcUrl": "jdbc:sqlite:old.db", "user": "", "password": ""},
          "target": {"dbType": "SQLite", "jdbcUrl": "jdbc:sqlite:new.db", "user": "", "password": ""},
          "tableMap": [
            {"sourceTable": {"name": "old_user", "idField": "id"}, "targetTable": {"name": "new_user", "idField": "uid"},
             "mapping": [{"origin": "id", "dest": "uid"}, {"origin": "uname", "dest": "name"}, {"origin": "age", "dest": "years"}]},
            {"sourceTable": {"name": "old_role", "idField": "rid"}, "targetTable": {"name": "new_role", "idField": "id"},
             "mapping": [{"origin": "rid", "dest": "id"}]}
          ]
        }
    """

    @Test
    fun jsonFileLoadsPairsAndMappingInFileOrder() {
        val module = dbmt(jsonFile(moduleJson()))!!
        assertTrue(module.isValid())
        assertEquals(DBMTTypes.SQLite, module._source.dbType)
        assertEquals("jdbc:sqlite:new.db", module._target.jdbcUrl)
        // Pairs and their mappings come back in the order the file lists them.
        assertEquals(listOf("old_user" to "new_user", "old_role" to "new_role"), module._tableMap.map { it.first.name to it.second.name })
        assertEquals(listOf("id" to "uid", "uname" to "name", "age" to "years"), module._tableMap[0].third.toList())
        assertEquals("rid", module._tableMap[1].first.idField)
    }

    @Test
    fun jsonLoadGivesNullForUnreadableOrBadFile() {
        assertNull(dbmt("/nonexistent/dbmt.json"), "unreadable path")
        assertNull(dbmt(jsonFile("{ \"source\": ")), "bad JSON text")
        // The constant is spelled MySQL and the lowercase name doesn't match it, so loading is
        // expected to give null.
        assertNull(dbmt(jsonFile(moduleJson(dbType = "mysql"))), "dbType not an enum constant")
    }
}
