/*
 * Read contract for the row under a cursor: fields by position or by name, the current row's
 * index, and each value either as raw text or converted to a number, flag, currency, money or
 * date-time.
 */
package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;

import java.util.Currency;

/**
 * One row of named fields, values held as text.
 */
public interface Record {
    int getFieldCount();

    String getFieldName(int index);

    int getFieldIndex(String name);

    int getRowIndex();

    String getValue(int index);

    String getValue(String name);

    int getInteger(String name);

    boolean getBoolean(String name);

    Currency getCurrency(String name);

    Money getMoney(String name);

    DateTime getDateTime(String name);
}
