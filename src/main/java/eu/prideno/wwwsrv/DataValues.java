/*
 * Provides the values that document templates look up by key: a case-insensitive string map whose
 * get() falls back to computed values when a key is not stored. Keys with the "lang:" prefix are
 * resolved through the server's translators, with the language chosen from the session or the
 * Accept-Language header and cached for the object's lifetime. Keys with the session prefixes are
 * read from the session's values, permissions, persistent data or @Published getters found by
 * reflection. In design mode, forEach also lists those session-derived keys. A "lang:new" tag can
 * rewrite the template line in its source file with a fresh translation symbol, using the file,
 * line and span set by setDesignTimeList and setDesignTimePosition.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.common.utils.StringUtils;
import eu.prideno.wwwsrv.annotations.Published;
import eu.prideno.wwwsrv.sessions.BaseSession;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**Specialized string map used to return data values in document templates. */
public class DataValues extends TreeMap<String, String> {

    /**
     * May be null; session-prefixed lookups then throw or return null, depending on the provider.
     */
    private final BaseSession session;
    private final BaseHttpExchange httpExchange;

    /** Design-time (line number is 0-based)*/
    private int designTimeLine;
    /**
     * Set only when the list is file-based and the server is in design mode; its null check in
     * provideLanguageSupportValue gates the "lang:new" rewrite.
     */
    private File designTimeFile;
    private StringList designTimeList;
    /**
     * designTimeStart is the index of '@' in the tag and designTimeEnd is the index of its closing
     * brace, inclusive, as the line rebuild in newTranslatorEntry shows.
     */
    private int designTimeStart;
    private int designTimeEnd;
    /**
     * Reset to null by each setDesignTimePosition call and holds the rewritten text after a
     * successful "lang:new" replacement.
     */
    String updatedLine = null;

    public static final String LANG_PREFIX = "lang:";

    //keys related to sessions
    public static final String HTTP_SESSION_VALUES = "http:session:values:";
    public static final String HTTP_SESSION_PERSISTENT = "http:session:persistent:";
    public static final String HTTP_SESSION_PERMISSION = "http:permission:";
    public static final String HTTP_SESSION = "http:session:";

    /**
     * Replaces a "@{lang:new ...}" tag at the current design-time position with
     * "@{lang:<symbol>}", defines the symbol as value in every translator, and saves the file. It
     * silently does nothing unless the list, the line and the exact "@{lang:new" text at
     * designTimeStart are all present.
     */
    private void newTranslatorEntry(String value)
    {
        if (designTimeList == null)
            return;
        if (designTimeList.count() <= designTimeLine)
            return;
        String line = designTimeList.get(designTimeLine);
        // The length check keeps substring from going past the end of a short line.
        if (designTimeStart + 10 >= line.length() || !line.substring(designTimeStart, designTimeStart + 10).equals("@{lang:new"))
            return;
        //assume default (e.g en) translator contains a valid symbol for sure
        BaseTranslator enTranslator = httpExchange.webServer.getTranslator("en");
        if(enTranslator == null)
        {
            Log.warning("No default translator found");
            return;
        }
        //pick a random symbol not yet defined
        String symbol;
        // Draws random hex symbols until the "en" translator has no translation for one. The "en"
        // translator stands in for all translators here.
        while (true) {
            symbol = StringUtils.secureRandomHex(3);
            if (enTranslator.translate(symbol) == null)
                break;
        }
        StringBuilder sb = new StringBuilder();
        // Example: "ab@{lang:new Hello}cd" with start 2 and end 18 (the '}') keeps "ab", appends
        // the new tag, then appends substring(19) = "cd".
        if (designTimeStart > 0)
            sb.append(line.substring(0, designTimeStart));
        sb.append("@{lang:" + symbol + "}");
        if (designTimeEnd < line.length())
            sb.append(line.substring(designTimeEnd + 1));
        for (BaseTranslator translator : httpExchange.webServer.getTranslators()) {
            translator.define(symbol, value);
        }
        updatedLine = sb.toString();
        designTimeList.set(designTimeLine, updatedLine);
        try {
            // A failed save is only logged; the translators and the in-memory list keep the new
            // symbol.
            designTimeList.saveToFile(designTimeFile);
        } catch (IOException ex) {
            Log.warning("Error while updating gx translation in design time", ex);
        }
    }
    /** Utility to handle named data collections.
     * Whenever the template is intended to display a collection of data it can be handy to use a respective
     * non-transient data collection.
     * This helper class is made for inline collections where elements are entered within the values properties of a template.
     */
    public class DataValueCollection
    {
        /**
         * Index of the current record; -1 until the first addRecord, so set() before it throws.
         */
        int rowId = -1;
        String name;
        /** Instantiates a new collection
         *
         * @param  name Base name for the collection (prefix of each collection item ID)
         */
        public DataValueCollection(String name)
        {
            // Writes count "0" at once so an empty collection still has a "$$count" key.
            this.name = name;
            //ensure the collection is created at once
            put(name + ":$$count", "0");
        }
        /** Set item value
         *
         * @param key itemID (suffix appended to collection base name)
         * @param value Item Value
         * @return Current collection : collection.set(...).set(..);
         */
        public DataValueCollection set(String key, String value)
        {
            if (rowId < 0)
                throw new RuntimeException("No record created yet. Use 'addRecord'");
            // Example: inlineCollection("items").addRecord().set("title","A") stores
            // "items:title:0" = "A".
            put(name + ":" + key + ":" + String.valueOf(rowId), value);
            return this;
        }
        /** Adds a new collection item, which will become the current item.
         * Next calls to the "set" method will set this newly added item's values.
         *
         * @return Current collection : collection.addRecord().set(...).set(..);
         */
        public DataValueCollection addRecord()
        {
            rowId++;
            // The count is rowId + 1: after the second addRecord, rowId is 1 and "items:$$count"
            // is "2".
            put(name + ":$$count", String.valueOf(rowId + 1));
            return this;
        }
    }
    /** Creates a inline collection.
     * This method is a optional utility to handle named collections data.
     * @param name Collection base name.
     * @return the new collection to be filled with data values
     */
    public DataValueCollection inlineCollection(String name) {
        return new DataValueCollection(name);
    }

    public DataValues(BaseSession session, BaseHttpExchange httpExchange) {
        // Case-insensitive ordering makes "Title" and "title" the same key for put and get.
        super(String::compareToIgnoreCase);
        this.session = session;
        this.httpExchange = httpExchange;
    }

    public void put(String key, int value) {
        put(key, "" + value);
    }

    public void put(String key, boolean value) {
        put(key, value ? "true" : "false");
    }

    @Override
    public String get(Object key) {
        String keyString;
        if (key == null)
            keyString = "null";
        else if (key instanceof String)
            keyString = (String) key;
        else
            keyString = key.toString();
        // Only on a miss are the dynamic providers tried. The prefix tests below are
        // case-sensitive even though stored keys are not.
        String value = super.get(key);
        if (value == null) {
            //accepted dynamically feeded values:
            // - language support
            // - session values
            // - session persistent data
            // - session permissions
            // - session properties
            if (keyString.startsWith(LANG_PREFIX))
                return provideLanguageSupportValue(keyString.substring(LANG_PREFIX.length()));
            else if (keyString.startsWith(HTTP_SESSION_VALUES))
                return provideSessionValue(keyString.substring(HTTP_SESSION_VALUES.length()));
            else if (keyString.startsWith(HTTP_SESSION_PERMISSION)) {
                // The values and persistent prefixes both begin with "http:session:", so they and
                // "http:session:class" must be tested before the generic HTTP_SESSION branch,
                // which would otherwise swallow them.
                return provideSessionPermission(keyString.substring(HTTP_SESSION_PERMISSION.length()));
            } else if (keyString.startsWith(HTTP_SESSION_PERSISTENT)) {
                return provideSessionPersistentValue(keyString.substring(HTTP_SESSION_PERSISTENT.length()));
            } else if (keyString.equals("http:session:class")) {
                return session.getClass().getSimpleName();
            } else if (keyString.startsWith(HTTP_SESSION))
                return provideSessionProperty(keyString.substring(HTTP_SESSION.length()));
            else
            {
                //Some keys inside the values may be left blank by definition
                if (keyString.endsWith("::group"))
                    return null;
                return null;
            }
        }
        return value;
    }
    @Override public void forEach(BiConsumer<? super String,? super String> action)
    {
        // Merges stored entries with the session-derived ones and sorts them case-insensitively.
        // Because buildDesignTimeKeySet throws outside design mode, forEach does too.
        Stream.concat(entrySet().stream(),buildDesignTimeKeySet())
            .sorted((o1,o2)->o1.getKey().compareToIgnoreCase(o2.getKey()))
            .forEachOrdered(t->action.accept(t.getKey(), t.getValue()));
    }
    private String provideSessionValue(String key) {
        if (session != null) {
            return session.getSessionValues().get(key);
        } else
            throw new RuntimeException("Session object isn't accessible");
    }

    private String provideSessionPermission(String key) {
        if (session != null) {
            // A missing permission yields null rather than "0", so it reads the same as an absent
            // key.
            return session.hasPermission(key) ? "1" : null;
        } else
            throw new RuntimeException("Session object isn't accessible");
    }

    private String provideSessionPersistentValue(String key) {
        // Persistent data needs a PersistentSession; a plain session, like a null one, makes the
        // lookup throw.
        if (session != null && (session instanceof PersistentSession)) {
            PersistentSession ps = (PersistentSession) session;
            return ps.getPersistent(key);
        } else
            throw new RuntimeException("Session doesn't implement the PersistentSession interface");
    }

    /**
     * Cache filled by checkSelectedTranslator; the three fields are set together, or none is.
     */
    String selectedLanguageSymbol = null;
    String selectedLanguageName = null;
    BaseTranslator selectedTranslator = null;

    /**
     * Returns at once once a translator is cached. If loading the language map fails, or the
     * chosen symbol is not in it, nothing is cached and the next call tries again.
     */
    private void checkSelectedTranslator() {
        if (selectedTranslator != null)
            return;
        Map<String, String> supportedLanguagesMap = null;
        try {
            supportedLanguagesMap = httpExchange.webServer.getSupportedLanguagesMap();
        } catch (java.io.IOException e) {
            Log.error("Error while loading the supported languages", e);
        }
        if (supportedLanguagesMap == null)
            return;

        String symbol = null;
        if (session != null) {
            // The session's language symbol is read under the session's lock.
            synchronized (session) {
                symbol = session.getLanguageSymbol();
            }
            if (symbol == null)
                symbol = getBestLanguage(supportedLanguagesMap);
        } else
            symbol = getBestLanguage(supportedLanguagesMap);
        if (symbol != null && supportedLanguagesMap.containsKey(symbol)) {
            selectedLanguageName = supportedLanguagesMap.get(symbol);
            selectedLanguageSymbol = symbol;
            selectedTranslator = httpExchange.webServer.getTranslator(symbol);
        }
    }

    private String provideLanguageSupportValue(String key) {
        //redirection to appropriate translation
        if (key.startsWith("selected:")) {
            checkSelectedTranslator();
            // Strips "selected:" (9 chars). Only "symbol" and "name", each optionally followed by
            // ":0", are answered; anything else gives null.
            key = key.substring(9);
            if (key.equalsIgnoreCase("symbol") || key.equalsIgnoreCase("symbol:0"))
                return selectedLanguageSymbol;
            if (key.equalsIgnoreCase("name") || key.equalsIgnoreCase("name:0"))
                return selectedLanguageName;
            return null;
        } else if (key.startsWith("list:")) {
            key = key.substring(5);
            BaseTranslator[] translators = httpExchange.webServer.getTranslators();
            if (key.equals("$$count"))
                return "" + translators.length;
            // Example: "list:symbol:2" leaves "symbol:2", giving kv = ["symbol","2"] and
            // translators[2].getSymbol(). A bad index or a non-number is caught and gives null.
            String[] kv = key.split(":");
            if (kv.length != 2)
                return null;
            try {
                int index = Integer.parseInt(kv[1]);
                if (kv[0].equalsIgnoreCase("symbol"))
                    return translators[index].getSymbol();
                if (kv[0].equalsIgnoreCase("name"))
                    return translators[index].getName();
                return null;
            } catch (Exception ex) {
                return null;
            }
        } else if (key.startsWith("new ") && httpExchange.webServer.designMode && designTimeFile != null) {
            // "new Hello" becomes " Hello" after substring(3), then "Hello" after trim. The text
            // itself is returned so the page still shows it while the file is rewritten.
            key = key.substring(3).trim();
            if (key.endsWith(":0"))
                key = key.substring(0, key.length() - 2);
            newTranslatorEntry(key);
            return key;
        }
        //redirection or normal translation
        if (key.endsWith(":0"))
            key = key.substring(0, key.length() - 2);
        checkSelectedTranslator();
        return selectedTranslator == null ? null : selectedTranslator.translate(key);
    }

    /**
     * Returns the first Accept-Language entry whose base language is supported, in header order; q
     * weights are ignored. Example: "de-CH;q=0.9,en;q=0.8" tries "de", then "en".
     */
    private String getBestLanguage(Map<String, String> supportedLanguagesMap) {
        String acceptedLanguages = httpExchange.requestHeaders.get("Accept-Language");

        //will return the first possible
        if (acceptedLanguages != null) {
            String[] langs = acceptedLanguages.split(",");
            for (String lang : langs) {
                String k = lang.split(";", 2)[0].trim();
                if (k.contains("-"))
                    k = k.split("-", 2)[0];
                if (supportedLanguagesMap.containsKey(k))
                    return k;
            }
        }
        //otherwise use the first translator in the list
        //TODO maybe a "absolute" default language should be configurable
        BaseTranslator[] list = httpExchange.webServer.getTranslators();
        if (list == null || list.length == 0)
            return null;
        return list[0].getSymbol();
    }
    TreeMap<String, Method> sessionProperties = null;
    private String provideSessionProperty(String key) {
        if (session == null) {
            Log.warning("Session not present to feed session value " + HTTP_SESSION + key);
            return null;
        }
        if (sessionProperties == null)
            scanSessionForProperties();
        // Example: "Roles:admin" splits into property "Roles" and scope "admin". With a limit of
        // 3, anything after a second colon is ignored.
        String[] nameScope = key.split(":", 3);
        key = nameScope[0];
        String scope = nameScope.length > 1 ? nameScope[1] : null;
        try {
            Method m = sessionProperties.get(nameScope[0]);
            if (m == null)
                return null;
            Object v = m.invoke(session);
            if (v == null)
                return null;
            // A Map-valued property is indexed by the scope. A missing entry, or a null scope,
            // gives the string "null" through String.valueOf, not null.
            if(v instanceof Map)
                return String.valueOf(((Map)v).get(scope));
            else
                return String.valueOf(v);
        } catch (Exception ex) {
            // Reflection failures are rethrown with the current document attached for context.
            throw new RuntimeException("Published session property '" + key + "' is inaccessible - " + httpExchange.getDocument(), ex);
        }
    }
    void setDesignTimeList(StringList list) {
        // A list that is not file-based is ignored and leaves the previous design-time list in
        // place.
        if(!(list instanceof FileBasedStringList))
            return;
        designTimeList = list;
        if (httpExchange.webServer.designMode && (list instanceof FileBasedStringList))
            designTimeFile = ((FileBasedStringList) list).getFile();
        else
            designTimeFile = null;
    }

    /**
     * Must be called for each tag before get() so a "lang:new" rewrite targets the right line and
     * span.
     */
    void setDesignTimePosition(int line, int start, int end) {
        designTimeLine = line;
        designTimeStart = start;
        designTimeEnd = end;
        updatedLine = null;
    }
    /**
     * Maps published, parameterless public methods by property name, case-insensitively. "getName"
     * becomes "Name"; "isAdmin" becomes "Admin" only when it returns primitive boolean. When two
     * methods give the same name, the later one in getMethods order wins.
     */
    private void scanSessionForProperties()
    {
        if(session!=null)
        {
            sessionProperties = new TreeMap<>(String::compareToIgnoreCase);
            for(Method m : session.getClass().getMethods())
                if(m.isAnnotationPresent(Published.class) && m.getParameterCount()==0 && m.getReturnType()!=null)
                {
                    String name = m.getName();
                    if(name.startsWith("get"))
                        name = name.substring(3);
                    else if(name.startsWith("is") && m.getReturnType()==boolean.class)
                        name = name.substring(2);
                    sessionProperties.put(name, m);
                }
        }
    }

    /**
     * Lists the session-derived keys that get() can resolve. A session value or persistent value
     * whose key matches a stored entry is passed to forEach alongside it. Without a session the
     * stream is empty.
     */
    private Stream<Map.Entry<String, String>> buildDesignTimeKeySet()
    {
        if(!httpExchange.webServer.designMode)
            throw new RuntimeException("Listing data collection values is not allowed in server run-time mode");
        ArrayList<Map.Entry<String, String>> keys = new ArrayList();
        if(session!=null)
        {
            session.getSessionValues().forEach((t,u)->{
                keys.add(new AbstractMap.SimpleImmutableEntry<>(HTTP_SESSION_VALUES+t, u));});
            session.getSessionPermissions().forEach(p->
                                             keys.add(new AbstractMap.SimpleImmutableEntry<>(HTTP_SESSION_PERMISSION+p,"1")));
            if(session instanceof PersistentSession)
            {
                PersistentSession ps = (PersistentSession)session;
                ps.getPersistentValues().forEach((t,u)->
                               keys.add(new AbstractMap.SimpleImmutableEntry<>(HTTP_SESSION_PERSISTENT+t, u)));
            }
            if(sessionProperties==null)
                scanSessionForProperties();
            sessionProperties.forEach((t,u)-> {
                    // A getter that throws is listed as "inaccessible: " followed by the exception
                    // class name, instead of aborting the listing.
                    String value = "inaccessible: ";
                    try
                    {
                        value = String.valueOf(u.invoke(session));
                    }
                    catch(Exception ex)
                    {
                        value += ex.getClass().getName();
                    }
                    keys.add(new AbstractMap.SimpleImmutableEntry<>(HTTP_SESSION + t, value));});

        }

        return keys.stream();
    }
}
