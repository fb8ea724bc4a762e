/*
 * Runs SQL that comes with a JSON parameter array and returns the results as JSON, and handles
 * database files. getExecType classifies a statement by its first word. executeUpdateDelete,
 * executeInsert and rawQuery each bind the parameters, and strings pass through
 * transformUnicodeToNormal on the way in and out. Backup and restore treat a database as its main
 * file plus journal, shm and wal companions, each copied with copy. Every method is static and no
 * mutable state is shared.
 */
package com.zalrevio.plugin.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.zalrevio.core.utils.DBOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * SQLite 数据库工具（执行 SQL、备份、还原等逻辑）。
 */
public class DBKit {

    /** 匹配编码的 unicode，如 \\u6211。 */
    private static final Pattern UNICODE_PATTERN = Pattern.compile("\\\\u[a-f0-9A-F]{1,4}");

    /** 匹配可执行的 SQL 语句首单词，如 SELECT、UPDATE。 */
    private static final Pattern EXEC_TYPE_PATTERN = Pattern.compile("^[\\s;]*([^\\s;]+)", Pattern.CASE_INSENSITIVE);

    /** 数据库文件扩展名。 */
    private static final String[] DB_SUFFIXES = {"", "-journal", "-shm", "-wal"};

    /** SQL 语句类型枚举。 */
    public enum ExecType {
        /**
         * OTHER is what getExecType returns for any first word that matches none of the other
         * constant names.
         */
        UPDATE, INSERT, DELETE, SELECT, BEGIN, COMMIT, ROLLBACK, OTHER
    }

    /** 转换 unicode 为正常字符串。 */
    public static String transformUnicodeToNormal(String str) {
        StringBuilder builder = new StringBuilder();
        int endPreIndex = 0, startUnicodeIndex = 0;
        Matcher matcher = UNICODE_PATTERN.matcher(str);
        while (matcher.find()) {
            String unicode = matcher.group();
            StringBuilder normalBuilder = new StringBuilder();
            int start = matcher.start();

            // Splitting on the backslash-u prefix leaves an empty first element, so the loop
            // starts at index 1.
            String[] temp = unicode.split("\\\\u");
            for (int i = 1; i < temp.length; i++) {
                normalBuilder.append((char) Integer.parseInt(temp[i], 16));
            }
            builder.append(str, endPreIndex, start);
            builder.append(normalBuilder);
            startUnicodeIndex = start;
            endPreIndex = startUnicodeIndex + unicode.length();
        }
        // endPreIndex is still zero only if nothing matched; startUnicodeIndex is then also zero
        // and the whole input is copied. Otherwise only the tail after the last match is appended.
        builder.append(str, endPreIndex == 0 ? startUnicodeIndex : endPreIndex, str.length());
        return builder.toString();
    }

    /** 解析出 SQL 语句类型。 */
    public static ExecType getExecType(String sql) {
        // Takes the first run of characters after any leading whitespace or semicolons. " ;select
        // * from t" yields SELECT, while a word outside the enum, such as "create", yields OTHER.
        Matcher matcher = EXEC_TYPE_PATTERN.matcher(sql);
        if (matcher.find()) {
            try {
                String type = matcher.group(1);
                if (!TextUtils.isEmpty(type)) {
                    return ExecType.valueOf(type.toUpperCase(Locale.ENGLISH));
                }
            } catch (IllegalArgumentException e) {
                return ExecType.OTHER;
            }
        }
        // Reached when the input is empty or holds only whitespace and semicolons, so there is no
        // first word.
        throw new RuntimeException("sql错误: " + sql);
    }

    /** 绑定参数到 SQLiteStatement。 */
    private static void bindArgsToStatement(SQLiteStatement statement, JSONArray params) throws Exception {
        int paramsCount = params.length();

        // SQLite positions are 1-based, so element i binds to position i + 1. Float and Double
        // bind as REAL and other Number types as INTEGER. JSON null binds NULL, and anything else
        // binds its string form after unicode escapes are turned into characters.
        for (int i = 0; i < paramsCount; i++) {
            if (params.get(i) instanceof Float || params.get(i) instanceof Double) {
                statement.bindDouble(i + 1, params.getDouble(i));
            } else if (params.get(i) instanceof Number) {
                statement.bindLong(i + 1, params.getLong(i));
            } else if (params.isNull(i)) {
                statement.bindNull(i + 1);
            } else {
                statement.bindString(i + 1, transformUnicodeToNormal(params.getString(i)));
            }
        }
    }

    /** 执行 UPDATE/DELETE 语句。 */
    public static JSONObject executeUpdateDelete(SQLiteDatabase db, String sql, JSONArray params)
            throws Exception {
        // The statement is closed in finally even when binding or execution throws, and the
        // exception then reaches the caller.
        SQLiteStatement myStatement = db.compileStatement(sql);
        int rowsAffected;
        try {
            if (null != params) {
                bindArgsToStatement(myStatement, params);
            }

            rowsAffected = myStatement.executeUpdateDelete();
        } finally {
            myStatement.close();
        }

        JSONObject result = new JSONObject();
        // A -1 result is reported as zero rows, so the result always holds rowsAffected.
        if (rowsAffected != -1) {
            result.put("rowsAffected", rowsAffected);
        } else {
            result.put("rowsAffected", 0);
        }

        return result;
    }

    /** 执行 INSERT 语句。 */
    public static JSONObject executeInsert(SQLiteDatabase db, String sql, JSONArray params)
            throws Exception {
        SQLiteStatement myStatement = db.compileStatement(sql);
        long insertId;
        try {
            if (null != params) {
                bindArgsToStatement(myStatement, params);
            }

            insertId = myStatement.executeInsert();
        } finally {
            myStatement.close();
        }

        JSONObject result = new JSONObject();
        // executeInsert gives -1 when no row was inserted, and then only rowsAffected 0 is
        // returned. Otherwise the new row id is returned as insertId together with rowsAffected 1.
        if (insertId != -1) {
            result.put("insertId", insertId);
            result.put("rowsAffected", 1);
        } else {
            result.put("rowsAffected", 0);
        }

        return result;
    }

    /** 执行 SELECT 语句，结果转 JSONObject。 */
    public static JSONObject rawQuery(SQLiteDatabase db, String sql, JSONArray params) throws Exception {
        String[] myParams;

        // Query parameters bind as strings: numbers become their text, and a JSON null becomes an
        // empty string rather than SQL NULL.
        if (params == null) {
            myParams = new String[0];
        } else {
            myParams = new String[params.length()];
            int paramsCount = params.length();
            for (int i = 0; i < paramsCount; i++) {
                myParams[i] = params.isNull(i) ? "" : params.getString(i);
            }
        }

        JSONObject rows = new JSONObject();

        try (Cursor cursor = db.rawQuery(sql, myParams)) {
            // With no result rows, "rows" is never put, so an empty result is an empty object and
            // not an empty array.
            if (cursor != null && cursor.moveToFirst()) {
                JSONArray jsonArr = new JSONArray();
                do {
                    JSONObject row = new JSONObject();

                    int count = cursor.getColumnCount();
                    for (int i = 0; i < count; i++) {
                        // Columns are keyed by name, so a repeated column name keeps only its last
                        // value.
                        String key = cursor.getColumnName(i);
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_NULL:
                                row.put(key, JSONObject.NULL);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                row.put(key, cursor.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                row.put(key, cursor.getDouble(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                row.put(key, transformUnicodeToNormal(cursor.getString(i)));
                                break;
                            // Blob columns are only logged and are left out of the row.
                            case Cursor.FIELD_TYPE_BLOB:
                            default:
                                Timber.e("blob not support");
                                break;
                        }
                    }
                    jsonArr.put(row);
                } while (cursor.moveToNext());

                rows.put("rows", jsonArr);
            }
        }
        return rows;
    }

    /** 检查数据库文件有效性。 */
    public static boolean checkDatabaseValid(String dbPath) {
        SQLiteDatabase db = DBOpenHelper.getInstance().open(dbPath);
        // The file counts as valid only when sqlite_master lists at least one object. A query
        // error or a missing row gives false, and the helper's connection for this path is closed
        // in finally.
        try (Cursor cursor = db.rawQuery("SELECT count(*) as COUNT FROM sqlite_master", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(cursor.getColumnIndex("COUNT"));
                return count > 0;
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            DBOpenHelper.getInstance().close(dbPath);
        }
        return false;
    }

    /** 计算字符串 MD5。 */
    public static String md5(String string) {
        try {
            // Each digest byte becomes two lowercase hex digits, with a leading 0 below 16, so
            // byte 0x0a yields "0a" and the result has 32 characters.
            byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                if ((b & 255) < 16) {
                    hex.append("0");
                }
                hex.append(Integer.toHexString(b & 255));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    /** 获取文件全路径的 MD5。 */
    public static String md5FileFullPath(String filePath) {
        // Only the last path segment is hashed, so "/data/db/app.db" becomes "/data/db/" plus
        // md5("app.db"). A path with no separator, or with its only separator at index 0, is
        // returned unchanged.
        int i = filePath.lastIndexOf(File.separator);
        if (i > 0) {
            filePath = filePath.substring(0, i + 1) + md5(filePath.substring(i + 1));
        }
        return filePath;
    }

    /** 拷贝文件。 */
    public static boolean copy(File from, File to) {
        // The target's parent must already be a directory or be creatable; otherwise false is
        // returned before anything is copied.
        File dirFile = to.getParentFile();
        if (dirFile == null)
            return false;
        if (dirFile.exists()) {
            if (!dirFile.isDirectory())
                return false;
        } else if (!dirFile.mkdirs())
            return false;

        // FileOutputStream truncates an existing target, and both channels close on exit. Any
        // IOException, including a missing source, yields false.
        try (FileChannel src = new FileInputStream(from).getChannel(); FileChannel dst = new FileOutputStream(to).getChannel()) {
            src.transferTo(0, src.size(), dst);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /** 备份数据库到指定路径。 */
    public static boolean backup(String databasePath, String backupPath) {
        // Suffixes are handled in order: the old backup file is deleted first, then the source is
        // copied if it exists, so a companion missing from the source is also missing from the
        // backup. The first failed copy returns false, and earlier suffixes stay already replaced.
        for (String suffix : DB_SUFFIXES) {
            File fromFile = new File(databasePath + suffix);
            File toFile = new File(backupPath + suffix);
            if (toFile.exists() && toFile.delete()) {
                Timber.d("%s delete", toFile);
            }
            if (fromFile.exists() && !copy(fromFile, toFile)) {
                return false;
            }
        }
        return true;
    }

    /** 从指定路径还原数据库。 */
    public static boolean restore(String databasePath, String backupPath) {
        // Works like backup in the other direction: current database files are deleted and
        // replaced by backup copies, and a suffix with no backup file ends up absent.
        for (String suffix : DB_SUFFIXES) {
            File fromFile = new File(backupPath + suffix);
            File toFile = new File(databasePath + suffix);
            if (toFile.exists() && toFile.delete()) {
                Timber.d("%s delete", toFile);
            }
            if (fromFile.exists() && !copy(fromFile, toFile)) {
                return false;
            }
        }
        return true;
    }
}
