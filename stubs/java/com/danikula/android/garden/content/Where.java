// Replacement for the android-garden library (not served): builds the text of an SQL WHERE condition
// from column = value pairs joined with AND; text values are quoted and escaped.
package com.danikula.android.garden.content;

import android.database.DatabaseUtils;

public class Where {

    private final StringBuilder condition = new StringBuilder();

    public Where addEqual(String column, Object value) {
        if (condition.length() > 0) {
            condition.append(" AND ");
        }
        condition.append(column).append(" = ");
        condition.append(value instanceof Number ? value.toString() : DatabaseUtils.sqlEscapeString(String.valueOf(value)));
        return this;
    }

    public String build() {
        return condition.toString();
    }
}
