package eu.prideno.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import eu.prideno.common.data.DateTime;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Utility to perform common Google JSON
 * functions.
 */
public class GsonUtils {

    /**
     * Create custom DateTime serializer that
     * converts a date time into an ISO-8601
     * string that includes both date and
     * time.
     */
    public static final JsonSerializer<DateTime> DATETIME_SERIALIZER = (DateTime t, Type type, JsonSerializationContext jsc) -> {
        // Gson writes JSON null itself before calling a registered serializer, so t is not null
        // here.
        return jsc.serialize(t.toString(false));
    };

    /**
     * Create a custom DateTime deserializer
     * that converts back both ISO-8601 date+time
     * strings into a DateTime object and also
     * arbitrary JSON adapters in case an object
     * format is found.
     */
    public static final JsonDeserializer<DateTime> DATETIME_DESERIALIZER = (JsonElement je, Type type, JsonDeserializationContext jdc) -> {
        if (je == null || je.isJsonNull()) {
            return null;
        } else if (je.isJsonObject()) {
            // Deserializing into DateTimeAdapter uses Gson's reflective adapter rather than this
            // deserializer, so there is no recursion. Keys missing from the object stay 0.
            return ((DateTimeAdapter) jdc.deserialize(je, DateTimeAdapter.class)).toDateTime();
        } else if (je.isJsonPrimitive()) {
            // JSON numbers and booleans are primitives too. getAsString turns them into text, and
            // that text is handed to the DateTime constructor.
            return new DateTime(je.getAsString());
        } else {
            // JSON arrays end up here.
            throw new RuntimeException("DateTime format error. Expected ISO-8601 string");
        }
    };

    /**
     * Default GSON instance to reuse everywhere.
     */
    public static final Gson DEFAULT_GSON = newGson(true);

    /**
     * New gson configured with built-in and
     * custom serializers and deserializers.
     * @param prettyOutput Whether to pretty-print the output or not
     * @return New gson instance
     */
    public static Gson newGson(boolean prettyOutput) {
        if(prettyOutput) {
            // Pretty printing makes DEFAULT_GSON, toJson and toFile produce multi-line output.
            return newGsonBuilder().setPrettyPrinting().create();
        } else {
            return newGsonBuilder().create();
        }
    }
    
    /**
     * New gson configured with built-in and
     * custom serializers and deserializers.
     * @return New gson builder
     */
    private static GsonBuilder newGsonBuilder() {
        // Each call registers one direction: the serializer is used for writing and the
        // deserializer for reading. DEFAULT_GSON is declared after both adapter fields. Static
        // fields initialize in textual order, and a null adapter would fail here.
        return new GsonBuilder()
                .registerTypeAdapter(DateTime.class, DATETIME_SERIALIZER)
                .registerTypeAdapter(DateTime.class, DATETIME_DESERIALIZER);
    }
    
    /**
     * Read JSON file
     * @param <T> Generic return type
     * @param fileName JSON file path
     * @param aClass Class being read
     * @return Deserialized object
     * @throws IOException 
     */
    public static <T> T fromFile(String fileName, Class<T> aClass) throws IOException {
        return fromFile(new File(fileName), aClass);
    }
    
    /**
     * Read JSON file
     * @param <T> Generic return type
     * @param file JSON file object
     * @param aClass Class being read
     * @return Deserialized object
     * @throws IOException 
     */
    public static <T> T fromFile(File file, Class<T> aClass) throws IOException {
        try (
                FileInputStream fis = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(fis, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(reader);
                ) {
            // The file is decoded as UTF-8 whatever the platform default. An empty file makes Gson
            // return null.
            return DEFAULT_GSON.fromJson(br, aClass);
        }
    }
    
    /**
     * Read JSON file
     * @param <T> Generic return type
     * @param fileName JSON file path
     * @param type Type of return
     * @return Deserialized object
     * @throws IOException 
     */
    public static <T> T fromFile(String fileName, Type type) throws IOException {
        return fromFile(new File(fileName), type);
    }
    
    /**
     * Reads a file containing JSON content
     * @param <T> Generic return type
     * @param file JSON file in fs
     * @param type Expected return type
     * @return Deserialized object
     * @throws IOException 
     */
    public static <T> T fromFile(File file, Type type) throws IOException {
        try (
                FileInputStream fis = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(fis, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(reader);
                ) {
            // Use this overload for generic targets such as a TypeToken of List<X>. The result is
            // cast to T unchecked.
            return DEFAULT_GSON.fromJson(br, type);
        }
    }
    
    /**
     * Stringify a given object to a file. The file is overwritten. Pretty print is enabled by default.
     * @param file Destination file
     * @param object Object to stringify
     * @throws IOException 
     */
    public static void toFile(File file, Object object) throws IOException {
        // FileOutputStream truncates the file on open, so a failure midway leaves it partial.
        // Closing bw flushes the buffered JSON.
        try (
                FileOutputStream fos = new FileOutputStream(file);
                OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                BufferedWriter bw = new BufferedWriter(writer);
                ) {
            DEFAULT_GSON.toJson(object, bw);
        }
    }
    
    /**
     * Stringify the given object using the default GSON instance.
     * @param obj Object to stringirfy
     * @see #DEFAULT_GSON
     * @return JSON string object
     */
    public static String toJson(Object obj) {
        return DEFAULT_GSON.toJson(obj);
    }
    
    /**
     * Gson adapter for DateTimes.
     */
    static class DateTimeAdapter {
        
        /**
         * Year
         */
        int year;
        
        /**
         * Month
         */
        int month;
        
        /**
         * Day
         */
        int day;
        
        /**
         * Hour
         */
        int hour;
        
        /**
         * Minute
         */
        int minute;
        
        /**
         * Second
         */
        int second;
        
        /**
         * Millisecond
         */
        int millisecond;
        
        /**
         * Converts the adapted dto into a datetime
         * object value.
         */
        DateTime toDateTime() {
            // Fields missing from the JSON reach the DateTime constructor as 0.
            return new DateTime(year, month, day, hour, minute, second, millisecond);
        }
    }

}
