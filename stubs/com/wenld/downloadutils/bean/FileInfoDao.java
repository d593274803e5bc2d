/*
 * Stand-in for the download library com.wenld.downloadutils (not served): the columns of the
 * download records that queries name, as FileInfoDao.Properties.Over.eq(true).
 */
package com.wenld.downloadutils.bean;

public class FileInfoDao {

    public static final String TABLENAME = "FILE_INFO";

    public static class Properties {
        public static final Property Id = new Property("ID");
        public static final Property Over = new Property("OVER");
    }

    /** A column; eq makes the condition "column = value" (a boolean is stored as 1 or 0). */
    public static class Property {
        public final String columnName;

        Property(String columnName) {
            this.columnName = columnName;
        }

        public WhereCondition eq(Object value) {
            if (value instanceof Boolean) {
                value = (Boolean) value ? 1 : 0;
            }
            return new WhereCondition(columnName + " = ?", String.valueOf(value));
        }
    }

    /** A selection with its one argument. */
    public static class WhereCondition {
        public final String selection;
        public final String argument;

        WhereCondition(String selection, String argument) {
            this.selection = selection;
            this.argument = argument;
        }
    }
}
