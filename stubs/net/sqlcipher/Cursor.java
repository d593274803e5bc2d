/*
 * Stand-in for net.sqlcipher.Cursor, from SQLCipher, whose real library ships only Android native
 * code and cannot load under Robolectric. This is not the real SQLCipher cursor: it adds nothing
 * to android.database.Cursor, so cursors from the stand-in SQLiteDatabase can be used as either
 * type.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
