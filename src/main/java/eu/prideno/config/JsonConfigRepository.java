/*
 * Loads configuration objects from JSON files and caches one instance per class. get takes a base
 * file name from ConfigFile or the class name, probes the local directory and then the shared one,
 * and parses the first existing file with GsonUtils. If no file exists, it builds a default
 * instance. Either result is cached, so each class is resolved only once.
 */
package eu.prideno.config;

import eu.prideno.common.logging.Log;
import eu.prideno.utils.GsonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class JsonConfigRepository {
    /**
     * Keyed by the requested class. Entries are never removed, so get does not see file changes
     * made after its first call for a class.
     */
    public static final Map<Class<?>, Object> CONFIG_REPOSITORY = new HashMap<>();
    public static final File CONFIG_DIR = new File("config");
    public static final File LOCAL_CONFIG_DIR = new File("config");
    public static final File SHARED_CONFIG_DIR = new File("/dgs/shared/config");

    @SuppressWarnings("unchecked")
    public synchronized static <T> T get(Class<T> tClass) {
        if (tClass == null)
            throw new RuntimeException("Configuration class is null");

        Object obj = CONFIG_REPOSITORY.get(tClass);
        if (obj == null) {
            String baseFileName;
            if (tClass.isAnnotationPresent(ConfigFile.class))
                baseFileName = tClass.getAnnotation(ConfigFile.class).value();
            else
                baseFileName = (tClass.getSimpleName() + "$$").replace("Config$$", "").replace("$$", "");

            String fileName;
            File file = new File(LOCAL_CONFIG_DIR, baseFileName);
            // A name with a dot is tried exactly as given. Otherwise the suffixes .config, .json
            // and .txt follow in that order: Server tries config/Server, then
            // config/Server.config, config/Server.json and config/Server.txt.
            if (!file.exists() && !baseFileName.contains(".")) {
                fileName = baseFileName + ".config";
                file = new File(LOCAL_CONFIG_DIR, fileName);
            }
            if (!file.exists() && !baseFileName.contains(".")) {
                fileName = baseFileName + ".json";
                file = new File(LOCAL_CONFIG_DIR, fileName);
            }
            if (!file.exists() && !baseFileName.contains(".")) {
                fileName = baseFileName + ".txt";
                file = new File(LOCAL_CONFIG_DIR, fileName);
            }

            // The same probing repeats in the shared directory, reached only when nothing local
            // matched.
            if (!file.exists()) {
                file = new File(SHARED_CONFIG_DIR, baseFileName);
            }
            if (!file.exists() && !baseFileName.contains(".")) {
                fileName = baseFileName + ".config";
                file = new File(SHARED_CONFIG_DIR, fileName);
            }
            if (!file.exists() && !baseFileName.contains(".")) {
                fileName = baseFileName + ".json";
                file = new File(SHARED_CONFIG_DIR, fileName);
            }
            if (!file.exists() && !baseFileName.contains(".")) {
                fileName = baseFileName + ".txt";
                file = new File(SHARED_CONFIG_DIR, fileName);
            }

            // With no file, a default is built with the no-argument constructor. It is cached like
            // a parsed result.
            if (!file.exists()) {
                Log.warning("No configuration for the \"" + tClass.getCanonicalName() + "\" found");
                try {
                    obj = tClass.newInstance();
                } catch (InstantiationException | IllegalAccessException ex) {
                    throw new RuntimeException("Error while constructing default configuration for \"" + tClass.getCanonicalName() + "\"", ex);
                }
            } else {
                try {
                    obj = GsonUtils.fromFile(file, tClass);
                } catch (Exception ex) {
                    throw new RuntimeException("Error while reading the configuration of \"" + tClass.getCanonicalName() + "\" from \"" + file.getAbsolutePath() + "\"", ex);
                }
            }

            CONFIG_REPOSITORY.put(tClass, obj);
        }
        // CONFIG_REPOSITORY is public, so an entry put under tClass elsewhere may have another
        // type. This reports both class names instead of throwing a bare ClassCastException.
        if (obj != null && !tClass.isInstance(obj))
            throw new RuntimeException("Currently known configuration of type " + obj.getClass().getCanonicalName() + " cannot be cast to " + tClass.getCanonicalName());

        return tClass.cast(obj);
    }
}
