/*
 * Serves a web application from a package resource root. Routes cover static asset folders with
 * fixed cache lifetimes, an action context, optional caller routes and a catch-all dynamic
 * handler. Before the server opens, beforeOpen reads the accepted language list and builds one
 * translator per language file found. The translator and language getters then answer from these
 * caches, falling back to the inherited behaviour while a cache is null. setAdditionalRoutes must
 * be called before defineRoutes runs for its routes to be added.
 */
package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.common.files.StringList;
import eu.prideno.common.files.StringListDuplicateAction;
import eu.prideno.common.files.StringListEmptyValueAction;
import eu.prideno.common.logging.Log;
import eu.prideno.wwwsrv.ActionHandler;
import eu.prideno.wwwsrv.AddContext;
import eu.prideno.wwwsrv.BaseTranslator;
import eu.prideno.wwwsrv.ErrorHandlerIntf;
import eu.prideno.wwwsrv.HandlerClassRepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

public class JrePreparedWebServer extends JreWebServer
{
	public JreDynamicFileHandler getDynamicFileHandler()
	{
		return dynamicFileHandler;
	}

	/**
	 * Resource root ending in a slash, such as "/com/example/app/www/"; when null, no assets, no
	 * dynamic handler and no translators are set up.
	 */
	protected final String basePackagePath;
	private JreDynamicFileHandler dynamicFileHandler = null;
	// Debug path
	private final java.io.File srcDebugDir = new java.io.File("src");

	private Consumer<AddContext> additionalRoutes;



	public JrePreparedWebServer(String basePackagePath)
	{
		super();
		this.basePackagePath = basePackagePath;
	}

	public JrePreparedWebServer(Package pck)
	{
		this(getRootPath(pck));
	}

	/**
	 * The package "com.example.app" gives "/com/example/app/www/", and the unnamed package gives
	 * "//www/", which the final replace folds to "/www/".
	 */
	private static String getRootPath(Package pck)
	{
		if (pck == null)
			return null;
		return ("/" + pck.getName().replace(".", "/") + "/www/").replace("//", "/");
	}

	public void setAdditionalRoutes(Consumer<AddContext> additionalRoutes)
	{
		this.additionalRoutes = additionalRoutes;
	}

	@Override
	protected void defineRoutes(AddContext ac)
	{
		// Page resources
		if (basePackagePath != null)
		{
			// Cache lifetimes in seconds: one day for graphics, one year for libraries, one hour
			// for styles, scripts and themes.
			ac.add(new JreStaticFileHandler(basePackagePath, "gfx/", "~/gfx/", 86400, false));
			ac.add(new JreStaticFileHandler(basePackagePath, "lib/", "~/lib/", 31536000, false));
			ac.add(new JreStaticFileHandler(basePackagePath, "style/", "~/style/", 3600, false));
			ac.add(new JreStaticFileHandler(basePackagePath, "script/", "~/script/", 3600, false));
			ac.add(new JreStaticFileHandler(basePackagePath, "themes/", "~/themes/", 3600, false));
		}
		ac.add(new ActionHandler("~/action/"));

		if (additionalRoutes != null)
			additionalRoutes.accept(ac);

		// The dynamic handler takes the whole "~/" context and is added last, after the other
		// routes; its reference stays null until this runs.
		if (basePackagePath != null)
			ac.add(dynamicFileHandler = new JreDynamicFileHandler(srcDebugDir, basePackagePath, "~/")); // Handler definition

	}

	@Override
	protected ErrorHandlerIntf defineErrorHandler()
	{
		return new JreErrorHandler(basePackagePath);
	}

	public String getBasePackagePath()
	{
		return basePackagePath;
	}

	@Override
	protected void listClasses(HandlerClassRepository classes) throws Exception
	{
		throw new UnsupportedOperationException("Not supported.");
	}

	java.util.Map<String, String> cachedLanguageMap = null;
	/**
	 * Keyed case-insensitively, so "EN" and "en" find the same translator.
	 */
	java.util.Map<String, JrePreparedTranslator> cachedTranslatorMap = null;
	JrePreparedTranslator[] cachedTranslators = null;

	// This layer reads from cache later
	@Override
	public void beforeOpen()
	{
		try
		{
			loadLanguages();
			if (cachedLanguageMap != null && this.basePackagePath != null)
			{
				cachedTranslatorMap = new java.util.TreeMap<String, JrePreparedTranslator>(String::compareToIgnoreCase);
				for (java.util.Map.Entry<String, String> entry : cachedLanguageMap.entrySet())
				{
					// Try to create translator
					java.io.InputStream stream = JreDebuggableStaticFile.openFileStream(srcDebugDir, basePackagePath + "lang/" + entry.getKey() + ".lang");

					// Use only default language if nothing found
					if (stream == null && cachedLanguageMap != null && cachedLanguageMap.size() == 1)
					{
						// With a single listed language and no file for it, the map stays empty
						// rather than null, so getTranslator returns null and getTranslators an
						// empty array.
						Log.info("Only the default language \"" + String.join(", ", cachedLanguageMap.values()) + "\" is defined and no language files found");
						continue;
					}
					// A listed language without its lang file gets no translator
					if (stream == null)
					{
						Log.warning("No language file found for \"" + entry.getKey() + "\"");
						continue;
					}
					// Same for all languages
					cachedTranslatorMap.put(entry.getKey(), new JrePreparedTranslator(entry.getKey(), entry.getValue(), stream));
				}

				// To array
				cachedTranslators = new JrePreparedTranslator[cachedTranslatorMap.size()];
				int i = 0;
				for (JrePreparedTranslator value : cachedTranslatorMap.values())
					cachedTranslators[i++] = value;
			}
		}
		catch (IOException ex)
		{
			// Caches assigned before the failure stay in place, and any still null make the
			// getters fall back to the superclass.
			Log.error("Error while loading language list", ex);
		}
	}

	@Override
	public BaseTranslator getTranslator(String langSymbol)
	{
		if (this.cachedTranslatorMap == null)
			return super.getTranslator(langSymbol);
		// Once the map exists, an unknown symbol gives null instead of the inherited lookup.
		return cachedTranslatorMap.get(langSymbol);
	}

	@Override
	public BaseTranslator[] getTranslators()
	{
		if (this.cachedTranslators == null)
			return super.getTranslators();
		else
			return cachedTranslators;
	}

	@Override
	public java.util.Map<String, String> getSupportedLanguagesMap() throws IOException
	{
		if (cachedLanguageMap != null)
			return cachedLanguageMap;
		else
			return super.getSupportedLanguagesMap();
	}

	/**
	 * Keys of the resulting map name the "lang/<key>.lang" files that beforeOpen opens; a missing
	 * or empty list makes the inherited language map the cache instead.
	 */
	private void loadLanguages() throws IOException
	{
		final StringList sl = new StringList();
		try (java.io.InputStream is = JreDebuggableStaticFile.openFileStream(srcDebugDir, basePackagePath + "lang/accept-public.list"))
		{
			if (is == null)
			{
				this.cachedLanguageMap = super.getSupportedLanguagesMap();
				return;
			}
			sl.loadFromStream(is);
		}
		// No languages, use the inherited map
		if (sl.isEmpty())
		{
			this.cachedLanguageMap = super.getSupportedLanguagesMap();
			return;
		}
		this.cachedLanguageMap = sl.map(StringListDuplicateAction.Replace, StringListEmptyValueAction.Ignore, true);
	}


}
