/*
 * Declares a JDBC ResultSet extension that adds row control (advance, release), column, row and
 * field counts, and string, text, double and float accessors by index or by column name, some of
 * which take a number of decimal places to round to.
 */
package unnamed;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A JDBC result set with additional accessors.
 */
public interface DbResultSet extends ResultSet {

    void release();

    void advance();

    int getColumnTotal();
    int getRowTotal();
    int getFieldCount();
    /**
     * The SQLException-declaring accessors need a try or throws at the call site, while getTextAt,
     * getTextByName and the name-based numeric accessors declare no checked exception.
     */
    String getStringAt(int index) throws SQLException;

    String getStringByName(String name) throws SQLException;

    String getStringAtOrNull(int index) throws SQLException;

    String getStringByNameOrNull(String name) throws SQLException;

    String getTextAt(int index);

    String getTextByName(String name);

    double getDoubleAt(int index, int roundOffDecimalPlaces) throws SQLException;
    double getDoubleByName(String name, int roundOffDecimalPlaces);
    double getDoubleByNameSafe(String name);
    double getDoubleValue(int index) throws SQLException;

    float getFloatAt(int index, int roundOffDecimalPlaces) throws SQLException;
    float getFloatByName(String name, int roundOffDecimalPlaces);
    float getFloatValue(int index) throws SQLException;
    float getFloatByNameSafe(String name);

}
