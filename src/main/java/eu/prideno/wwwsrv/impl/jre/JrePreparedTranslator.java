/*
 * Translates symbols through a key-value map loaded from a language resource. When the stream is a
 * ReadyInputStream, its file is kept, and the translator writes new definitions back to that file
 * and reloads it whenever its modification time changes. Otherwise the map is fixed and define
 * fails. Reads and writes synchronize on the instance.
 */
package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.common.files.StringList;
import eu.prideno.common.files.StringListDuplicateAction;
import eu.prideno.common.files.StringListEmptyValueAction;
import eu.prideno.common.logging.Log;
import eu.prideno.wwwsrv.BaseTranslator;
import eu.prideno.wwwsrv.ReadyInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class JrePreparedTranslator extends BaseTranslator
{

    private StringList list;

    private Map<String, String> map;

    private final File langFile;

    private final InputStream inputStream;

    /**
     * Starts at zero, so the first translate re-reads the file once even though the constructor
     * already loaded it.
     */
    private long lastMod;

    JrePreparedTranslator(String symbol, String name, InputStream inputStream) throws IOException
    {
        super(symbol, name);
        this.inputStream = inputStream;
        if (inputStream instanceof ReadyInputStream) langFile = ((ReadyInputStream) inputStream).getFile();
        else langFile = null;

        list = new StringList();

        try (InputStream is = inputStream)
        {
            list.loadFromStream(is);
        }

        // For duplicate keys the last value wins, and keys with empty values are kept.
        map = list.map(StringListDuplicateAction.Replace, StringListEmptyValueAction.AddEmpty, true);
    }

    @Override
    synchronized protected void define(String symbol, String value)
    {
        // Keeps the in-memory list and map in step and then saves; the save changes the file time,
        // so the next translate reads the file back.
        if (langFile == null) throw new RuntimeException("The lang resource is read-only");
        list.setValue(symbol, value);
        map.put(symbol, value);
        try
        {
            list.saveToFile(langFile);
        }
        catch (IOException ex)
        {
            Log.error("Error while writing to lang file", ex);
        }
    }

    @Override
    public synchronized String translate(String symbol)
    {
        if (langFile != null) checkUpdate();

        return map.get(symbol);
    }

    // reloads the lang file whenever its modification time changes
    private synchronized void checkUpdate()
    {
        long mod = langFile.lastModified();
        // On a read error lastMod is left unchanged, so the old map stays in use and the reload is
        // retried on the next call.
        if (mod != lastMod)
        {
            StringList read = new StringList();

            try (FileInputStream is = new FileInputStream(langFile))
            {
                read.loadFromStream(is);
                map = read.map(StringListDuplicateAction.Replace, StringListEmptyValueAction.AddEmpty, true);
                list = read;
                lastMod = mod;
            }
            catch (IOException e)
            {
                Log.error("Error while reading lang file", e);
            }
        }

    }

}
