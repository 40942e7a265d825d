/*
 * Serves static resources and directory listings, either from a source directory on disk when
 * design mode is on, or from the classpath, where the bytes are cached in memory by path.
 * openFileStream prefers the disk copy, so edits show without a rebuild, and falls back to the
 * cached classpath copy. In design mode, listFiles builds an ordered file list from an optional
 * list.txt followed by every other file found recursively, and writes it to a hidden .list file.
 * Outside design mode it reads that .list file back through openFileStream, so a packaged build
 * only needs the generated listing. All callers share the static maps and the lock.
 */
package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.common.files.StreamUtils;
import eu.prideno.common.logging.Log;
import eu.prideno.common.utils.StringUtils;
import eu.prideno.common.version.Version;
import eu.prideno.wwwsrv.ReadyInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class JreDebuggableStaticFile
{

    /**
     * Taken once from the design-mode flag; when false, sourceDebugDir is never consulted.
     */
    static boolean designModeEnabled = Version.DESIGN_MODE;

    /**
     * When false, openFileStream hands back the raw classpath stream and nothing is kept in CACHE.
     */
    static boolean cacheEnabled = true;

    /**
     * Whole resource contents keyed by the requested path; entries are never evicted, and access
     * is guarded by synchronizing on the map itself.
     */
    final static HashMap<String, byte[]> CACHE = new HashMap<>();

    public static InputStream openFileStream(File sourceDebugDir, String path)
    {
        if (designModeEnabled)
        {
            File designTimeFile = new File(sourceDebugDir, path);
            // isInside rejects paths such as "../x" that resolve outside sourceDebugDir, so only
            // files below it are served from disk.
            if (designTimeFile.exists() && isInside(sourceDebugDir, designTimeFile))
            {
                try
                {
                    return new ReadyInputStream(designTimeFile);
                }
                catch (FileNotFoundException ex)
                {
                    // A file that exists but cannot be opened is logged and then served from the
                    // classpath instead.
                    Log.warning("Server in design mode could not open the source file \"" + designTimeFile.getAbsolutePath() + "\" for path \"" + path + "\". " + ex.getMessage());
                }
            }
        }

        if (cacheEnabled)
        {
            byte[] data;
            // The lock is held only for the lookup, not the read, so two threads missing the same
            // path may both load it; the second put just replaces the same bytes.
            synchronized (CACHE)
            {
                data = CACHE.get(path);
            }
            if (data == null)
            {
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        InputStream ris = JreDebuggableStaticFile.class.getResourceAsStream(path))
                {
                    // A missing resource returns null without a cache entry, so it is looked up
                    // again on the next call.
                    if (ris == null) return null;
                    StreamUtils.copyStream(ris, baos);
                    baos.flush();
                    data = baos.toByteArray();
                }
                catch (IOException ex)
                {
                    Log.warning("File could not be opened: " + path + " " + ex.getMessage());
                    return null;
                }
                synchronized (CACHE)
                {
                    CACHE.put(path, data);
                }
            }
            // Each call wraps the shared array in a fresh stream, so callers get independent read
            // positions.
            return new ReadyInputStream(new ByteArrayInputStream(data), data.length);
        }
        else return JreDebuggableStaticFile.class.getResourceAsStream(path);
    }

    private final static String LIST_TXT_FILE_NAME = "list.txt";

    private final static String LIST_AUTO_TXT_FILE_NAME = ".list";

    private final static Object FILE_LISTS_CS = new Object();

    /**
     * Last listing written per path, compared so the .list file is rewritten only when the result
     * changes; keys ignore case.
     */
    private final static Map<String, List<String>> FILE_AUTO_LISTS = Collections.synchronizedMap(new TreeMap<>(String::compareToIgnoreCase));

    /**
     * Parsed list.txt contents per directory path, loaded once and not reloaded afterwards, so
     * later edits to list.txt are not picked up while the process runs.
     */
    private final static Map<String, List<String>> FILE_LISTS = Collections.synchronizedMap(new TreeMap<>(String::compareToIgnoreCase));

    /**
     * Appends to list and returns true only when a design-mode listing differed from the last one
     * and a write of .list was attempted; it returns false otherwise, including when the entries
     * came from a packaged .list file.
     */
    public static boolean listFiles(File sourceDebugDir, List<String> list, String path)
    {
        if (designModeEnabled)
        {
            File designTimeDir = new File(sourceDebugDir, path);
            TreeSet<String> usedSet = new TreeSet<>(String::compareToIgnoreCase);
            if (designTimeDir.exists() && designTimeDir.isDirectory() && isInside(sourceDebugDir, designTimeDir))
            {
                // check if there are lists defined for the directory and add them to the
                // directory before making the dir processing
                List<String> definedList;
                definedList = FILE_LISTS.get(path);
                if (definedList == null)
                {
                    synchronized (FILE_LISTS_CS)
                    {
                        File listFile = new File(designTimeDir, LIST_TXT_FILE_NAME);
                        definedList = new ArrayList<>();
                        // Lines are trimmed and blanks dropped; a missing or unreadable list.txt
                        // is stored as an empty list, so it is not retried.
                        if (listFile.exists()) try
                        {
                            List<String> listToFill = definedList;
                            Files.readAllLines(listFile.toPath()).forEach(line ->
                            {
                                line = line.trim();
                                if (!line.isEmpty()) listToFill.add(line);
                            });
                        }
                        catch (IOException ex)
                        {
                            Log.error("Error while loading the file list " + listFile, ex);
                        }
                        FILE_LISTS.put(path, definedList);
                    }
                }

                // Explicit entries come first, in list.txt order, and usedSet keeps the scan from
                // adding them again, matching names without regard to case. Example: a list.txt
                // naming "b.js", with files a.js, b.js and sub/c.js, gives b.js first, then a.js
                // and sub/c.js in the order the file system returns them.
                list.addAll(definedList);
                usedSet.addAll(definedList);

                // make the dir assessment
                list(designTimeDir, list, usedSet, "");

                // only if the list has been modified, save the list as auto
                {
                    List<String> oldList = FILE_AUTO_LISTS.get(path);
                    // The comparison covers the whole list, including any entries the caller put
                    // in before this call.
                    if (oldList != null && oldList.equals(list))
                    {
                        return false;
                    }
                    ArrayList<String> newList = new ArrayList<>();
                    // A copy is stored, so later changes to the caller's list do not alter the
                    // remembered listing.
                    newList.addAll(list);
                    FILE_AUTO_LISTS.put(path, newList);
                }
                // record auto list
                {
                    File autoListFile = new File(designTimeDir, LIST_AUTO_TXT_FILE_NAME);
                    synchronized (FILE_LISTS_CS)
                    {
                        try
                        {
                            // Files.write ends each line with the platform line separator, which
                            // is what the reading branch below splits on.
                            Files.write(autoListFile.toPath(), list);
                            Files.setAttribute(autoListFile.toPath(), "dos:hidden", true);
                        }
                        catch (IOException ex)
                        {
                            Log.error("Error while saving the file list " + autoListFile, ex);
                        }
                    }
                }
                return true;
            }
        }
        {
            // Example: "/web/compile/app" becomes "/web/compile/app/.list", read through
            // openFileStream so the in-memory cache applies.
            path = StringUtils.ensureEndsWith(path, "/") + LIST_AUTO_TXT_FILE_NAME;
            InputStream stream = openFileStream(sourceDebugDir, path);
            if (stream != null)
            {
                try
                {
                    try
                    {
                        // At most 65536 characters are read and split on the platform line
                        // separator, one entry per line.
                        list.addAll(Arrays.asList(StreamUtils.readToStringUpTo(stream, 65536).split(System.lineSeparator())));
                    }
                    finally
                    {
                        stream.close();
                    }
                }
                catch (IOException ex)
                {
                    Log.error("Error while reading the file list " + path, ex);
                }
            }
        }
        return false;
    }

    /**
     * Path.startsWith compares whole name elements, so "/a/bc" is not inside "/a/b"; canonical
     * forms resolve ".." and links first. Any I/O failure counts as outside.
     */
    private static boolean isInside(File baseDir, File file)
    {
        try
        {
            return file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Adds files depth first with names relative to the starting directory, joined by "/",
     * skipping both listing files and names already in used; directories themselves are not added.
     */
    private static void list(File dir, List<String> list, Set<String> used, String rel)
    {
        for (File file : dir.listFiles())
        {
            if (file.isFile())
            {
                if (file.getName().equals(LIST_TXT_FILE_NAME) || file.getName().equals(LIST_AUTO_TXT_FILE_NAME)) continue;
                String name = rel + file.getName();
                if (!used.contains(name)) list.add(name);
            }
            else if (file.isDirectory()) list(file, list, used, rel + file.getName() + "/");
        }
    }
}
