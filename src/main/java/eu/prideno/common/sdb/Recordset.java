/*
 * Keeps a list of field names and rows of text cells in memory, holding the given lists
 * themselves, and exposes the row at an integer cursor. Every getter that takes a name finds the
 * column, reads the current row's text and converts it.
 */
package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;

import java.util.Currency;
import java.util.List;

/**
 * Rows held in memory with a cursor; values as text (null stays null).
 */
public class Recordset implements Record {
    protected final List<String> fields;
    protected final List<List<String>> rows;
    /**
     * The cursor starts at the first row and is never bounds-checked; callers test eof before
     * reading.
     */
    private int rowIndex = 0;

    public Recordset(List<String> fields, List<List<String>> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public void first() {
        rowIndex = 0;
    }

    public void next() {
        // Moves past the last row without complaint; eof then turns true, and any read throws
        // IndexOutOfBoundsException.
        rowIndex++;
    }

    public boolean eof() {
        return rowIndex >= rows.size();
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }

    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getFieldCount() {
        return fields.size();
    }

    @Override
    public String getFieldName(int index) {
        return fields.get(index);
    }

    @Override
    public int getFieldIndex(String name) {
        // Matching ignores case, and with duplicate names the first column wins, so "ID" finds a
        // field called "id".
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getValue(int index) {
        return rows.get(rowIndex).get(index);
    }

    @Override
    public String getValue(String name) {
        int index = getFieldIndex(name);
        if (index < 0) {
            // An unknown name fails loudly here instead of returning null, so null from a getter
            // always means the cell itself is null.
            throw new IllegalArgumentException("Field " + name + " not found");
        }
        return getValue(index);
    }

    @Override
    public int getInteger(String name) {
        String value = getValue(name);
        // A null cell gives 0, and non-numeric text throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    @Override
    public boolean getBoolean(String name) {
        String value = getValue(name);
        // "t", "TRUE" and "1" give true; null, "yes" and "0" give false.
        return "t".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    @Override
    public Currency getCurrency(String name) {
        String value = getValue(name);
        // Expects an ISO 4217 code such as "EUR"; an unknown code makes Currency.getInstance throw
        // IllegalArgumentException.
        return value == null ? null : Currency.getInstance(value);
    }

    @Override
    public Money getMoney(String name) {
        String value = getValue(name);
        return value == null ? null : Money.parse(value);
    }

    @Override
    public DateTime getDateTime(String name) {
        String value = getValue(name);
        // Accepts anything DateTime's parser does, so a bare date gives midnight.
        return value == null ? null : new DateTime(value);
    }
}
