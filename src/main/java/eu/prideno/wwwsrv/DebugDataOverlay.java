/*
 * Renders a debugging overlay as HTML and stores it back into the page data. process splits every
 * colon-separated data key into a tree of DebugDataOverlay nodes. fill then walks that tree
 * recursively: plain values become copyable items, nested scopes become collapsible maps, and a
 * scope holding a $$count child becomes a table through fillRecordset. After the data tree come
 * collapsible lists of fragment and layout files found under the server's source folder, SQL files
 * reported by the default database, three handler sections passed to listHandlers, and the fixed
 * HELP_TEXT reference. The finished HTML is put into the data as a one-row recordset under the
 * debug-values scope.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.sdb.DatabaseConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Each instance is one node of the key tree. The static methods build and render the whole
 * overlay, while the instance fields and fill/fillRecordset handle one node and its children.
 */
public class DebugDataOverlay
{
    /**
     * Tag reference HTML appended under the Code snippets summary at the end of every overlay;
     * assigned once by the static block below.
     */
    static String HELP_TEXT;
    
    /**
     * Builds the reference once at class load. The zero-width space entity after @ in most tag
     * examples keeps the emitted text from containing @ directly followed by the tag name.
     */
    static
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<h3>Data values</h3>")
        .append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("Lorem ipsum @&#8203;{scope:a:b:etc} sit amet")
        .append("<br/>Your browser is @&#8203;{http:request:user-agent}")
        .append("</div>");
        sb.append("<i>Above will replace contents of the bracket with a data value. The value must be provided from handler/sql before the first use.");
        sb.append("<br /> Values can be non-existent. In that case an empty string is presented.</i><br />");

        sb.append("<h3>Repeater blocks</h3>")
        .append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("@&#8203;repeat:scope;<br />")
        .append(" &lt;a href=\"@{scope:url}\"&gt;@{scope:text}&lt;/a&gt;<br />")
        .append("@&#8203;rend;")
        .append("</div>");
        sb.append("<i>The hyperlink above will be repeated for each record");
        sb.append("<br/>Each time data values will return data specific to a current row.</i><br />");

        sb.append("<h3>Conditional blocks</h3>")
        .append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("@&#8203;if-exists:scope;<br />")
        .append(" Content to hide if scope is not there<br />")
        .append("@&#8203;ieelse;<br />")
        .append(" Content to hide if scope is there<br />")
        .append("@&#8203;ieend;")
        .append("</div>");
        sb.append("<i>The content will be skipped if scope has no data. <br />")
        .append("Any embedded, dynamic code placed inside an if-exists tag will not get executed. <br />")
        .append("This can limit the dynamic parts of the page to necessity. <br />")
        .append("Eg. load certain javascript libraries only to approved users or load some fragments ")
        .append("depending on permissions/session state. </i><br />");

        sb.append("<h3>SQL in-line query</h3>")
        .append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("@&#8203;sql:poem;<br />")
        .append("select 'abc' as text;<br />")
        .append("@&#8203;send;<br/><br/>The poem text is @{poem:text}")
        .append("</div>");

        sb.append("<h3>SQL file</h3>")
        .append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("@&#8203;sqlfile:poem:fileName.sql;<br />")
        .append("@&#8203;sqlfile:prose:subfolder/fileName.sql;")
        .append("</div>");

        sb.append("<h3>Fragments</h3>");
        sb.append("Fragments are taken from external files. Base directory is www/src.<br />");
        sb.append("Each fragment can have it's own code tags.");
        sb.append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("@&#8203;fragment:fileName.html;<br />")
        .append("@&#8203;fragment:subfolder/fileName.html;<br />")
        .append("</div>");

        sb.append("<h3>Inline files</h3>");
        sb.append("Inline files are public documents that can also be queried separately. Inline files are ");
        sb.append("interpreted before being served.<br />");
        sb.append("Particularly useful for embedding initial state of ajax-accessible resources.<br />");
        sb.append("Paths must be application-based. <br />");
        sb.append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("@&#8203;inline:subfolder/fileName.html;<br />")
        .append("</div>");

        sb.append("<h3>Java fragment handlers</h3>");
        sb.append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("@&#8203;handler:handler-name:method-name:optional-argument;<br />")
        .append("</div>");
        sb.append("<i>");
        sb.append("Handlers are java methods placed in the 'action' package and the class having the annotation of ");
        sb.append("&#8203;Route('handler-name').<br />");
        sb.append("Hanlders can append ");
        sb.append("any html to the page as well as modify existing content and data. <br />");
        sb.append("They are also free to provide any number of data tags/scopes.");
        sb.append("</i><br />");
        
        sb.append("<h3>Data handlers</h3>")
        .append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("@&#8203;data:handler-name:method-name:optional-argument;<br />")
        .append("</div>");
        sb.append("<i>");
        sb.append("Data handlers are java methods placed in the 'action' package and can only modify or add data tags/scopes.");
        sb.append("</i><br />");
        
        sb.append("<h3>Layouts</h3>")
        .append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("@&#8203;layout:subfolder/fileName.html;<br />")
        .append("</div>");
        sb.append("<i>");
        sb.append("Layout is a file that will be processed in the first place. <br />");
        sb.append("Layout tag must be the first line of a file.<br />");
        sb.append("Then the current file's content will be processed and embedded in raplce of @&#8203;content; tag ");
        sb.append("</i><br />");
        sb.append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("&lt;!-- Some header --&gt;<br />")
        .append("@&#8203;content;<br />")
        .append("&lt;!-- Some footer --&gt;")
        .append("</div>");
        
        sb.append("<h3>Accessing session state and request</h3>")
        .append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("You are signed in as @{http:session:fullname}<br />")
        .append("@&#8203;sqlfile:cusomer:selectCustomerData:@&#8203;{http:url:customerid};<br />")
        .append("</div>");
        sb.append("<i>");

        sb.append("All public properties of the session class will be exposed under http:session scope<br/>");
        sb.append("All parameters from url query will be exposed under http:url scope<br />");
        sb.append("Url parameters are only guaranted to load basic alpha-numeric charasters due to possible code injections.<br/>");
        sb.append("It is considered extremely unsafe to concatenate user input with any code or file paths ");
        sb.append("eg. WHERE clause of TSQL<br/>");
        sb.append("Use java handlers and query parameters for a proper input sanitization.");
        sb.append("</i><br />");

        sb.append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("@&#8203;session:UserSessionClassName;<br />")
        .append("<i>");
        sb.append("A page can contain Session tag, to restrict access. <br />");
        sb.append("If there is no vaid session inherited, derived from the specified class, HTTP 302 error is returned and the page is not further processed.");
        sb.append("</i><br />")
        .append("</div>"); 

        sb.append("<h3>Actions and action handlers</h3>")
        .append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">");
        sb.append("&lt;a href=\"/action/route/delete/idInPath?or=idInUrlParam&anyOtherUrlParam=ok\"&gt;Delete something!&lt;/a&gt;<br />");
        sb.append("</div>")
        .append("<i>");
        sb.append("Action handlers are responsible for forming the entire response, thus they are suitable for APIs and POST actions");
        sb.append("</i><br />");
        
        sb.append("<h3>Debugging</h3>")
        .append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("@&#8203;showdata;<br />")
        .append("</div>");
        sb.append("<i>");
        sb.append("That shows the helper menu to the left as well as propagating non-fatal error messages to a browser's console<br />");
        sb.append("This statement should never appear in the production code");
        sb.append("</i><br />");
        
        sb.append("<div style=\"background-color: white; padding: 8px; margin: 8px; font-family: monospace;\">")
        .append("@&#8203;logdata;<br />")
        .append("</div>");
        sb.append("<i>");
        sb.append("That reveals the currently available data tags to the server's console/log.<br />");
        sb.append("Logdata tag is designed to debug content in customer-exposed environments.");
        sb.append("</i><br />");
        
        HELP_TEXT = sb.toString();
    }
    
    /**
     * Must be given the complete page data: it reads every entry once, then adds the two
     * debug-values entries. Example: keys http:request:user-agent and http:session:fullname share
     * one HTTP node with children REQUEST and SESSION, whose leaves get the longNames
     * HTTP:REQUEST:USER-AGENT and HTTP:SESSION:FULLNAME.
     */
    static void process(BaseHttpExchange he, DataValues data)
    {
        // Unnamed root; only its children are rendered, and longName is built without reading the
        // root's own, so its null name and longName are never used.
        DebugDataOverlay root = new DebugDataOverlay();
        
        data.forEach((k, v) ->
        {
            // Each colon-separated segment is one tree level; a key without colons becomes a
            // top-level leaf.
            String [] vars = k.split(":");
            DebugDataOverlay item = root;
            for (String var : vars)
            {
                // Lookup ignores case, so segments that differ only in case reach the same node,
                // whose map key keeps the spelling of the first key seen.
                if (!item.subitems.containsKey(var))
                {
                    DebugDataOverlay newData = new DebugDataOverlay();
                    newData.name = var.toUpperCase();
                    // Top-level nodes get just their own upper-cased name; deeper ones prepend the
                    // parent's longName and a colon, e.g. HTTP, then HTTP:REQUEST.
                    newData.longName = (item == root ? "" : item.longName + ":") + var.toUpperCase();
                    item.subitems.put(var, newData);
                    item = newData;
                }
                else
                {
                    item = item.subitems.get(var);
                }
            }
            // The value lands on the node of the last segment. A node that has a value is rendered
            // by fill only as that value, even if longer keys also gave it children.
            item.value = v;
        });

        StringBuilder debugValues = new StringBuilder();
        // Top-level scopes start at zero margin and fill adds 12 px per nested level; the TreeMap
        // yields them in case-insensitive alphabetical order.
        root.subitems.forEach((t, u) -> { u.fill(debugValues, 0); });
        
        // Each resource list sits in its own collapsible details block; the list methods only
        // append entries, so the opening and closing tags stay here.
        debugValues.append("<br />").append("<details>").append("<summary>Available fragments</summary><div style=\"margin-left: 12px; padding: 4px;\">");
        listFragments(he, debugValues);
        debugValues.append("</div></details>");

        debugValues.append("<details>").append("<summary>Available layouts</summary><div style=\"margin-left: 12px; padding: 4px;\">");
        listLayouts(he, debugValues);
        debugValues.append("</div></details>");

        debugValues.append("<details>").append("<summary>Available sql files</summary><div style=\"margin-left: 12px; padding: 4px;\">");
        listSqlFiles(he, debugValues);
        debugValues.append("</div></details>");

        debugValues.append("<details>").append("<summary>Available java data handlers</summary><div style=\"margin-left: 12px; padding: 4px;\">");
        listDataHandlers(he, debugValues);
        debugValues.append("</div></details>");

        debugValues.append("<details>").append("<summary>Available java action handlers</summary><div style=\"margin-left: 12px; padding: 4px;\">");
        listActionHandlers(he, debugValues);
        debugValues.append("</div></details>");

        debugValues.append("<details>").append("<summary>Available java fragment handlers</summary><div style=\"margin-left: 12px; padding: 4px;\">");
        listFragmentHandlers(he, debugValues);
        debugValues.append("</div></details>");

        
        debugValues.append("<br />").append("<details>").append("<summary>Code snippets</summary>").append(HELP_TEXT).append("<br /></details>");        
        
        // Stored only after rendering, so this call's pass over data never sees them. The html:0
        // key plus a $$count of 1 give debug-values the one-row recordset shape, and fill skips a
        // scope named debug-values, so a later call does not nest the old overlay inside the new
        // one.
        data.put("debug-values:html:0", debugValues.toString());
        data.put("debug-values:$$count", "1");
    }
        
    /**
     * Lists what the server's default database reports as SQL files, or a notice when none is
     * bound. Example: reports/sales.sql loses its extension and is offered as
     * sqlfile:scope:reports/sales:param_1:param_n; with the label reports/sales.
     */
    private static void listSqlFiles(BaseHttpExchange he, StringBuilder debugValues)
    {
        DatabaseConnection db = he.getWebServer().getDB();
        if (db == null)
        {
            debugValues.append("No database connection is bound as default. Use WebServer.setDefaultDB(db)...");
            return;
        }
        for (String ln : db.listSqlFiles())
        {
            if (ln.endsWith(".sql"))
            {
                ln = ln.substring(0, ln.length() - ".sql".length());
            }
            formatLink(debugValues, "sqlfile:scope:" + ln + ":param_1:param_n;", ln);
        }
    }
    
    /**
     * Recursively lists visible files below basePath; subpath is relative to it and, once not
     * empty, ends with a slash, so names join into paths like sub/page.html. Any exception,
     * including the one raised when the folder does not exist and File.listFiles returns null,
     * ends the listing quietly and keeps whatever was already appended.
     */
    private static void listFiles(StringBuilder debugValues, File basePath, 
            String subpath, String prefix)
    {
        File path = subpath == null || subpath.isEmpty() ? basePath : new File(basePath, subpath);
        try
        {
            for (File f : path.listFiles())
            {
                if (f.isFile() && !f.isHidden())
                {
                    // Link and label carry the path relative to basePath; prefix fragment: with
                    // file sub/a.html gives fragment:sub/a.html;.
                    String fn = subpath + f.getName();
                    formatLink(debugValues, prefix + fn + ";", fn);
                }
                else if (f.isDirectory())
                {
                    // Subfolders recurse with the same basePath and a longer subpath; hidden
                    // folders are still entered, only hidden files are skipped.
                    listFiles(debugValues, basePath, subpath + f.getName() + "/", prefix);
                }
            }
        }
        catch (Exception e)
        {
            
        }
    }
    
    private static void listLayouts(BaseHttpExchange he, StringBuilder debugValues)
    {
        listFilesInSrc(debugValues, he, "layout", "layout:");
    }

    /**
     * Locates the folder from the package of the running server's class, relative to the working
     * directory. Example: server class com.example.App with subFolder layout gives
     * src/com/example/www/src/layout/.
     */
    public static void listFilesInSrc(StringBuilder debugValues, BaseHttpExchange he, String subFolder, String prefix)
    {
        Class srvClass = he.getWebServer().getClass();
        String packagePath = srvClass.getCanonicalName();
        // Drops the simple name and the dot before it from the canonical name.
        packagePath = packagePath.substring(0, packagePath.length() - srvClass.getSimpleName().length() - 1);

        listFiles(debugValues, new File("src/" + packagePath.replace(".", "/") + "/www/src/" + subFolder + "/"), "", prefix);
    }

    /**
     * Passes URL-style parts: prefix /action/, a slash separator and no suffix, where data and
     * fragment handlers get the colon separator and closing semicolon of tags.
     */
    private static void listActionHandlers(BaseHttpExchange he, StringBuilder debugValues)
    {
        listHandlers(he, debugValues, "/action/", HandlerType.ActionHandler, "/", "");
    }

    public static void listHandlers(BaseHttpExchange he, StringBuilder debugValues, 
            String prefix, HandlerType handlerType, String separator, 
            String suffix)
    {
    }
    
    private static void listDataHandlers(BaseHttpExchange he, StringBuilder debugValues)
    {
        listHandlers(he, debugValues, "data:", HandlerType.DataHandler, ":", ";");
    }
    private static void listFragmentHandlers(BaseHttpExchange he, StringBuilder debugValues)
    {
        listHandlers(he, debugValues, "handler:", HandlerType.FragmentHandler, ":", ";");
    }
    
    private static void listFragments(BaseHttpExchange he, StringBuilder debugValues)
    {
        listFilesInSrc(debugValues, he, "fragment", "fragment:");
    }

    /**
     * Appends one clickable entry: the label in bold, a tooltip quoting the text, and an onclick
     * passing the text to the page script function copyc. Only tooltips of text starting with /
     * get the @ prefix.
     */
    private static void formatLink(StringBuilder debugValues, String string, String name)
    {
        debugValues.append("<span class=\"debug-info-item\" title=\"copy '")
        .append((string.startsWith("/") ? "@&#8203;" : "")) // the first / in a action-hanlder link should be protected
        .append(string).append("' to clipboard\" onclick=\"copyc('")
        .append(string)
        .append("');\"><strong>")
        .append(name)
        .append("</strong></span><br />");
    }
    
    /**
     * Upper-cased key segment, shown in bold.
     */
    String name;
    /**
     * Upper-cased colon path from the top-level scope to this node; lower-cased again for copy
     * text, e.g. {http:request:user-agent}.
     */
    String longName;
    /**
     * Null for nodes created only as steps on a longer key.
     */
    String value = null;
    /**
     * Children keyed by segment and compared ignoring case, so they list alphabetically and a
     * lookup of $$count also matches $$COUNT.
     */
    TreeMap<String, DebugDataOverlay> subitems = new TreeMap<>(String::compareToIgnoreCase);

    /**
     * Renders this node in a div indented by margin pixels: children and no value give a details
     * block, a value gives a copyable item with its HTML-escaped text, and neither leaves an empty
     * div.
     */
    private void fill(StringBuilder debugValues, int margin)
    {
        // Skips the overlay's own output scope and internal $$ entries such as $$count, at every
        // depth.
        if (name.equalsIgnoreCase("debug-values")) return;
        if (name.startsWith("$$")) return;
        
        debugValues.append("<div style=\"margin-left: ").append(margin).append("px;\">");
        if (value == null && subitems.size() > 0)
        {
            debugValues.append("<details>\n");
            debugValues.append("\t<summary class=\"debug-info-summary\">");
            // Only recordsets get a clickable heading that copies a repeat tag for the scope, e.g.
            // repeat:customer;.
            if (value == null && subitems.size() > 0 && subitems.containsKey("$$count"))  // mark copy as repeat-able
            {
                debugValues.append("<span class=\"debug-info-category\"")
                .append(" title=\"").append("copy '@&#8203;repeat:").append(longName.toLowerCase()).append(";' to clipboard").append("\" onclick=\"")
                .append("copyc('").append("repeat:").append(longName.toLowerCase()).append(";');  return false;").append("\"").append(">");
            }
            
            // Prints the parent path in normal weight before the bold own name, e.g. HTTP:REQUEST:
            // then USER-AGENT.
            debugValues.append(longName.substring(0, longName.length() - name.length()))
            .append("<strong>").append(name)
            .append("</strong>&nbsp;&nbsp;")
            .append("</span>")
            .append("<i>").append((subitems.size() > 0 && subitems.containsKey("$$count") ? " recordset " : " map ")).append("</i>" + "&nbsp;&nbsp;")
            .append("</summary>\n");
            // Scopes with $$count become a table; others recurse with 12 px more indentation.
            if (subitems.size() > 0 && subitems.containsKey("$$count"))
            {
                fillRecordset(debugValues);
            }
            else
            {
                subitems.forEach((t, u) -> { u.fill(debugValues, margin + 12); });
            }
            debugValues.append("</details>\n");
        }
        
        if (value != null)
        {
            // Tooltip and copy text use the lower-cased full path in braces; the value is
            // HTML-escaped so markup characters in data show as text.
            debugValues.append("<span class=\"debug-info-item\" title=\"").append("copy '@&#8203;{").append(longName.toLowerCase())
            .append("}' to clipboard\" onclick=\"copyc('")
            .append("{").append(longName.toLowerCase()).append("}")
            .append("');\">")
            .append(longName.substring(0, longName.length() - name.length()))
            .append("<strong>")
            .append(name)
            .append("</strong>&nbsp;&nbsp;&nbsp;")
            .append("</span>")
            .append("&nbsp;&nbsp;&nbsp;")
            .append("<i>")
            .append(StringEscapeUtils.escapeHtml4(value))
            .append("</i>");
        }
        debugValues.append("</div>\n");
    }

    /**
     * Draws a recordset as a table: each child not starting with $$ is a column, and each column's
     * children are its cells keyed by row number. Example: customer:name:0, customer:name:1 and
     * customer:$$count give one NAME column with two rows.
     */
    private void fillRecordset(StringBuilder debugValues)
    {
        ArrayList<String> keys = new ArrayList<>();
        subitems.forEach((t, u) ->
        {
            if (!t.startsWith("$$"))
            {
                keys.add(t);
            }
        });
        if (!keys.isEmpty())
        {
            debugValues.append("<table class=\"debug-info-recordset\">").append("<tr>");
        
            for (String key : keys)
            {
                debugValues.append("<td><strong><span class=\"debug-info-item\" title=\"").append("copy '@&#8203;{").append(longName.toLowerCase()).append(":").append(key).append("}' to clipboard")
                .append("\" onclick=\"copyc('{").append(longName.toLowerCase()).append(":").append(key).append("}'); return false;").append("\">")
                .append(key.toUpperCase()).append("</span></strong></td>");
            }
            debugValues.append("</tr>\n");

            // The row count comes from the first column in case-insensitive order; rows beyond its
            // size are not shown, and shorter columns leave empty cells.
            int rows = (subitems.get(keys.get(0))).subitems.size();
            
            for (int row = 0; row < rows; row++)
            {
                debugValues.append("<tr>");
                    for (String key : keys)
                    {
                        DebugDataOverlay column = subitems.get(key);
                        debugValues.append("<td>");
                        if (row <column.subitems.size())
                        {
                            // Cells are fetched by the row number as text, not by position, so the
                            // TreeMap placing 10 before 2 does not matter; a missing row key shows
                            // <no column> and a null value shows <null>.
                            DebugDataOverlay cellObj = column.subitems.get("" + row);
                            String cell = cellObj == null ? "<no column>" : cellObj.value;
                            if (cell == null) cell = "<null>";
                            // Values over 24 characters show their first 24 plus an ellipsis, with
                            // the full escaped text in the tooltip.
                            if (cell.length() > 24) debugValues.append("<span title=\"").append(StringEscapeUtils.escapeHtml4(cell)).append("\">").append(StringEscapeUtils.escapeHtml4(cell.substring(0, 24))).append("…").append("</span>");
                            else debugValues.append(StringEscapeUtils.escapeHtml4(cell));
                        }
                        debugValues.append("</td>");
                    }
                debugValues.append("</tr>");
            }
            
            debugValues.append("</table>\n");
        }
    }
}
