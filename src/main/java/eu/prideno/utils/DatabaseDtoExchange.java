package eu.prideno.utils;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;
import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.Record;
import eu.prideno.common.sdb.Recordset;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Converts dto classes extracted from the Web service into an easy
 * serialized representation and then back into the java object
 * representation.
 */
public class DatabaseDtoExchange {

    private static final Map<String, List<Field>> knownClasses = new ConcurrentHashMap<>();

    /**
     * Inflates a dto class from a database record
     *
     * @param rs     Database recordset set to the correct
     *               record.
     * @param aClass Class that maps to the recordset.
     * @return Inflated class
     */
    public static <T> T fromDatabase(Record rs, Class<T> aClass) {
        try {
            // getConstructor only finds a public no-arg constructor. Any failure, including
            // setting a field, is wrapped in RuntimeException.
            T t = aClass.getConstructor().newInstance();
            setFieldsFromRecord(aClass, rs, t);
            return t;
        } catch (Exception ex) {
            throw new RuntimeException("Could not serialize " + aClass.getName(), ex);
        }
    }

    private static void setFieldsFromRecord(Class aClass, Record rs, Object instance) throws IllegalArgumentException, SecurityException, IllegalAccessException {
        for (Field f : aClass.getDeclaredFields()) {
            String fieldName = f.getName();
            // Only non-static fields whose names the record contains are set. The rest keep the
            // values left by the constructor.
            if (rs.getFieldIndex(fieldName) >= 0 && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                Class<?> type = f.getType();
                // Primitive fields use typed getters, because Field.set on a primitive accepts
                // only the matching wrapper type.
                if (type == int.class) {
                    f.set(instance, rs.getInteger(fieldName));                    // int primitive
                } else if (type == boolean.class) {
                    f.set(instance, rs.getBoolean(fieldName));                    // boolean primitive
                } else if (type == Currency.class) {
                    f.set(instance, rs.getCurrency(fieldName));                   // Currency
                } else if (type == Money.class) {
                    f.set(instance, rs.getMoney(fieldName));                      // Money
                } else if (type == DateTime.class) {
                    f.set(instance, rs.getDateTime(fieldName));                   // DateTime
                } else {
                    // The raw value's runtime type must be assignable to the field, or Field.set
                    // throws IllegalArgumentException.
                    f.set(instance, rs.getValue(fieldName));                      // other (primitives, references)
                }
            }
        }
        // Recurses up to Object so inherited fields are filled too. A field shadowed by the same
        // name in a subclass is set at both levels.
        Class c = aClass.getSuperclass();
        if (c != null) {
            setFieldsFromRecord(c, rs, instance);
        }
    }

    /**
     * Deflates a dto class with its fields converted into an easy serialized
     * representation and arranged by fields name.
     *
     * @param obj Java object to deflate.
     * @return Map of the obj fields arranged by name.
     */
    public static Map<String, Object> toValueMap(Object obj) {
        Class aClass = obj.getClass();
        try {
            // Keys sort and match case-insensitively, so "Name" and "name" collapse into one
            // entry. Only the runtime class's own declared fields are read, statics included and
            // superclass fields excluded.
            TreeMap<String, Object> map = new TreeMap<>(String::compareToIgnoreCase);
            for (Field f : aClass.getDeclaredFields()) {
                f.setAccessible(true);
                String fieldName = f.getName();
                map.put(fieldName, f.get(obj));
            }
            return map;
        } catch (Exception ex) {
            throw new RuntimeException("Could not deserialize " + aClass.getName(), ex);
        }
    }

    /**
     * Inflates a dto class from its fields arranged by fields name.
     *
     * @param values Recordset with the obj arranged as a map.
     * @param aClass Type of the unserialized object.
     * @return New instance of the given type filled with the values.
     */
    public static <T> T toObject(Map<String, ? extends Object> values, Class<T> aClass) {
        try {
            // Class.newInstance needs an accessible no-arg constructor.
            T instance = aClass.newInstance();
            toObject(instance, values);
            return instance;
        } catch (Exception ex) {
            throw new RuntimeException("Could not serialize " + aClass.getName(), ex);
        }
    }

    /**
     * Fills out a dto object from its fields arranged by fields name.
     *
     * @param obj Object to fill out
     * @param values Recordset with the obj arranged as a map.
     */
    public static void toObject(Object obj, Map<String, ? extends Object> values) {
        Class aClass = obj.getClass();
        try {
            // Only the object's own declared fields are visited, not inherited ones.
            for (Field f : aClass.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                String fieldName = f.getName();
                // A field absent from the map is reset to 0, false or null rather than left
                // unchanged.
                Object value = values.get(fieldName);
                Class<?> type = f.getType();
                if (type == int.class) {
                    if (value == null || (value instanceof String && ((String) value).isEmpty())) {
                        f.set(obj, 0);
                    } else {
                        // Going through String.valueOf lets both Integer 5 and "5" work. "5.0"
                        // throws NumberFormatException.
                        f.set(obj, parseInt(String.valueOf(value)));                    // int primitive
                    }
                } else if (type == boolean.class) {
                    if (value == null || (value instanceof String && ((String) value).isEmpty())) {
                        f.set(obj, false);
                    } else {
                        // Only "t", "true", "yes" and "1" in any case are true. Every other text,
                        // such as "y", is false.
                        f.set(obj, parseBoolean(String.valueOf(value)));                    // boolean primitive
                    }
                } else if (type == Currency.class) {
                    if (value == null || (value instanceof String && ((String) value).isEmpty())) {
                        f.set(obj, null);                  // Currency
                    } else if (value instanceof Currency) {
                        f.set(obj, value);
                    } else {
                        // Expects an ISO 4217 code such as "EUR". An unknown code throws
                        // IllegalArgumentException.
                        f.set(obj, parseCurrency(String.valueOf(value)));                  // Currency
                    }
                } else if (type == Money.class) {
                    if (value == null || (value instanceof String && ((String) value).isEmpty())) {
                        f.set(obj, null);                  // Money
                    } else if (value instanceof Money) {
                        f.set(obj, value);
                    } else {
                        f.set(obj, parseMoney(String.valueOf(value)));                  // Money
                    }
                } else if (type == DateTime.class) {
                    if (value == null || (value instanceof String && ((String) value).isEmpty())) {
                        f.set(obj, null);                    // DateTime
                    } else if (value instanceof DateTime) {
                        f.set(obj, value);
                    } else {
                        f.set(obj, parseDateTime(String.valueOf(value)));                   // DateTime
                    }
                } else {
                    if (value == null) {
                        f.set(obj, null);                      // other (primitives, references)
                    } else if (value instanceof String || type != String.class) {
                        f.set(obj, value);                      // other (primitives, references)
                    } else {
                        f.set(obj, String.valueOf(value));                      // other (primitives, references)
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("Could not deserialize " + aClass.getName(), ex);
        }
    }

    /**
     * Deflates a dto class with its fields converted into an easy serialized
     * representation and arranged by fields name.
     *
     * @param list Java object to deflate.
     * @param clazz Class to work with
     * @param deepDive If to analyze child references (slower)
     * @param <T> Class being deflated
     * @return Recordset bound to the list of T
     */
    public static <T> Recordset toRecordset(List<T> list, Class<T> clazz, boolean deepDive) {
        if (deepDive) {
            // deepDive=true always throws.
            throw new UnsupportedOperationException("Deep dive in \"toRecordset\" is not yet supported");
        }
        try {
            DynamicRecordset rs = new DynamicRecordset();
            // The same array drives both the header and the cells, so columns stay aligned.
            // getDeclaredFields has no guaranteed order, however, and static fields become columns
            // too.
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                String fieldName = f.getName();
                rs.addField(fieldName);
            }
            for (Object item : list) {
                rs.addRow();
                for (Field f : fields) {
                    Class<?> type = f.getType();
                    if (type == int.class) {
                        rs.addCell(f.getInt(item));                    // int primitive
                    } else if (type == boolean.class) {
                        rs.addCell(f.getBoolean(item));                    // boolean primitive
                    } else if (type == Money.class) {
                        rs.addCell((Money) f.get(item));                      // Money
                    } else if (type == DateTime.class) {
                        rs.addCell((DateTime) f.get(item));                   // DateTime
                    } else {
                        Object value = f.get(item);
                        if(value == null) {
                            // The cast selects the String overload of addCell for a null cell.
                            rs.addCell((String) null);
                        } else {
                            rs.addCell(value.toString());                 // other (primitives, references)
                        }
                    }
                }
            }
            return rs;
        } catch (Exception ex) {
            throw new RuntimeException("Could not deserialize the list of " + clazz.getName(), ex);
        }
    }

    private static int parseInt(String value) {
        return Integer.parseInt(value);
    }

    private static boolean parseBoolean(String value) {
        return value.equalsIgnoreCase("t") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("1");
    }

    private static Currency parseCurrency(String value) {
        return Currency.getInstance(value);
    }

    private static Money parseMoney(String value) {
        return Money.parse(value);
    }

    /**
     * The return type is Object because the result only feeds Field.set.
     */
    private static Object parseDateTime(String value) {
        return new DateTime(value);
    }

}
