/*
 * Stand-in for net.sqlcipher.database.SQLiteStatement, from SQLCipher, whose real library ships
 * only Android native code and cannot load under Robolectric. This is not the real SQLCipher
 * statement: it hands each call on to an android.database.sqlite.SQLiteStatement. Only the
 * members this app calls are present.
 */
package net.sqlcipher.database;

public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public void execute() {
        mStatement.execute();
    }

    public void clearBindings() {
        mStatement.clearBindings();
    }
}
