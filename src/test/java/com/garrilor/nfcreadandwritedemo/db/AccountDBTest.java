/*
 * Checks AccountDB, which keeps one account row in a database under the app's files folder, under
 * Robolectric. The first test saves a profile twice to show how saveProfile merges a map into the
 * row and how saveDetailNotes sets one column. The second writes a version 3 database by hand
 * before AccountDB opens it, so opening must upgrade it to version 4 and keep the row.
 */
package com.garrilor.nfcreadandwritedemo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountDBTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** saveProfile writes the profile columns only; null and unknown keys leave values alone. */
    @Test
    public void saveProfileGetAccountAndDetailNotes() {
        AccountDB db = new AccountDB(app);
        // in the app's own files folder, where no other app reads or writes it
        assertTrue(db.getDatabaseName(), db.getDatabaseName().startsWith(app.getFilesDir() + "/00MetaDataWallet/"));
        // A fresh database has no row yet, so getAccount gives an empty map rather than a map of
        // blanks.
        assertTrue(db.getAccount().isEmpty());

        Map<String, String> f = new HashMap<>();
        f.put(AccountDB.COL_NAME, "张三");
        f.put(AccountDB.COL_PHONE, "13800000000");
        f.put(AccountDB.COL_ALLERGIES, "青霉素");
        db.saveProfile(f);

        // The second save shows the merge rules: name is replaced, a null phone keeps the earlier
        // value, an empty allergies string overwrites with "", and username, detailNotes and the
        // unknown "nickname" key are ignored.
        f.clear();
        f.put(AccountDB.COL_NAME, "李四");
        f.put(AccountDB.COL_PHONE, null);
        f.put(AccountDB.COL_ALLERGIES, "");
        f.put(AccountDB.COL_USERNAME, "hacker");
        f.put(AccountDB.COL_DETAIL_NOTES, "x");
        f.put("nickname", "y");
        db.saveProfile(f);

        Map<String, String> a = db.getAccount();
        assertEquals("李四", a.get(AccountDB.COL_NAME));
        assertEquals("13800000000", a.get(AccountDB.COL_PHONE));
        assertEquals("", a.get(AccountDB.COL_ALLERGIES));
        assertEquals("", a.get(AccountDB.COL_USERNAME));
        assertEquals("", a.get(AccountDB.COL_DETAIL_NOTES));
        // The fourteen entries are the thirteen non-id columns of the version 3 table plus
        // detailNotes.
        assertEquals(14, a.size()); // no id, no unknown key

        db.saveDetailNotes("{\"history\":[\"高血压\"]}");
        assertEquals("{\"history\":[\"高血压\"]}", db.getAccount().get(AccountDB.COL_DETAIL_NOTES));
        // A null clears detailNotes to "", and the profile columns stay as they were.
        db.saveDetailNotes(null);
        assertEquals("", db.getAccount().get(AccountDB.COL_DETAIL_NOTES));
        assertEquals("李四", db.getAccount().get(AccountDB.COL_NAME));
    }

    /** A version 3 file (no detailNotes column) keeps its row and gains the column. */
    @Test
    public void upgradeFromVersion3AddsDetailNotes() {
        // The path comes from a throwaway AccountDB so the old file lands exactly where the next
        // instance opens it. mkdirs is needed because openOrCreateDatabase does not create the
        // parent folder.
        File file = new File(new AccountDB(app).getDatabaseName());
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE account (id INTEGER PRIMARY KEY CHECK (id = 1), username TEXT, role TEXT,"
                + " name TEXT, age TEXT, gender TEXT, height TEXT, weight TEXT, phone TEXT,"
                + " emergencyContact TEXT, bloodType TEXT, allergies TEXT, chronicDiseases TEXT, notes TEXT)");
        old.execSQL("INSERT INTO account (id, username, name, age) VALUES (1, 'u1', '王五', '70')");
        // With version 3 stored, the next open through the helper upgrades from 3 to 4.
        old.setVersion(3);
        old.close();

        AccountDB db = new AccountDB(app);
        Map<String, String> a = db.getAccount();
        assertEquals("u1", a.get(AccountDB.COL_USERNAME));
        assertEquals("王五", a.get(AccountDB.COL_NAME));
        assertEquals("70", a.get(AccountDB.COL_AGE));
        // The added column reads as "" for the old row.
        assertEquals("", a.get(AccountDB.COL_DETAIL_NOTES));
        db.saveDetailNotes("[1]");
        assertEquals("[1]", db.getAccount().get(AccountDB.COL_DETAIL_NOTES));
        SQLiteDatabase now = db.getReadableDatabase();
        assertEquals(4, now.getVersion());
        now.close();
    }
}
