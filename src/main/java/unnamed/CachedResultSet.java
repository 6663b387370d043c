/*
 * Wraps a query result and keeps the values read from the current row as text in a map keyed by
 * column name or label, so repeated reads of one column go to the wrapped result only once. Every
 * getter checks the map first and otherwise reads through and stores the value's string form. The
 * update methods write only to the map, and each cursor move empties it so values never carry over
 * between rows.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Resultset that caches the column values of the current row
 * 
 */
public class CachedResultSet extends QueryResult {
    
    @Override
    public double getDoubleByLabel(String fieldLabel) {
        double value = 0d;
        // Labels and column names share one map, so a label spelled like a column name hits the
        // same entry.
        if (cache.containsKey(fieldLabel)) {
            value = Double.parseDouble( cache.get(fieldLabel) );
        } else {
            value = super.getDoubleByLabel(fieldLabel);
            // Concatenation gives Double's string form, which parseDouble reads back exactly, e.g.
            // 0.1 is stored as "0.1" and 1e10 as "1.0E10".
            cache.put(fieldLabel, value+"");
        }
        return value;
    }

    @Override
    public double getDouble(String columnName) {
        double value = 0d;
        if (cache.containsKey(columnName)) {
            value = Double.parseDouble(cache.get(columnName));
        } else {
            // The cached text is reparsed by whichever getter asks next. After getDouble stores
            // "5.0", getInt on the same name reads it as a decimal and truncates it.
            value = super.getDouble( columnName);
            cache.put(columnName, value+"");
        }
        return value;
    } 
    
    @Override
    public float getFloatByLabel(String fieldLabel) {
        float value = 0f;
        if (cache.containsKey(fieldLabel)) {
            value = Float.parseFloat( cache.get(fieldLabel) );
        } else {
            value = super.getFloatByLabel(fieldLabel);
            cache.put(fieldLabel, value+"");
        }
        return value;
    }
    
    @Override
    public float getFloat(String columnName) {
        float value = 0f;
        if (cache.containsKey(columnName)) {
            value = Float.parseFloat(cache.get(columnName));
        } else {
            value = super.getFloat(columnName);
            cache.put(columnName, value+"");
        }
        return value;
    }
    
    @Override
    public int getInt(String columnName) {
        
        int value = 0;
        
        if (cache.containsKey(columnName)) {
            String cached = cache.get(columnName);
            // A null entry, as getString stores when the wrapped result returns null, reads as 0
            // rather than being parsed.
            value = cached == null ? 0 : (int) Double.parseDouble(cached);
        } else {
            value = super.getInt(columnName);
            cache.put(columnName, value+"");
        }
        return value;
    }

    @Override
    public long getLong(String columnName) throws SQLException {
        long value = 0L;
        if (cache.containsKey(columnName)) {
            value = Long.parseLong(cache.get(columnName));
        } else {
            value = super.getLong(columnName);
            cache.put(columnName, value+"");
        }
        return value;
    }
    
    @Override 
    public String getString(String columnName) {
        String value = "";
        if (cache.containsKey(columnName)) {
            value = this.cache.get(columnName);
        } else {
            value = super.getString(columnName);
            // A null from the wrapped result is cached too, so later calls on this row return null
            // from the map without reading again.
            cache.put(columnName, value);
        }
        return value;
    }
    
    /**
     * Holds the current row only; keys are whatever name or label callers pass, and values are
     * text.
     */
    private final HashMap<String,String> cache = new HashMap<String,String>(); //columncache
    
    public CachedResultSet(ResultSet resultSet) {
        super(resultSet);
    }
    
    private void clearCache() {
        cache.clear();
    }
    
    @Override
    public void updateDouble(String columnName, double value) {
        // Only the map changes: later getters on this row return the new value, and it disappears
        // at the next cursor move.
        cache.put(columnName, value+"");
    }
    
    @Override
    public void updateFloat(String columnName, float value) {
        cache.put(columnName, value+"");
    }

    @Override
    public void updateLong(String columnName, long value) {
        cache.put(columnName, value+"");
    }
    
    @Override
    public void updateInt(String columnName, int value) {
        cache.put(columnName, value+"");
    }
    
    @Override
    public void updateString(String columnName, String value) {
        cache.put(columnName, value);
    }
    
    /**
     * Does nothing and does not call the wrapped result, so values given to the update methods
     * never leave the map.
     */
    @Override
    public void updateRow() {
    }
    
    @Override
    public void beforeFirst() {
        // Emptied before moving so that no value cached from the old row answers a read on the new
        // one.
        clearCache();        
        super.beforeFirst();
    }
    
    @Override
    public void afterLast() throws SQLException {
        clearCache();
        super.afterLast();
        
    }
    
    @Override
    public boolean first() {
        clearCache();
        return super.first();
    }
    
    @Override
    public boolean last() throws SQLException {
        clearCache();
        return super.last();
    }

    @Override
    public boolean next() {
        clearCache();
        return super.next();
    }
}
