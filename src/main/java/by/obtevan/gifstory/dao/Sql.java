/*
 * Builds raw SQL strings for the DAO layer by filling fixed String.format templates, where each %s
 * takes its argument's toString() output. Values are inserted unquoted, so string values must
 * already carry SQL quotes. The join templates alias the first table as t1 and the second as t2,
 * select only t1's columns, and apply conditions and sorting to t2.
 */
package by.obtevan.gifstory.dao;

import com.turbomanage.storm.TableHelper;

class Sql {

    private static final String INNER_JOIN_SQL = "SELECT t1.* FROM %s AS t1 INNER JOIN %s AS t2 ON t1.%s = t2.%s";
    private static final String INNER_JOIN_WITH_CONDITION_SQL = "SELECT t1.* FROM %s AS t1 INNER JOIN %s AS t2 ON t1.%s = t2.%s WHERE t2.%s = %s";
    private static final String INNER_JOIN_WITH_2_CONDITIONS_SQL = "SELECT t1.* FROM %s AS t1 INNER JOIN %s AS t2 ON t1.%s = t2.%s WHERE t2.%s = %s AND t2.%s = %s";
    private static final String INNER_JOIN_WITH_SORTING_SQL = "SELECT t1.* FROM %s AS t1 INNER JOIN %s AS t2 ON t1.%s = t2.%s ORDER BY t2.%s";
    private static final String SELECT_ONE_COLUMN_SQL = "SELECT DISTINCT %s FROM %s WHERE %s = %s";
    /**
     * Fragment for a WHERE clause: newInCondition("3,5,8") yields "_id IN(3,5,8)".
     */
    private static final String WHERE_ID_IN_CONDITION = "_id IN(%s)";
    private static final String WHERE_EQUALS = "%s = %s";
    private static final String SELECT_MAX_VALUE = "SELECT MAX (%s) FROM %s";

    private Sql() {
    }

    static String newSelectMaxValueQuery(TableHelper.Column column, String table) {
        return String.format(SELECT_MAX_VALUE, column, table);
    }

    /**
     * Returns a full SELECT DISTINCT query rather than a condition: the distinct values of column1
     * in table1 where column2 equals value2.
     */
    public static String newEqualsCondition(String table1, TableHelper.Column column1, TableHelper.Column column2, Object value2) {
        return String.format(SELECT_ONE_COLUMN_SQL, column1, table1, column2, value2);
    }

    public static String newInCondition(String value) {
        return String.format(WHERE_ID_IN_CONDITION, value);
    }

    public static String newEqualsCondition(TableHelper.Column column, Object value) {
        return String.format(WHERE_EQUALS, column, value);
    }

    /**
     * Example: tables photo and user with columns a and b give "SELECT t1.* FROM photo AS t1 INNER
     * JOIN user AS t2 ON t1.a = t2.b".
     */
    public static String newInnerJoinQuery(String table1, String table2, TableHelper.Column c1, TableHelper.Column c2) {
        return String.format(INNER_JOIN_SQL, table1, table2, c1, c2);
    }

    public static String newInnerJoinQueryWithCondition(String table1, String table2, TableHelper.Column c1, TableHelper.Column c2, TableHelper.Column conditionColumn, Object conditionValue) {
        return String.format(INNER_JOIN_WITH_CONDITION_SQL, table1, table2, c1, c2, conditionColumn, conditionValue);
    }

    public static String newInnerJoinQueryWith2Conditions(String table1, String table2, TableHelper.Column c1, TableHelper.Column c2, TableHelper.Column conditionColumn1, Object conditionValue1, TableHelper.Column conditionColumn2, Object conditionValue2) {
        return String.format(INNER_JOIN_WITH_2_CONDITIONS_SQL, table1, table2, c1, c2, conditionColumn1, conditionValue1, conditionColumn2, conditionValue2);
    }

    public static String newInnerJoinQueryWithSorting(String table1, String table2, TableHelper.Column c1, TableHelper.Column c2, TableHelper.Column sortingColumn) {
        return String.format(INNER_JOIN_WITH_SORTING_SQL, table1, table2, c1, c2, sortingColumn);
    }

}
