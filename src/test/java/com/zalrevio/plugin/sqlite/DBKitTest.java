/*
 * Checks DBKit's static helpers against real SQLite files in the app's files directory. It covers
 * how a statement's type is read from its first keyword, and inserts, updates and queries with
 * JSON-bound parameters together with the JSON they return. It also covers the validity check,
 * backup and restore of a database together with its -wal file, and naming a file by the MD5 of
 * its name. Databases are opened and closed by path through the DBOpenHelper singleton, and backup
 * and restore are only called while the path is closed.
 */
package com.zalrevio.plugin.sqlite;

import static com.zalrevio.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.zalrevio.core.utils.DBOpenHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DBKitTest {

    private final String path = new File(context().getFilesDir(), "kit.db").getPath();

    @Test
    public void execTypes() {
        // Leading spaces and semicolons are skipped and case does not matter, but the keyword must
        // be followed by whitespace: "select*from t" counts as OTHER. Input made only of spaces
        // and semicolons throws with a message starting "sql错误".
        assertEquals(DBKit.ExecType.SELECT, DBKit.getExecType("  select * from t"));
        assertEquals(DBKit.ExecType.INSERT, DBKit.getExecType(";; INSERT INTO t VALUES (1)"));
        assertEquals(DBKit.ExecType.OTHER, DBKit.getExecType("PRAGMA user_version"));
        assertEquals(DBKit.ExecType.OTHER, DBKit.getExecType("select*from t"));
        try {
            DBKit.getExecType(" ;; ");
            throw new AssertionError("no type");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("sql错误"));
        }
    }

    @Test
    public void statementsWithBoundParameters() throws Exception {
        SQLiteDatabase db = DBOpenHelper.getInstance().open(path);
        db.execSQL("CREATE TABLE t (id INTEGER PRIMARY KEY, name TEXT, score REAL, note TEXT)");
        // The JSON string holds the literal text backslash-u6211, and the query at 423 returns the
        // character itself, so escape text is turned into the character before binding. JSON null
        // binds SQL NULL.
        assertEquals("{\"insertId\":1,\"rowsAffected\":1}", DBKit.executeInsert(db,
                "INSERT INTO t (name, score, note) VALUES (?, ?, ?)", new JSONArray("[\"\\\\u6211 a\", 1.5, null]")).toString());
        DBKit.executeInsert(db, "INSERT INTO t (name, score) VALUES (?, ?)", new JSONArray("[\"b\", 2]"));
        // Updates and deletes report only rowsAffected, without an insertId.
        assertEquals("{\"rowsAffected\":1}", DBKit.executeUpdateDelete(db,
                "UPDATE t SET note = ? WHERE name = ?", new JSONArray("[\"x\", \"b\"]")).toString());
        // Only row 1 matches, since 1.5 < 2 and row b has 2. Columns come back in table order with
        // their stored types.
        assertEquals("{\"rows\":[{\"id\":1,\"name\":\"我 a\",\"score\":1.5,\"note\":null}]}",
                DBKit.rawQuery(db, "SELECT * FROM t WHERE score < ?", new JSONArray("[2]")).toString());
        // No matching row gives an empty object, not an empty rows array.
        assertEquals("{}", DBKit.rawQuery(db, "SELECT * FROM t WHERE id = ?", new JSONArray("[9]")).toString());
        // Null parameters are accepted, and a DELETE without WHERE reports both rows.
        assertEquals("{\"rowsAffected\":2}", DBKit.executeUpdateDelete(db, "DELETE FROM t", null).toString());

        assertTrue(DBKit.checkDatabaseValid(path));
        // A path that was never written to is not a valid database.
        assertFalse(DBKit.checkDatabaseValid(new File(context().getFilesDir(), "empty.db").getPath()));
    }

    @Test
    public void backupThenRestore() throws Exception {
        SQLiteDatabase db = DBOpenHelper.getInstance().open(path);
        db.execSQL("CREATE TABLE t (v TEXT)");
        db.execSQL("INSERT INTO t VALUES ('kept')");
        DBOpenHelper.getInstance().close(path);
        // An empty -wal file beside the closed database lets the test check that backup carries it
        // along. backup also creates the missing backup/ directory.
        Files.write(new File(path + "-wal").toPath(), new byte[0]);
        String backup = new File(context().getFilesDir(), "backup/kit.db").getPath();
        assertTrue(DBKit.backup(path, backup));
        assertTrue(new File(backup + "-wal").exists());

        db = DBOpenHelper.getInstance().open(path);
        db.execSQL("DELETE FROM t");
        DBOpenHelper.getInstance().close(path);
        new File(path + "-wal").delete();
        // The row was deleted and the -wal file removed after the backup, so the returned "kept"
        // row and -wal file come from the restore.
        assertTrue(DBKit.restore(path, backup));
        assertTrue(new File(path + "-wal").exists());
        db = DBOpenHelper.getInstance().open(path);
        assertEquals("{\"rows\":[{\"v\":\"kept\"}]}", DBKit.rawQuery(db, "SELECT v FROM t", null).toString());
        DBOpenHelper.getInstance().close(path);
    }

    @Test
    public void md5OfTheFileName() {
        // Only the file name is replaced by its MD5, 32 hex characters for the 128-bit digest, and
        // the directory is kept. A bare name without a directory comes back unchanged.
        assertEquals("/data/" + DBKit.md5("a.db"), DBKit.md5FileFullPath("/data/a.db"));
        assertEquals(32, DBKit.md5("a.db").length());
        assertEquals("a.db", DBKit.md5FileFullPath("a.db"));
    }
}
