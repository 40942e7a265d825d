/*
 * Mutable recordset that grows the very lists it hands to its parent. Every added field, row and
 * cell is therefore visible at once through the inherited cursor and getters.
 */
package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;

import java.util.ArrayList;

/**
 * A recordset built in code: fields first, then rows filled cell by cell.
 */
public class DynamicRecordset extends Recordset {

    public DynamicRecordset() {
        super(new ArrayList<>(), new ArrayList<>());
    }

    public void addField(String name) {
        fields.add(name);
    }

    public void addRow() {
        rows.add(new ArrayList<>());
    }

    public void addCell(String value) {
        // Appends to the most recent row; calling it before any addRow throws
        // IndexOutOfBoundsException. The number of cells is not checked against the number of
        // fields.
        rows.get(rows.size() - 1).add(value);
    }

    public void addCell(int value) {
        addCell(String.valueOf(value));
    }

    public void addCell(boolean value) {
        addCell(String.valueOf(value));
    }

    public void addCell(Money value) {
        // A null value stays a null cell rather than the text "null".
        addCell(value == null ? null : value.toString());
    }

    public void addCell(DateTime value) {
        addCell(value == null ? null : value.toString());
    }
}
