package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.DatabaseConnection;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.utils.StringUtils;
import eu.prideno.wwwsrv.sessions.BaseSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Processes gx documents one line at a time, expanding '@' commands and '@{...}' data fields.
 */

public class GxProcessor {
   private final BaseHttpExchange he;
   private final DataValues data;
   private final BaseSession session;
   private final BaseWebServer webServer;
   private final String path;
   private final boolean designMode;
   private String documentNameForLogging = null;
   private String baseAddress;
   private DatabaseConnection db = null;
   private StringList output;
   private DocumentStreamProvider streamProvider = null;
   // The @layout line of each module that a layout renders as its content: the content starts after it.
   private final Map<StringList, Integer> layoutLines = new IdentityHashMap<>();

   /**
    * Rows of a scope are counted under "<scope>:$$count" and stored as "<field>:<row>".
    */
   public static final String COUNT_SUFFIX = "$$count";

   /**
    * Short version for running server side gx processor
    */
   public GxProcessor(DataValues data) {
      // Without an exchange or server, commands that need them throw a RuntimeException, and the
      // base address becomes "/".
      this(data, null, null, null, null, null, false);
   }

   public GxProcessor(DataValues data, BaseHttpExchange he,
         BaseSession session, String path, boolean designMode) {
      // he must not be null; the server, address base and design flag are taken from it.
      this(data, he, session, path, he.getWebServer(), he.getWebServer().getAddrBase(), he.getWebServer().designMode);
   }

   private GxProcessor(DataValues data, BaseHttpExchange he,
         BaseSession session, String path, BaseWebServer webServer, String baseAddress, boolean designMode) {
      this.data = data;
      this.he = he;
      this.session = session;
      this.path = path;
      this.webServer = webServer;
      this.designMode = designMode;
      this.baseAddress = baseAddress;
      if (this.baseAddress==null) this.baseAddress="/";
   }

   /**
    * Provide document path of executed document, for logging purposes.
    */
   public GxProcessor setDocumentNameForLogging(String documentNameForLogging) {
      this.documentNameForLogging = documentNameForLogging;
      return this;
   }

   /**
    * Provides the stream provider used to load fragments, layouts, inlines and imports.
    */
   public GxProcessor setStreamProvider(DocumentStreamProvider streamProvider) {
      this.streamProvider = streamProvider;
      return this;
   }

   /**
    * If processor is used server-side, please provide a database connection available to be used by the processor when needed.
    */
   public GxProcessor setDatabase(DatabaseConnection db) {
      this.db = db;
      return this;
   }

   /**
    * Process with default HTML restrictions
    */
   public void process(StringList source, StringList output) throws Exception {
      process(source, output, CharsetRestrictions.HTML);
   }

   /**
    * @param restrictions Restrictions applied to rendered data values.
    */
   public void process(StringList source, StringList output, CharsetRestrictions restrictions) throws Exception {
      // Nested renders write to this field, and executeSql swaps it out for a while.
      this.output = output;
      renderGxModule(source, null, null, path, 0, restrictions);
   }

   private void renderGxModule(StringList module, List<StringList> content, RepeaterData repeaterData, String currentFile, int currentLine, CharsetRestrictions restrictions) throws Exception {
      try {

         ArrayList<Boolean> ifAllowed = new ArrayList<>();
         boolean contentHidden = false;
         int repeaterStack = 0;
         StringList aggregatorRecord = null;
         StringList aggregatorWhenEmpty = null;
         StringList repeaterRecord = null;
         StringList repeaterWhenEmpty = null;
         StringList sql = null;
         StringList sqlAction = null;
         StringList sqlActionMessage = null;
         int moduleLineNumber = -1;

         for (String l : module) {
            moduleLineNumber++;
            // A module that hit @layout is rendered again as content, and every line up to and
            // including its @layout line was already handled, so those lines are skipped. The map
            // is keyed by identity, so another module with equal lines is not affected. Any other
            // module gets -1 and skips nothing.
            if (moduleLineNumber <= layoutLines.getOrDefault(module, -1)) {
               continue;
            }
            // While a block is recorded, its own else/endif lines are recorded with it.
            boolean recording = repeaterRecord != null || aggregatorRecord != null || sql != null || sqlAction != null;

            if (ifAllowed.size() > 0 && !recording && (l.contains("@ieelse;") || l.contains("@else;"))) {
               Boolean shown = ifAllowed.get(ifAllowed.size() - 1);
               if (shown != null) {
                  ifAllowed.set(ifAllowed.size() - 1, !shown);
               }
               // A null entry marks an if nested inside hidden text. It stays null, so both of its
               // branches stay hidden. Otherwise the else branch is hidden exactly when the if
               // branch was shown.
               contentHidden = shown == null || shown;
               continue;
            } else if (ifAllowed.size() > 0 && !recording && (l.contains("@endif;") || l.contains("@ieend;"))) {
               ifAllowed.remove(ifAllowed.size() - 1);
               // After the pop the enclosing level decides. Text stays hidden unless that level is
               // TRUE, which covers both a false branch and a null entry for an if nested in
               // hidden text.
               contentHidden = !ifAllowed.isEmpty() && !Boolean.TRUE.equals(ifAllowed.get(ifAllowed.size() - 1));
               continue;
            } else if (contentHidden) {
               // Nested if lines inside hidden text still push a null level, so their own else and
               // endif lines pop that level and not the enclosing one. Such a line counts only
               // when it contains ';'.
               if (!((l.contains("@if-exists:") || l.contains("@if-not-exists:") || l.contains("@if ")) && l.contains(";"))) {
                  continue;
               } else {
                  ifAllowed.add(null);
                  continue;
               }
            } else if (repeaterRecord != null) {
               if (l.contains("@rend;")) {
                  // Nested @repeat lines raise repeaterStack, so only the @rend that closes the
                  // outermost block ends recording. Inner @rend lines are kept in the body and run
                  // when the body is rendered for each row.
                  if (repeaterStack == 0) {
                     // The line number passed is that of the @rend line; executeRepeater works
                     // back from it to the first body line.
                     executeRepeater(content, repeaterRecord, repeaterWhenEmpty, currentFile, currentLine + moduleLineNumber, restrictions);
                     repeaterWhenEmpty = null;
                     repeaterRecord = null;
                     continue;
                  } else {
                     repeaterStack--;
                  }
               } else if (repeaterWhenEmpty != null && repeaterStack == 0) {
                  repeaterWhenEmpty.add(l);
                  continue;
               } else if (l.contains("@relse;") && repeaterStack == 0) {
                  repeaterWhenEmpty = new StringList();
                  continue;
               } else if (l.contains("@repeat:")) {
                  repeaterStack++;
               }
               repeaterRecord.add(l);
               continue;
            } else if (aggregatorRecord != null) {
               // Aggregate blocks keep no depth count, so the first @aend; closes the block.
               if (l.contains("@aend;")) {
                  executeAggregator(content, aggregatorRecord, aggregatorWhenEmpty, currentFile, currentLine + moduleLineNumber, restrictions);
                  aggregatorWhenEmpty = null;
                  aggregatorRecord = null;
                  continue;
               } else if (aggregatorWhenEmpty != null) {
                  aggregatorWhenEmpty.add(l);
                  continue;
               } else if (l.contains("@aelse;")) {
                  aggregatorWhenEmpty = new StringList();
                  continue;
               } else {
                  aggregatorRecord.add(l);
                  continue;
               }
            } else if (sql != null) {
               if (l.contains("@send;")) {
                  // The SQL body keeps the current repeater row, so its fields can come from that
                  // row.
                  executeSql(sql, content, repeaterData, currentFile, currentLine + moduleLineNumber, restrictions);
                  sql = null;
               } else {
                  sql.add(l);
               }
               continue;
            } else if (sqlAction != null) {
               if (l.contains("@message;")) {
                  sqlActionMessage = new StringList();
               } else if (l.contains("@saend;")) {
                  defineSqlAction(sqlAction, sqlActionMessage, content, repeaterData, currentFile, moduleLineNumber);
                  sqlAction = null;
                  sqlActionMessage = null;
               } else if (sqlActionMessage != null) {
                  sqlActionMessage.add(l);
               } else {
                  sqlAction.add(l);
               }
               continue;
            } else {
               // This runs before data fields are rendered, so a "~/" that arrives inside a data
               // value is left as it is.
               if (l.contains("~/")) {
                  l = l.replace("~/", baseAddress);
               }

               // Fields are expanded before the line is matched against commands, so command
               // arguments and @if comparisons can come from data.
               if (l.contains("@{") && l.contains("}")) {
                  data.setDesignTimeList(module);
                  l = renderData(l, data, repeaterData, currentFile, currentLine + moduleLineNumber, restrictions);
               }
               // Lines with ';' are matched against block and inline commands, and lines without
               // it against declarative commands. An '@' line matching nothing is emitted
               // unchanged. The contains checks run in order, so where a line could match two
               // keywords the earlier branch wins.
               if (l.contains("@")) {
                  if (l.contains(";")) {
                     if (l.contains("@session:")) {
                        checkSession(l);
                     } else if (l.contains("@aggregate:")) {
                        if (aggregatorRecord != null) {
                           throw new IOException("previous '@aggregate' block left opened. Use '@aend'");
                        }
                        aggregatorRecord = new StringList();
                        aggregatorRecord.add(l);
                     } else if (l.contains("@repeat:")) {
                        if (repeaterRecord != null) {
                           throw new IOException("previous '@repeat' block left opened. Use '@rend'");
                        }
                        repeaterRecord = new StringList();
                        repeaterRecord.add(l);
                     } else if (l.contains("@if-exists:")) {
                        contentHidden = !executeIfExistsBlock(l);
                        ifAllowed.add(!contentHidden);
                     } else if (l.contains("@if-not-exists:")) {
                        contentHidden = !executeIfNotExistsBlock(l);
                        ifAllowed.add(!contentHidden);
                     } else if (l.contains("@if ")) {
                        contentHidden = !executeIfBlock(l);
                        ifAllowed.add(!contentHidden);
                     } else if (l.contains("@import")) {
                        processImports(l, currentFile, moduleLineNumber);
                     } else if (l.contains("@showdata;")) {
                        debugShowData(true);
                     } else if (l.contains("@logdata;")) {
                        debugShowData(false);
                     } else if (l.contains("@sqlfile:")) {
                        executeSqlFile(l, currentFile, moduleLineNumber);
                     } else if (l.contains("@sql:")) {
                        sql = new StringList();
                        sql.add(l);
                     } else if (l.contains("@sact:")) {
                        sqlAction = new StringList();
                        sqlAction.add(l);
                     } else if (l.contains("@fragment:")) {
                        renderFragment(l, content, repeaterData, restrictions);
                     } else if (l.contains("@jsfragment:")) {
                        renderJavaScriptFragment(l, content, repeaterData, restrictions);
                     } else if (l.contains("@content;")) {
                        // Takes the next module off the content list and renders it with the same
                        // list, so nested layouts hand their remaining content on. With no content
                        // left the line emits nothing.
                        if (content != null && !content.isEmpty()) {
                           renderGxModule(content.remove(0), content, repeaterData, currentFile, 0, restrictions);
                        }
                     } else if (l.contains("@inline:")) {
                        renderInline(l, content, repeaterData, restrictions);
                     } else if (l.contains("@layout:")) {
                        if (content == null) {
                           content = new ArrayList<>();
                        }
                        // The current module goes to the front of the content list so the layout's
                        // @content; renders the rest of it. The return ends this pass, and the
                        // module's remaining lines are output only from the layout.
                        content.add(0, module);
                        renderLayout(l, content, moduleLineNumber, restrictions);
                        return;
                     } else if (l.contains("@type")) {
                        processType(l, currentFile, moduleLineNumber);
                     } else if (l.contains("@disposition")) {
                        processDisposition(l, currentFile, moduleLineNumber);
                     } else {
                        output.add(l);
                     }
                  } else {
                     if (l.contains("@handler")) {
                        processFragmentHandler(l, currentFile, moduleLineNumber);
                     } else if (l.contains("@data")) {
                        processDataHandler(l, currentFile, moduleLineNumber);
                     } else if (l.contains("@validate")) {
                        processDataValidator(l, currentFile, moduleLineNumber);
                     } else if (l.contains("@set")) {
                        processDataSetter(l, currentFile, moduleLineNumber);
                     } else if (l.contains("@persist")) {
                        processDataPersistence(l, currentFile, moduleLineNumber);
                     } else if (l.contains("@permission")) {
                        checkPermission(l);
                     } else if (l.contains("@import")) {
                        processImports(l, currentFile, moduleLineNumber);
                     } else if (l.contains("@type")) {
                        processType(l, currentFile, moduleLineNumber);
                     } else if (l.contains("@throw")) {
                        processThrow(l);
                     } else if (l.contains("@disposition")) {
                        processDisposition(l, currentFile, moduleLineNumber);
                     } else {
                        output.add(l);
                     }
                  }
               } else {
                  output.add(l);
               }
            }
         }

         // Blocks cannot span modules: every block opened in this module must close in it. A
         // module that returned at @layout skips these checks.
         if (repeaterRecord != null) {
            throw new IOException("'@repeat' block left opened. Use '@rend'");
         }

         if (aggregatorRecord != null) {
            throw new IOException("'@aggregate' block left opened. Use '@aend'");
         }

         if (ifAllowed.size() > 0) {
            throw new IOException("'@if-exists' or '@if-not-exists' or '@if' block left opened. Use '@endif'");
         }

         if (sql != null) {
            throw new IOException("'@sql' block left opened. Use '@send'");
         }

         if (sqlAction != null) {
            throw new IOException("'@sact' block left opened. Use '@saend'");
         }

      } catch (Exception ex) {
         throw ex;
      }
   }

   private void debugShowData(boolean emit) {
      if (!designMode) {
         return;
      }

      if (emit) {
         // Outside design mode nothing happens. Otherwise the data is either drawn as an overlay
         // on the page or printed to standard output.
         DebugDataOverlay.process(needExchange(), data);
      } else {
         System.out.println("#### Available data dictionary ####");
         data.forEach((k, v) -> System.out.println(k + "=" + v));
         System.out.println("###################################");
      }
   }

   private void executeRepeater(List<StringList> content, StringList repeater, StringList repeaterEmpty, String currentFile, int currentLine, CharsetRestrictions restrictions) throws Exception {
      String p = repeater.get(0);
      repeater.remove(0);

      // Move the reported line number back from the block end by the lines the block contains.
      currentLine -= repeater.count();
      if (repeaterEmpty != null) {
         currentLine -= (1 + repeaterEmpty.count());
      }

      int ih = p.indexOf("@repeat:");
      int ie = p.indexOf(";", ih);
      String text = p.substring(ih, ie);
      String[] parts = text.split(":", 2);
      String scope = parts[1];

      boolean ignoreNull = false;
      // A trailing '?' on the scope makes a missing scope silent, e.g. "@repeat:users?;".
      if (scope.endsWith("?")) {
         scope = scope.substring(0, scope.length() - 1);
         ignoreNull = true;
      }

      // A missing or empty count is treated as a missing scope; a non-numeric count throws
      // NumberFormatException.
      String countStr = data.get(scope + ":" + COUNT_SUFFIX);

      if (countStr != null && !countStr.isEmpty()) {
         int count = Integer.parseInt(countStr);
         // One RepeaterData is reused and its row moved on each pass, so the body is rendered once
         // per row with fields resolved against that row.
         RepeaterData rd = new RepeaterData(0, scope);

         if (count == 0) {
            if (repeaterEmpty != null) {
               renderGxModule(repeaterEmpty, content, rd, currentFile, currentLine, restrictions);
            }
         } else {
            for (int n = 0; n < count; n++) {
               rd.row = n;
               renderGxModule(repeater, content, rd, currentFile, currentLine, restrictions);
            }
         }
      } else {
         String message = "Data scope '" + scope + "' was not provided.";
         if (!ignoreNull) {
            Log.error(message + " - " + documentNameForLogging);
            logClientWarning(currentFile, currentLine, data, message);
         }
      }

   }

   private void executeAggregator(List<StringList> content, StringList aggregator, StringList aggregatorEmpty, String currentFile, int currentLine, CharsetRestrictions restrictions) throws Exception {
      String p = aggregator.get(0);
      aggregator.remove(0);

      // An aggregate with an empty body renders nothing, not even its @aelse; part.
      if (aggregator.count() == 0) {
         return;
      }

      int ih = p.indexOf("@aggregate:");
      int ie = p.indexOf(";", ih);
      String text = p.substring(ih, ie);
      String[] parts = text.split(":");
      String scope = parts[1];

      if (!data.containsKey(scope + ":" + COUNT_SUFFIX)) {
         String message = "Data scope '" + scope + "' was not provided.";
         Log.error(message + " - " + documentNameForLogging);
         logClientWarning(currentFile, currentLine, data, message);
         return;
      }

      int count = Integer.parseInt(data.get(scope + ":" + COUNT_SUFFIX));
      // Row -1 tells getUnsafeDataValue to sum the field over all rows of the scope instead of
      // reading one row.
      RepeaterData rd = new RepeaterData(-1, scope);

      if (count == 0) {
         if (aggregatorEmpty != null) {
            renderGxModule(aggregatorEmpty, content, rd, currentFile, currentLine, restrictions);
         }
      } else {
         renderGxModule(aggregator, content, rd, currentFile, currentLine, restrictions);
      }

   }

   private boolean executeIfExistsBlock(String line) throws Exception {
      String keyword = "@if-exists:";
      int ih = line.indexOf(keyword) + keyword.length();
      int ie = line.indexOf(";", ih);
      String text = line.substring(ih, ie);

      String v = data.get(text);
      // True for a non-empty plain value, a non-empty first row, or any scope that has a count
      // key, even a count of zero.
      return (v != null && !v.isEmpty()) || (data.containsKey(text + ":0") && data.get(text + ":0") != null && !data.get(text + ":0").isEmpty()) || data.containsKey(text + ":" + COUNT_SUFFIX);
   }

   private boolean executeIfNotExistsBlock(String line) throws Exception {
      String keyword = "@if-not-exists:";
      int ih = line.indexOf(keyword) + keyword.length();
      int ie = line.indexOf(";", ih);
      String text = line.substring(ih, ie);

      String v = data.get(text);
      // This is the exact negation of executeIfExistsBlock, so a scope with a count of zero does
      // not pass here.
      return (v == null || v.isEmpty()) && (data.get(text + ":0") == null || data.get(text + ":0").isEmpty()) && !data.containsKey(text + ":" + COUNT_SUFFIX);
   }

   private boolean executeIfBlock(String line) throws Exception {
      String keyword = "@if ";
      int ih = line.indexOf(keyword) + keyword.length();
      int ie = line.indexOf(";", ih);
      // The text compared here has already had its @{...} fields rendered, so only literals are
      // compared. For example, "@if @{mode} == 'edit';" arrives as "@if edit == 'edit';".
      String text = line.substring(ih, ie);

      boolean result = false;

      // Terms are joined by "||", and the result is true if any term compares equal ignoring case.
      // A term without exactly one "==" makes the whole condition false, even when another term
      // matched.
      String[] ors = text.split("\\|\\|");

      for (String or : ors) {
         String[] tokens = or.trim().split("==");
         if (tokens.length != 2) {
            return false;
         }

         String a = tokens[0].trim();
         String b = tokens[1].trim();

         // The first and last characters are dropped whenever the text starts with a quote,
         // whether or not it ends with one.
         if (a.startsWith("'") && a.length() >= 2) {
            a = a.substring(1, a.length() - 1);
         }

         if (b.startsWith("'") && b.length() >= 2) {
            b = b.substring(1, b.length() - 1);
         }

         result |= a.equalsIgnoreCase(b);
      }

      return result;
   }

   private void executeSql(StringList sql, List<StringList> content, RepeaterData repeaterData, String currentFile, int currentLine, CharsetRestrictions restrictions) throws Exception {
      String p = sql.get(0);
      sql.remove(0);

      if (sql.count() == 0) {
         return;
      }

      int ih = p.indexOf("@sql:");
      int ie = p.indexOf(";", ih);
      String text = p.substring(ih, ie);
      String[] parts = text.split(":");
      String scope = parts[1];
      boolean noCache = false;

      // A '!' in the scope skips any cached recordset, so "@sql:users!;" always queries.
      if (scope.contains("!")) {
         noCache = true;
         scope = scope.replace("!", "");
      }

      StringList sqlToExecute = new StringList();
      StringList originalOutput = output;
      try {
         // The body is rendered into its own list with SQL restrictions added to the current ones.
         // The finally block puts the page output back even when rendering throws.
         output = sqlToExecute;
         renderGxModule(sql, content, repeaterData, currentFile, currentLine, new CharsetRestrictions(restrictions, CharsetRestrictions.SQL));
      } finally {
         output = originalOutput;
      }

      Object cacheObj = getViewObject(scope);
      Recordset rs;

      // Only the cached object is read here; this path does not store the new recordset.
      if (!noCache && cacheObj != null && cacheObj instanceof Recordset) {
         rs = (Recordset) cacheObj;
      } else {
         try {
            long start = System.currentTimeMillis();
            rs = db.executeQuery(sqlToExecute.getText(), new Object[] { });
            long end = System.currentTimeMillis();
            logClientDebug(currentFile, currentLine, data, "Sql inline statement for scope '" + scope + "' took " + (end - start) + "ms to execute.");
         } catch (Exception ex) {
            String message = "Error while executing inline sql for scope '" + scope + "' - " + ex.getMessage();
            Log.error(message + " - " + documentNameForLogging, ex);
            logClientWarning(currentFile, currentLine, data, message);
            // After a failure rs stays null and is still handed to provideRecordsetData.
            rs = null;
         }
      }

      BaseCodeHandler.provideRecordsetData(rs, scope, data);
   }

   private void defineSqlAction(StringList sqla, StringList message, List<StringList> content, RepeaterData repeaterData, String currentFile, int currentLine) throws Exception {
      String p = sqla.get(0);
      sqla.remove(0);

      if (sqla.count() == 0) {
         return;
      }

      int ih = p.indexOf("@sact:");
      int ie = p.indexOf(";", ih);
      String text = p.substring(ih, ie);
      String[] parts = text.split(":");
      String scope = parts[1];
      if (webServer == null) {
         Log.warning("No web server available to store sql action for scope \"" + scope + "\"");
         return;
      }
      // The stored action is made reachable to the page as the data value "sact:<scope>".
      data.put("sact:" + scope, webServer.storeSqlAction(path, sqla, message, scope).replace("~/", baseAddress));
   }

   private void executeSqlFile(String l, String currentFile, int currentLine) {
      int ih = l.indexOf("@sqlfile:");
      int ie = l.indexOf(";", ih);
      String text = l.substring(ih, ie);
      // The form is "@sqlfile:scope:function:arg...;". Scope and function are required, and
      // further colon-separated parts are passed as query arguments, all as strings. Unlike @sql,
      // a cached recordset is always reused and a new one is stored.
      String[] parts = text.split(":");
      String scope = parts[1];
      String function = parts[2];

      Object cacheObj = getViewObject(scope);
      Recordset rs;

      if (cacheObj != null && cacheObj instanceof Recordset) {
         rs = (Recordset) cacheObj;
      } else {
         try {
            ArrayList<String> strings = new ArrayList<>();
            for (int i = 3; i < parts.length; i++) {
               strings.add(parts[i]);
            }
            long start = System.currentTimeMillis();
            rs = db.executeQueryFile(function, strings.toArray());
            long end = System.currentTimeMillis();
            logClientDebug(currentFile, currentLine, data, "Sql inline statement for scope '" + scope + "' took " + (end - start) + "ms to execute.");
            setViewObject(scope, rs);
         } catch (Exception ex) {
            String message = "Error while executing sql file for scope '" + scope + "' - " + ex.getMessage();
            Log.error(message + " - " + documentNameForLogging, ex);
            logClientWarning(currentFile, currentLine, data, message);
            rs = null;
         }
      }

      BaseCodeHandler.provideRecordsetData(rs, scope, data);
   }

   private void processFragmentHandler(String line, String currentFile, int currentLine) throws Exception {
      String route = line.replace("@handler", "").trim();
      BaseHttpExchange bhe = needExchange();

      try {
         // The handler writes into the current output. A failure is logged and rendering
         // continues.
         needServer().runFragmentHandler(route, bhe, session, data, output);
      } catch (Exception ex) {
         String message = "Error while executing fragment for scope '" + route + "' - " + ex.getMessage();
         Log.error(message + " - " + bhe.getDocument(), ex);
         logClientWarning(currentFile, currentLine, data, message);
      }
   }

   private void processDataHandler(String line, String currentFile, int currentLine) throws Exception {
      // Example: "@data users/list" and "@data /users/list" both give "/action/users/list".
      String route = "/action" + StringUtils.ensureStartsWith(line.replace("@data", "").trim(), "/");
      BaseHttpExchange bhe = needExchange();

      try {
         needServer().runDataHandler(route, bhe, session, data);
      } catch (Exception ex) {
         String message = "Error while executing data handler on scope '" + route + "'. " + ex.getMessage();
         Log.error(message + " - " + bhe.getDocument(), ex);
         logClientWarning(currentFile, currentLine, data, message);
      }
   }

   private void renderInline(String line, List<StringList> content, RepeaterData repeaterData, CharsetRestrictions restrictions) throws IOException, Exception {
      int ih = line.indexOf("@inline:");
      int ie = line.indexOf(";", ih);
      String text = line.substring(ih, ie);
      String[] parts = text.split(":");
      String file = parts[1];

      StringList sl = new FileBasedStringList();
      // Inline files come from the public stream, while fragments and layouts come from the source
      // stream.
      try (InputStream is = needDocumentStreamProvider().getPubStream(file)) {
         sl.loadFromStream(is);
      }

      renderGxModule(sl, content, repeaterData, file.toLowerCase(), 0, restrictions);
   }

   private void renderJavaScriptFragment(String line, List<StringList> content, RepeaterData repeaterData, CharsetRestrictions restrictions) throws IOException, Exception {
      int ih = line.indexOf("@jsfragment:");
      int ie = line.indexOf(";", ih);
      String text = line.substring(ih, ie);
      String[] parts = text.split(":");
      String file = parts[1];

      StringList sl = new FileBasedStringList();
      try (InputStream is = needDocumentStreamProvider().getSrcStream(file)) {
         sl.loadFromStream(is);
      }

      for (int i = 0; i < sl.count(); i++) {
         // Each line becomes a JavaScript string literal, joined by " + " with "\n" between lines,
         // so lines a and b'c become 'a\n' + and 'b\'c';. escapeEcmaScript leaves '@', '{' and '}'
         // as they are, so data fields still expand afterwards; their values are not escaped by
         // this step.
         sl.set(i, "'" + StringEscapeUtils.escapeEcmaScript(sl.get(i)) + (i < sl.count() - 1 ? "\\n' + " : "';"));
      }

      renderGxModule(sl, content, repeaterData, file.toLowerCase(), 0, restrictions);
   }

   private void renderFragment(String line, List<StringList> content, RepeaterData repeaterData, CharsetRestrictions restrictions) throws Exception {
      int ih = line.indexOf("@fragment:");
      int ie = line.indexOf(";", ih);
      String text = line.substring(ih, ie);
      String[] parts = text.split(":");
      String file = parts[1];

      StringList sl = new FileBasedStringList();
      try (InputStream is = needDocumentStreamProvider().getSrcStream("fragment/" + file)) {
         sl.loadFromStream(is);
      }

      renderGxModule(sl, content, repeaterData, file.toLowerCase(), 0, restrictions);
   }

   private void renderLayout(String line, List<StringList> content, int fromLineNumber, CharsetRestrictions restrictions) throws Exception {
      int ih = line.indexOf("@layout:");
      int ie = line.indexOf(";", ih);
      String text = line.substring(ih, ie);
      String[] parts = text.split(":");
      String file = parts[1];

      StringList sl = new FileBasedStringList();
      try (InputStream is = needDocumentStreamProvider().getSrcStream("layout/" + file)) {
         sl.loadFromStream(is);
      }

      // The calling module keeps its lines (design mode saves it whole); as content it goes on after the @layout line.
      layoutLines.put(content.get(0), fromLineNumber);

      // The layout renders without repeater data, so row fields inside it resolve to row 0 or to
      // the plain value.
      renderGxModule(sl, content, null, file.toLowerCase(), 0, restrictions);
   }

   private void logClientWarning(String currentFile, int currentLine, DataValues data, String message) {
      logClientWarning(currentFile, currentLine, data, message, true);
   }

   private void logClientWarning(String currentFile, int currentLine, DataValues data, String message, boolean error) {
      logClient("warning", data, error, message, currentFile, currentLine);
   }

   private void logClientDebug(String currentFile, int currentLine, DataValues data, String message) {
      logClient("debug", data, false, message, currentFile, currentLine);
   }

   private void logClient(String level, DataValues data, boolean error, String message, String currentFile, int currentLine) throws NumberFormatException {
      String warningPrefix = level + ":";
      String warningCountKey = warningPrefix + COUNT_SUFFIX;
      String countStr = data.get(warningCountKey);
      int count = (countStr != null && !countStr.isEmpty()) ? Integer.parseInt(countStr) : 0;
      // Messages collect as "<level>:text:<n>", with "<level>:$$count" holding the number. The
      // first warning goes to "warning:text:0" and sets the count to "1". The message is
      // ECMAScript-escaped and has the file and line appended.
      data.put(warningPrefix + "text:" + count, (error ? "DGW3 Error: " : "") + StringEscapeUtils.escapeEcmaScript(message + " (" + currentFile + ":" + currentLine + ")"));
      count++;
      data.put(warningCountKey, "" + count);
   }

   private void processImports(String line, String fileName, int lineNumber) {
      // The form is "@import context [template];". The context may carry a path, and the optional
      // template is the rest of the line with any surrounding quotes removed and "{path}"
      // replaced. Every ';' in the line is dropped, so a template cannot contain one.
      String[] parts = line.replaceAll("(@import:?)|\\s|;", " ").trim().split(" ", 2);
      String context = parts[0];

      String template = null;
      if (parts.length > 1) {
         template = parts[1];
      }

      String base = webServer.getAddrBase();
      int lastSep = context.lastIndexOf("/");
      DocumentStreamProvider stpr = needDocumentStreamProvider();
      DocumentStreamProvider strProvr;

      // A leading '/' alone (lastSep 0) is not a path. A path needs its own stream provider, while
      // a bare context falls back to the current one.
      if (lastSep > 0) {
         String streamPath = context.substring(0, lastSep);
         context = context.substring(lastSep + 1, context.length());
         String subPath = StringUtils.ensureEndsWith(streamPath, "/");
         base = base + subPath;
         strProvr = stpr.getCompatibleStreamProvider(baseAddress + subPath);
         if (strProvr == null) {
            throw new ErrorResult(500, "Stream provider not defined for \"" + streamPath + "\"");
         }

      } else {
         strProvr = stpr.getCompatibleStreamProvider(baseAddress);
         if (strProvr == null) {
            strProvr = stpr;
         }
      }

      base += "compile/";
      if (template == null) {
         if (context.equalsIgnoreCase("javascript")) {
            template = "<script type=\"text/javascript\" src=\"{path}\"></script>";
         } else if (context.equalsIgnoreCase("stylesheet")) {
            template = "<link rel=\"stylesheet\" href=\"{path}\"></link>";
         } else {
            logClientWarning(fileName, lineNumber, data, "Unknown import template for \"" + context + "\"", true);
            return;
         }
      } else {
         if ((template.startsWith("\"") && template.endsWith("\"")) || (template.startsWith("'") && template.endsWith("'"))) {
            template = template.substring(1, template.length() - 1);
         }
      }

      // Design mode links each file of the context; otherwise one compiled file is linked. Example
      // with address base "/" and "@import lib/javascript;":
      // "/lib/compile/compiled-javascript.<crumb>x.js", where the crumb comes from the server.
      if (designMode) {
         for (String file : strProvr.compileList(context)) {
            output.add(template.replace("{path}", base + context + "/" + file));
         }
      } else {
         String ext;
         switch (context) {
            case "javascript":
               ext = ".js";
               break;
            case "stylesheet":
               ext = ".css";
               break;
            default:
               ext = ".res";
               break;
         }
         output.add(template.replace("{path}", base + "compiled-" + context + "." + needServer().getCacheCrumb() + "x" + ext));
      }
   }

   private void processType(String line, String fileName, int lineNumber) {
      // Example: "@type text/plain;" sets Content-Type to "text/plain". The line works with or
      // without ';'.
      String typeName = line.replaceAll("@type:?|;\\s*$", "").trim();
      needExchange().responseHeaders.put("Content-Type", typeName);
   }

   private void processDisposition(String line, String fileName, int lineNumber) {
      String dispositionString = line.replaceAll("@disposition:?|;\\s*$", "").trim();
      needExchange().responseHeaders.put("Content-Disposition", dispositionString);
   }

   private void processThrow(String line) {
      String throwCodeStatus = line.replace("@throw", "").trim();
      // Example: "@throw 404 Not found" throws ErrorResult(404, "Not found"). A non-numeric code
      // throws NumberFormatException. Only lines without ';' reach this.
      String[] parts = throwCodeStatus.split("\\s", 2);
      throwCodeStatus = parts[0];
      String args = null;
      if (parts.length > 1) {
         args = parts[1];
      }
      int code = Integer.parseInt(throwCodeStatus);
      throw new ErrorResult(code, args);
   }

   private void processDataPersistence(String line, String currentFile, int moduleLineNumber) {
      // Without a session the command does nothing.
      if (session == null) {
         return;
      }

      // The forms are "@persist name" (local to the current file) and "@persist global name". With
      // more words the first is the scope and the last the name.
      String[] args = line.replaceAll("(@persist:?)|\\s|;", " ").trim().split(" ");

      String scope = args.length > 1 ? args[0] : "local";
      String dataPath = args[args.length - 1];

      // A value already in data is saved. Otherwise it is loaded, file-local first and then
      // global, and a null result is still put.
      if (data.containsKey(dataPath)) {
         session.updatePersistentValue(scope.equalsIgnoreCase("global") ? ":global" : currentFile, dataPath, data.get(dataPath));
      } else {
         String value = session.getPersistentValue(currentFile, dataPath);
         if (value == null) {
            value = session.getPersistentValue(":global", dataPath);
         }

         data.put(dataPath, value);
      }
   }

   private void processDataSetter(String line, String currentFile, int moduleLineNumber) {
      // Example: "@set title = 'It''s'" stores "It's". A line without '=' is ignored.
      String[] parts = line.replaceAll("(@set:?)|\\s|;", " ").trim().split("=", 2);
      if (parts.length < 2) {
         return;
      }

      String key = parts[0].trim();
      String value = parts[1].trim();
      data.put(key, dequote(value));
   }

   private void processDataValidator(String line, String currentFile, int moduleLineNumber) {
   }

   class RepeaterData {
      int row;
      String context;

      public RepeaterData(int row, String context) {
         this.row = row;
         this.context = context;
      }
   }

   public String renderData(String line, DataValues data, String currentFile, int currentLine, CharsetRestrictions restrictions) {
      return renderData(line, data, null, currentFile, currentLine, restrictions);
   }

   private String renderData(String line, DataValues data, RepeaterData repeaterData, String currentFile, int currentLine, CharsetRestrictions restrictions) {
      StringBuilder sb = new StringBuilder(line.length());
      StringBuilder cmdb = new StringBuilder();

      // Also note that data commands can be expressed as alternate command.
      // @{command1??command2??command3??'default'}

      for (int i = 0; i < line.length(); i++) {
         // A field runs from "@{" to the next '}', so a field cannot contain '}', and an unclosed
         // "@{" takes the rest of the line. Values are appended as they are and never scanned
         // again, so a value holding "@{" is not expanded.
         if (line.charAt(i) == '@' && i < line.length() - 1 && line.charAt(i + 1) == '{') {
            int start = i;
            i += 2;
            while (i < line.length() && line.charAt(i) != '}') {
               cmdb.append(line.charAt(i));
               i++;
            }
            int end = i;
            String field = cmdb.toString();
            cmdb.setLength(0);

            // In design mode pass the command position, so the line can be updated.
            if (webServer != null && webServer.designMode) {
               data.setDesignTimePosition(currentLine, start, end);
            }

            String value = getDataValue(field, repeaterData, currentFile, currentLine, data, restrictions);

            // In design mode the data may rewrite the line. Scanning then resumes at the first '}'
            // after the field start in the new line.
            if (webServer != null && webServer.designMode && data.updatedLine != null) {
               i = data.updatedLine.indexOf('}', start);
               line = data.updatedLine;
            }

            sb.append(value);
         } else {
            sb.append(line.charAt(i));
         }
      }

      return sb.toString();
   }

   private String getDataValue(String field, RepeaterData repeaterData, String currentFile, int currentLine, DataValues data, CharsetRestrictions restrictions) {
      String value = getUnsafeDataValue(field, repeaterData, currentFile, currentLine, data);
      // A "!literal" modifier skips the restrictions. Any other modifier is applied first, with
      // the restrictions applied on top of it.
      if (field.endsWith("!literal")) {
         return value;
      }
      return restrictions.apply(value);
   }

   private String getUnsafeDataValue(String field, RepeaterData repeaterData, String currentFile, int currentLine, DataValues data) {
      boolean convert = false;
      boolean escapeHtml = false;
      String replaceEmpty = null;
      boolean escapeJava = false;
      boolean escapeJson = false;
      GxEncode encode = null;
      GxDateConvert convertDate = null;
      GxNumberConvert convertNumber = null;
      GxBooleanConvert convertBool = null;

      // Modifiers follow the first '!' and are found with contains. Where one name starts with
      // another ("!date-iso" and "!date-isons", "!cash" and "!cash-nocd"), the longer one must be
      // checked later to win. Only one conversion is applied, in the order of the chain below.
      if (field.contains("!")) {
         convert = true;

         if (field.contains("!html")) {
            escapeHtml = true;
         }
         if (field.contains("!java")) {
            escapeJava = true;
         }
         if (field.contains("!json")) {
            escapeJson = true;
         }
         if (field.contains("!url")) {
            encode = GxEncode.URL;
         }

         // Example: "name!ifempty('n/a')" yields "n/a" for an empty value. The text ends at the
         // first "')".
         if (field.contains("!ifempty('")) {
            int s = field.indexOf("!ifempty('");
            int e = field.indexOf("')", s + 9);
            replaceEmpty = field.substring(s + 10, e);
         }
         for (GxBooleanConvert gbc : GxBooleanConvert.values()) {
            if (field.contains("!bool-" + gbc.name())) {
               convertBool = gbc;
            }
         }

         // Some boolean small keywords have convert alias
         if (field.contains("!boolTrueFalse") || field.contains("!bool-truefalse")) {
            convertBool = GxBooleanConvert.TrueFalse;
         }

         if (field.contains("!boolYesNo") || field.contains("!bool-yesno")) {
            convertBool = GxBooleanConvert.YesNo;
         }

         if (field.contains("!checkbox")) {
            convertBool = GxBooleanConvert.Checkbox;
         }

         if (field.contains("!date-iso")) {
            convertDate = GxDateConvert.ISO;
         }
         if (field.contains("!date-isons")) {
            convertDate = GxDateConvert.ISONoSeconds;
         }
         if (field.contains("!date-isoms")) {
            convertDate = GxDateConvert.ISOMilliseconds;
         }
         if (field.contains("!date-time")) {
            convertDate = GxDateConvert.Time24;
         }
         if (field.contains("!date-rel")) {
            convertDate = GxDateConvert.SmartRelative;
         }
         if (field.contains("!date-smart")) {
            convertDate = GxDateConvert.SmartAbsolute;
         }
         if (field.contains("!date-timens")) {
            convertDate = GxDateConvert.Time24NoSeconds;
         }
         if (field.contains("!date-timems")) {
            convertDate = GxDateConvert.Time24Milliseconds;
         }

         if (field.contains("!size-si")) {
            convertNumber = GxNumberConvert.SI;
         }
         if (field.contains("!size-iec")) {
            convertNumber = GxNumberConvert.IEC;
         }

         if (field.contains("!cash") || field.contains("!cash-noc")) {
            convertNumber = GxNumberConvert.CashNoCurrency;
         }
         if (field.contains("!cash-nocd")) {
            convertNumber = GxNumberConvert.CashNoCurrencyNoFraction;
         }
         if (field.contains("!cash-defc")) {
            convertNumber = GxNumberConvert.CashDefaultCurrency;
         }

         // Modifiers are cut off before "??" is split, so they apply to the result of the whole
         // alternate chain.
         field = field.split("!", 2)[0];
      }

      // Parse single or multiple alternate command sequences.
      int questionMarkIndex = field.indexOf("??");
      String altValue = null;
      // Example: "a??b??'none'" reads a, then b, then the literal none. A field that starts with
      // "??" is not split.
      if (questionMarkIndex > 0) {
         altValue = field.substring(questionMarkIndex + 2);
         field = field.substring(0, questionMarkIndex);
      }

      String value;

      // Example: in a repeat over users at row 2, "@{users:name}" reads "users:name:2". Outside
      // the repeat the same field reads row 0, "users:name:0".
      if (repeaterData != null && field.startsWith(repeaterData.context + ":")) {
         // A negative row means aggregation over all rows of the scope
         if (repeaterData.row < 0) {
            value = aggregate(repeaterData.context, field, currentFile, currentLine);
         } else {
            value = data.get(field + ":" + repeaterData.row);
         }
      } else {
         value = data.get(field + ":0");
      }

      // Check global values scenario, no matter what.
      if (value == null) {
         value = data.get(field);
      }

      // Also if no value found, make sure that data dissolves into empty
      if (value == null) {
         value = "";
      }

      if (value.isEmpty() && altValue != null) {
         if (altValue.startsWith("'") || altValue.startsWith("\"")) {
            value = dequote(altValue);
         } else {
            value = getUnsafeDataValue(altValue, repeaterData, currentFile, currentLine, data);
         }
      }

      if (convert) {
         if (replaceEmpty != null && value.isEmpty()) {
            value = replaceEmpty;
         } else if (escapeHtml) {
            value = StringEscapeUtils.escapeHtml4(value);
         } else if (escapeJava) {
            value = StringEscapeUtils.escapeJava(value);
         } else if (escapeJson) {
            value = StringEscapeUtils.escapeJson(value);
         } else if (encode != null) {
            value = encode.encode(value);
         } else if (convertDate != null) {
            value = convertDate.convert(value);
         } else if (convertNumber != null) {
            value = convertNumber.convert(value);
         } else if (convertBool != null) {
            // The first argument says whether a value is present, the second whether it is one of
            // t, 1, true or yes, ignoring case.
            if (value.isEmpty()) {
               value = convertBool.convert(false, false);
            } else if (value.equalsIgnoreCase("t") || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
               value = convertBool.convert(true, true);
            } else {
               value = convertBool.convert(true, false);
            }
         }
      }

      return value;
   }

   public String dequote(String value) {
      if (value.length() == 0) {
         return "";
      }
      // Doubled quotes inside collapse to one, so "'it''s'" becomes "it's". Text quoted at only
      // one end is returned unchanged.
      if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') {
         return value.substring(1, value.length() - 1).replace("''", "'");
      }
      if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
         return value.substring(1, value.length() - 1).replace("\"\"", "\"");
      }

      return value;
   }

   private String aggregate(String scope, String field, String currentFile, int currentLine) {
      // Requires the scope's count key. Example: rows "3", "", "x" and "4" give "7", with one
      // warning for "x".
      int count = Integer.parseInt(data.get(scope + ":" + COUNT_SUFFIX));
      long value = 0;
      for (int i = 0; i < count; i++) {
         String d = data.get(field + ":" + i);
         if (d != null && !d.isEmpty()) {
            try {
               value += Long.parseLong(d);
            } catch (Exception ex) {
               logClientWarning(currentFile, currentLine, data, "Aggregating over " + field + " data error: " + d, true);
            }
         }
      }
      return "" + value;
   }

   private void checkPermission(String line) {
      // Example: @permission admin.data read
      String permissionPath = line.replace("@permission", "").trim();
      String[] parts = permissionPath.split("\\s", 2);
      permissionPath = parts[0];
      String args = null;
      if (parts.length > 1) {
         args = parts[1];
      }

      // Without a session access is always refused.
      if (session != null && session.hasPermission(permissionPath, args)) {
         return;
      }

      // Without an exchange this fails with a RuntimeException before the 403 is thrown.
      needExchange();
      throw new ErrorResult(403, "Access denied");
   }

   private void checkSession(String line) {
      int ih = line.indexOf("@session:");
      int ie = line.indexOf(";", ih);
      String text = line.substring(ih, ie);
      String[] parts = text.split(":");
      String className = parts[1];

      // Matches the session's class or any superclass by simple name, ignoring case, so
      // "@session:BaseSession;" accepts any session.
      if (session != null && sessionNameMatches(className)) {
         return;
      }

      BaseHttpExchange bhe = needExchange();
      // Otherwise redirects to the login page, carrying the requested document URL-encoded in
      // "go".
      bhe.getResponseHeaders().put("Location", bhe.getWebServer().getDefaultLoginPage() + "?go=" + StringUtils.encodeUrl(he.document));
      Log.debug("Redirected (302) to login page due to lack of known session...");
      throw new ErrorResult(302, "Known user session required", false);
   }

   private boolean sessionNameMatches(String className) {
      for (Class<?> c = session.getClass(); c != null; c = c.getSuperclass()) {
         if (c.getSimpleName().equalsIgnoreCase(className)) {
            return true;
         }
      }
      return false;
   }

   private BaseWebServer needServer() {
      if (webServer == null) {
         throw new RuntimeException("Web server object is needed for completing this gx stream");
      }
      return webServer;
   }

   private BaseHttpExchange needExchange() {
      if (he == null) {
         throw new RuntimeException("Http exchange object is needed for completing this gx stream");
      }
      return he;
   }

   private DocumentStreamProvider needDocumentStreamProvider() {
      if (streamProvider == null) {
         throw new RuntimeException("Docuement stream provider object is needed for completing this gx stream");
      }
      return streamProvider;
   }

   TreeMap<String, Object> viewObjects = null;

   private void setViewObject(String scope, Recordset rs) {
      if (he == null) {
         getLocalViewObjects().put(scope, rs);
      } else {
         he.setViewObject(scope, rs);
      }
   }

   private TreeMap<String, Object> getLocalViewObjects() {
      if (viewObjects == null) {
         // Local view objects are used only without an exchange and are keyed ignoring case.
         viewObjects = new TreeMap<>(String::compareToIgnoreCase);
      }
      return viewObjects;
   }

   private Object getViewObject(String scope) {
      if (he == null) {
         return getLocalViewObjects().get(scope);
      } else {
         return he.getViewObject(scope);
      }
   }

}
