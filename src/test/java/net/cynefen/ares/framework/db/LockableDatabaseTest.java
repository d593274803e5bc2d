/*
 * Exercises LockableDatabase under Robolectric through its public calls only: open() with a
 * TestSchema, then execute() with a DbCallback that receives the underlying SQLiteDatabase. The
 * open, insert and query helpers build every database on the same file name, so a second open in
 * one test reaches the file the first one made. The tests check four things: the upgrade count on
 * a fresh open and on a same-version reopen, that rows survive a version bump, that a failing
 * transactional callback is rolled back, and that a WrappedException is unwrapped.
 */
package net.cynefen.ares.framework.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import net.cynefen.ares.framework.MailChatException;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockableDatabaseTest {

    /**
     * Every open() uses this one name, which is what lets the reopen checks find the rows and
     * stored version written earlier in the same test.
     */
    private static final String NAME = "test-uuid.chat";

    /**
     * Version 1 creates table t; version 2 adds column extra, keeping the rows.
     */
    private static class TestSchema implements LockableDatabase.SchemaDefinition {
        private final int version;
        /**
         * Counts doDbUpgrade calls per instance; the tests expect 1 for a fresh file or a version
         * bump and 0 for a reopen at the stored version.
         */
        int upgrades;

        TestSchema(int version) {
            this.version = version;
        }

        @Override
        public int getVersion() {
            return version;
        }

        @Override
        public void doDbUpgrade(SQLiteDatabase db) {
            upgrades++;
            // A new file reports version 0, so both branches can run in one call: a fresh open at
            // target 2 creates t and then adds extra, while a file already at 1 with target 2 only
            // adds extra.
            if (db.getVersion() < 1) {
                db.execSQL("CREATE TABLE t (v TEXT)");
            }
            if (db.getVersion() < 2 && version >= 2) {
                // The DEFAULT fills rows that already exist, which is why the row "a" written at
                // version 1 reads "x" in extra after the upgrade.
                db.execSQL("ALTER TABLE t ADD COLUMN extra TEXT DEFAULT 'x'");
            }
            // Stores the target version, so a later open with the same version finds nothing to
            // upgrade.
            db.setVersion(version);
        }
    }

    private static LockableDatabase open(TestSchema schema) throws MailChatException {
        Context context = RuntimeEnvironment.getApplication();
        LockableDatabase db = new LockableDatabase(context, NAME, schema);
        db.setStorageProviderId("Internal Storage");
        db.open();
        return db;
    }

    private static void insert(LockableDatabase db, final String value) throws MailChatException {
        // false asks for non-transactional work; the callback's parameter shadows the outer db and
        // is the raw SQLiteDatabase.
        db.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                // The value is passed as a bind argument rather than spliced into the SQL text.
                db.execSQL("INSERT INTO t (v) VALUES (?)", new Object[]{value});
                return null;
            }
        });
    }

    private static String query(LockableDatabase db, final String sql) throws MailChatException {
        return db.execute(false, new LockableDatabase.DbCallback<String>() {
            @Override
            public String doDbWork(SQLiteDatabase db) {
                // Joins the first column of every row with a trailing ';', so one row "a" gives
                // "a;" and no rows give "".
                Cursor cursor = db.rawQuery(sql, null);
                try {
                    StringBuilder sb = new StringBuilder();
                    while (cursor.moveToNext()) {
                        sb.append(cursor.getString(0)).append(';');
                    }
                    return sb.toString();
                } finally {
                    // Closed in finally so the cursor is released even when getString throws.
                    cursor.close();
                }
            }
        });
    }

    @Test
    public void openCreatesTheDatabaseFileAndRunsTheSchemaOnce() throws Exception {
        TestSchema schema = new TestSchema(1);
        LockableDatabase db = open(schema);
        insert(db, "a");

        assertEquals(1, schema.upgrades);
        assertEquals("a;", query(db, "SELECT v FROM t"));
        // The database file is expected at the context's standard database path for NAME.
        assertEquals(true, RuntimeEnvironment.getApplication().getDatabasePath(NAME).isFile());

        // A second schema at the same version, opened over the file just written, must trigger no
        // upgrade.
        TestSchema same = new TestSchema(1);
        open(same);
        assertEquals(0, same.upgrades);
    }

    @Test
    public void reopeningWithAHigherVersionUpgradesAndKeepsRows() throws Exception {
        // The row is written at version 1 so the version 2 open has existing data to carry over.
        insert(open(new TestSchema(1)), "a");

        TestSchema v2 = new TestSchema(2);
        LockableDatabase db = open(v2);

        // One doDbUpgrade call covers the whole step from 1 to 2.
        assertEquals(1, v2.upgrades);
        assertEquals("a;", query(db, "SELECT v FROM t"));
        assertEquals("x;", query(db, "SELECT extra FROM t"));
    }

    @Test
    public void transactionalWorkThatThrowsIsRolledBack() throws Exception {
        LockableDatabase db = open(new TestSchema(1));
        final MailChatException failure = new MailChatException("fail");
        try {
            // true makes the work transactional, so the insert just before the throw must not
            // survive.
            db.execute(true, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) throws MailChatException {
                    db.execSQL("INSERT INTO t (v) VALUES (?)", new Object[]{"lost"});
                    throw failure;
                }
            });
            // Reached only if execute swallowed the exception.
            fail();
        } catch (MailChatException e) {
            // assertSame demands the very instance thrown, not a wrapper around it.
            assertSame(failure, e);
        }
        // An empty result means the "lost" row was rolled back.
        assertEquals("", query(db, "SELECT v FROM t"));
    }

    @Test
    public void wrappedMailChatExceptionComesOutUnwrapped() throws Exception {
        LockableDatabase db = open(new TestSchema(1));
        final MailChatException cause = new UnavailableStorageException("gone");
        try {
            db.execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    // This doDbWork declares no checked exception, so the MailChatException
                    // travels inside the unchecked WrappedException; execute is expected to
                    // rethrow the cause itself.
                    throw new LockableDatabase.WrappedException(cause);
                }
            });
            fail();
        } catch (MailChatException e) {
            assertSame(cause, e);
        }
    }
}
