/*
 * Base class for request handlers. init binds one request's route, template data values, HTTP
 * exchange, web server and optional session, and every other member reads those fields, so init
 * must run first. On top of them it offers helpers to read request bodies (URL-encoded or
 * multipart forms, strings, files), to fill the data map from result sets and recordsets under
 * "scope:field:row" keys, to set cookies, to serve files and to redirect. Redirects and error
 * replies stop the handler by throwing ErrorResult with an HTTP code instead of returning. The
 * parsed form and cookie map are cached per handler, and the byte buffer shared by readLine and
 * readBinary exists only after readInputMultipartForm creates it.
 */
package eu.prideno.wwwsrv;

import eu.prideno.api.ApiError;
import eu.prideno.common.data.DateTime;
import eu.prideno.common.files.RepeatableActionUtils;
import eu.prideno.common.files.StreamUtils;
import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.common.mime.MimeFormReader;
import eu.prideno.common.net.UrlEncoding;
import eu.prideno.common.sdb.Record;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetAggregation;
import eu.prideno.common.sdb.RecordsetAggregationType;
import eu.prideno.common.utils.StringUtils;
import eu.prideno.common.utils.ThreadUtils;
import eu.prideno.utils.DatabaseDtoExchange;
import eu.prideno.wwwsrv.sessions.BaseSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringEscapeUtils;

public class BaseCodeHandler {
    private String route = null;
    private DataValues data = null;
    private BaseHttpExchange he = null;
    private BaseWebServer webServer = null;
    private BaseSession session = null;
    private ExecutorService runnerService = null;
    private Form form = null;
    private String responseStatus = "OK";
    private int responseCode = 200;
    /**
     * While true, the redirect methods return without doing anything. It is set only inside
     * supressRedirections.
     */
    private boolean redirectionsSupressed = false;

    /**
     * Stores the per-request state without checks. session is null when the request has no
     * session.
     */
    void init(String route, DataValues data, BaseHttpExchange httpExchange, BaseWebServer webServer, BaseSession session) {
        this.route = route;
        this.data = data;
        this.he = httpExchange;
        this.webServer = webServer;
        this.session = session;
    }

    public DataValues getData() {
        return data;
    }

    public BaseHttpExchange getHttpExchange() {
        return he;
    }

    public BaseWebServer getWebServer() {
        return webServer;
    }

    public BaseSession getSession() {
        return session;
    }

    public void forgetSession() {
        if (session != null) {
            session.forget();
        }
    }

    public boolean isSessionPresent() {
        return (session != null);
    }

    public <T extends BaseSession> boolean isSessionPresent(Class<T> clazz) {
        return (session != null) && (clazz.isAssignableFrom(session.getClass()));
    }

    /**
     * A missing session and a session of another type both produce the same 401 ErrorResult. Only
     * the type mismatch is logged, with the request context.
     */
    public <T extends BaseSession> T getSession(Class<T> clazz) {
        if (session == null) throw new ErrorResult(401, "No authorized session present");
        if (clazz.isAssignableFrom(session.getClass())) {
            return clazz.cast(session);
        } else {
            Log.error(getLogContext() + "Existing session of type " + session.getClass().getSimpleName() + " cannot be cast to " + clazz.getSimpleName());
            throw new ErrorResult(401, "No authorized session present");
        }
    }

    public void addData(String key, boolean value) {
        data.put(key, value);
    }

    public void addData(String key, int value) {
        data.put(key, value);
    }

    public void addData(String key, String value) {
        data.put(key, value);
    }

    public void addData(String key, DateTime value) {
        // The value is stored as the string from toString(false), not as a DateTime object.
        data.put(key, value.toString(false));
    }

    public String getRoute() {
        return route;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * By default every request is accepted; subclasses override this to reject one.
     */
    protected boolean authenticate() throws Exception {
        return true;
    }

    protected void beforeRequest() {
    }

    protected void afterRequest() {
    }

    public void setLeaveOpen(boolean leaveOpen) {
        he.setLeaveOpen(leaveOpen);
    }

    /** Answers the WebSocket upgrade (HTTP 101) and returns the conversation on this connection, left open. */
    public WebSocketConversation switchToWebSocket() throws IOException, GeneralSecurityException {
        // The client's Sec-WebSocket-Key is joined with the fixed GUID that the WebSocket
        // handshake defines. Its SHA-1 digest in Base64 becomes the Sec-WebSocket-Accept value the
        // client checks.
        byte[] key = (getRequestHeaders().get("Sec-WebSocket-Key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(ASCII);
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(key));
        // The socket must outlive this handler for the conversation. The exchange is marked as
        // sent because the 101 reply is written straight to the socket below, not through the
        // exchange's own send methods.
        he.setLeaveOpen(true);
        he.sent = true;
        OutputStream os = he.socket.getOutputStream();
        // Raw status line and headers; the empty line after them ends the header block.
        os.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(ASCII));
        os.flush();
        return new WebSocketConversation(he, he.socket, session);
    }

    public Headers getRequestHeaders() {
        return he.getRequestHeaders();
    }

    public Headers getResponseHeaders() {
        return he.getResponseHeaders();
    }

    public URI getRequestURI() {
        return he.getRequestURI();
    }

    public InputStream getRequestBody() {
        return he.getRequestBody();
    }

    public OutputStream getResponseBody() {
        return he.getResponseBody();
    }

    public void sendResponse(int code, String status) throws IOException {
        he.sendResponse(code, status);
    }

    protected void sendResponseHeaders(int code, long length) throws IOException {
        he.sendResponseHeaders(code, length);
    }

    protected void sendResponseHeaders(int code, String status, long length) throws IOException {
        he.sendResponseHeaders(code, status, length);
    }

    public void setStatus(String status) {
        he.setStatus(status);
    }

    public void sendResponse(int code, String status, long length, InputStream is, boolean base64) throws IOException {
        he.sendResponse(code, status, null, length, is, base64);
    }

    public void sendResponse(int code, String status, String contentType, long length, InputStream is, boolean base64) throws IOException {
        he.sendResponse(code, status, contentType, length, is, base64);
    }

    public void sendResponse(int code, String status, String contentType, String data) throws IOException {
        he.sendResponse(code, status, contentType, data);
    }

    /**
     * For each row, every template line is copied to output with each "$column;" placeholder
     * replaced by that row's value. SQL null and the text "null" both become "". For example, the
     * line "<td>$name;</td>" with name=Ann gives "<td>Ann</td>". Placeholders match the metadata
     * column names exactly, and lines without "$" are copied unchanged, once per row.
     */
    protected void provideResultSet(ResultSet rs, StringList template, StringList output) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        while (rs.next()) {
            for (String l : template) {
                if (l.contains("$")) {
                    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                        String colName = "$" + rsmd.getColumnName(i) + ";";
                        if (l.contains(colName)) {
                            String replacement = rs.getString(i);
                            if ((replacement == null) || (replacement.equals("null"))) replacement = "";
                            l = l.replace(colName, replacement);
                        }
                    }
                }
                output.add(l);
            }
        }
    }

    /**
     * Loads the template lines from the file, then fills them as the overload above does.
     */
    protected void provideResultSet(ResultSet rs, String templatePath, StringList output) throws SQLException, IOException {
        StringList template = new StringList();
        template.loadFromFile(templatePath);
        provideResultSet(rs, template, output);
    }

    /**
     * Turns null or "null" into "" and JSON-escapes every other value so it can sit inside a
     * quoted string.
     */
    private String getCell(String v) {
        if (v == null) return "";
        if (v.equals("null")) return "";
        return StringEscapeUtils.escapeJson(v);
    }

    /**
     * Writes each row as its own object: a "{" line, then one line per column with every value as
     * a JSON string, then "},". For columns id=1 and name=x the lines are {, \t"id": "1",
     * \t"name": "x" and },. No enclosing brackets are added here.
     */
    protected void provideResultSetJson(ResultSet rs, StringList output) throws SQLException, IOException {
        ResultSetMetaData rsmd = rs.getMetaData();
        while (rs.next()) {
            output.add("{");
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                output.add("\t\"" + rsmd.getColumnName(i) + "\": \"" + getCell(rs.getString(i)) + "\"" + ((i < rsmd.getColumnCount()) ? "," : ""));
            }
            output.add("},");
        }
        // Drops the comma after the last object. This looks only at the last line of output, which
        // counts lines that were there before this call.
        if (output.count() > 1) {
            String lastLine = output.get(output.count() - 1);
            if (lastLine.endsWith(",")) output.set(output.count() - 1, lastLine.substring(0, lastLine.length() - 1));
        }
    }

    /**
     * Returns the decoded value of the first "key=" pair in the raw query. It returns "" both when
     * there is no query and when the key is missing. Because "=" is part of the match, in
     * "a=1&ab=2" the key "ab" matches only "ab=2".
     */
    protected String getUrlParam(String key) {
        String query = he.getRequestURI().getRawQuery();
        if (query == null) return "";
        String[] params = query.split("&");
        for (String param : params) {
            if (param.startsWith(key + "=")) return UrlEncoding.decode(param.substring(key.length() + 1));
        }
        return "";
    }

    /**
     * Reads bytes up to a line feed into the shared buffer, doubling the buffer whenever it fills,
     * so line length is not capped by its starting size. The buffer must already exist, which
     * readInputMultipartForm ensures.
     */
    private String readLine(InputStream r) throws IOException {
        int pos = 0;
        int c = 0;
        while (pos < buffer.length) {
            if (((c = r.read()) == '\n') || (c == -1)) break;
            buffer[pos++] = (byte) c;
            if (pos == buffer.length) buffer = Arrays.copyOf(buffer, pos * 2); // a text field's line may be long
        }
        // End of stream before any byte returns null, and the multipart reader treats that as the
        // end of the form.
        if (c == -1 && pos == 0) return null;
        if (((c != '\n') && (c != 0 || (pos != 0)))) {
            // A line cut off by end of stream without a line feed is rejected.
            if (c == -1) throw new RuntimeException("Header field not terminated with line-feed");
            else throw new RuntimeException("Header field too long");
        }
        // the last byte before the line-feed is the carriage return and is dropped
        return new String(buffer, 0, pos - 1, StandardCharsets.UTF_8);
    }

    /**
     * Returns the next part's bytes. A length of 0 gives an empty array. A negative length means
     * the size is unknown: bytes are then read until the limiter sequence. A positive length reads
     * exactly that many bytes and is rejected with 413 up front if it exceeds sizeLimit.
     */
    private byte[] readBinary(InputStream r, int length, String limiter, int sizeLimit) throws IOException {
        if (length == 0) return new byte[0];
        if (length < 0) length = 0;
        if (length > sizeLimit) throw new ErrorResult(413, "Payload too large");
        byte[] limiterData = limiter.getBytes(ASCII);
        byte[] lastData = new byte[limiterData.length];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
        if (length == 0) {
            // unknown length: read until the limiter sequence is found
            int read = 0;
            int n = 0;
            int position = 0;
            while ((n = r.read()) >= 0) {
                bos.write(n);
                lastData[position % lastData.length] = (byte) n;
                // The full tail is compared only when the byte just read equals the limiter's last
                // byte and enough bytes exist. For limiter "\r\n--B" and input "abc\r\n--B", the
                // match at the final "B" returns "abc" without the limiter.
                if (((byte) n == limiterData[limiterData.length - 1]) && (bos.size() >= limiterData.length)) {
                    byte[] d = bos.toByteArray();
                    byte[] lastData2 = Arrays.copyOfRange(d, d.length - lastData.length, d.length);
                    boolean terminal = true;
                    for (int i = 0; i < limiterData.length; i++) {
                        if (limiterData[i] != lastData2[i]) {
                            terminal = false;
                            break;
                        }
                    }
                    if (terminal) return Arrays.copyOfRange(bos.toByteArray(), 0, bos.size() - limiterData.length);
                }
                position++;
                read++;
                // With unknown length the limit is checked as bytes arrive. If the stream ends
                // without the limiter, everything read so far is returned.
                if (read > sizeLimit) throw new ErrorResult(413, "Payload too large");
            }
        } else {
            int toRead = length;
            while (toRead > 0) {
                // Reads in chunks no larger than the shared buffer or the remaining count. An
                // early end of stream returns a shorter array.
                int read = r.read(buffer, 0, (toRead > buffer.length) ? buffer.length : toRead);
                if (read < 0) break;
                bos.write(buffer, 0, read);
                toRead -= read;
            }
        }

        return bos.toByteArray();
    }

    /**
     * Called once for each form part that carries a file name, with that part's content stream.
     */
    public interface AttachmentListener {
        void handleAttachment(String name, String fileName, String type, InputStream stream);
    }

    /**
     * Reads the multipart form with no size limit.
     */
    protected HashMap<String, Object> readInputMultipartForm() throws IOException {
        return readInputMultipartForm(Integer.MAX_VALUE);
    }

    /**
     * Parses a multipart/form-data body by hand. It returns field name to String for text parts
     * (lines joined by StringList) and to byte[] for all other parts. `part` holds the boundary
     * line last read: when it equals "--boundary" the next part's headers follow at once,
     * "--boundary--" or end of stream ends the loop. A part with the same field name as an earlier
     * one replaces it, and a part without Content-Disposition is stored under "".
     */
    protected HashMap<String, Object> readInputMultipartForm(int sizeLimit) throws IOException {
        HashMap<String, Object> objects = new HashMap<String, Object>();
        // A fresh 1024-byte scratch buffer is created on each call, for readLine and readBinary.
        buffer = new byte[1024];
        MimeHeader contentType = he.getRequestHeaders().getMimeHeader("Content-Type");
        // Anything but multipart/form-data (case ignored) fails with a RuntimeException, not an
        // ErrorResult.
        if (!contentType.getValue().equalsIgnoreCase("multipart/form-data"))
            throw new RuntimeException("Expected a multipart content type");
        String boundary = contentType.getProperty("boundary");
        if (boundary == null) throw new RuntimeException("Unknown multipart message boundary");
        InputStream r = he.getRequestBody();
        String part = "";
        do {
            if (!part.equals("--" + boundary)) {
                if (part.equals("--" + boundary + "--")) return objects;
                part = readLine(r);
                if (part == null) return objects;
            }
            int length = -1;
            String fieldName = "";
            String fileName = "";
            String partContentType = "text/plain";
            String header = "";
            // Part headers end at the first empty line. Lines without ": ", or starting with it,
            // are skipped, and only the three headers below are used.
            while (!(header = readLine(r)).isEmpty()) {
                int separatorPos = header.indexOf(": ");
                if (separatorPos <= 0) continue;
                String headName = header.substring(0, separatorPos);
                String headValue = header.substring(separatorPos + 2, header.length());
                MimeHeader partHeader = new MimeHeader(headValue);
                if (headName.equalsIgnoreCase("Content-Length")) {
                    // A non-numeric Content-Length throws NumberFormatException. Without this
                    // header length stays -1, so readBinary scans for the boundary.
                    length = Integer.parseInt(partHeader.getValue());
                    continue;
                }
                if (headName.equalsIgnoreCase("Content-Type")) {
                    partContentType = partHeader.getValue();
                    continue;
                }
                if (headName.equalsIgnoreCase("Content-Disposition")) {
                    fileName = partHeader.getProperty("FileName");
                    fieldName = partHeader.getProperty("Name");
                    continue;
                }
            }

            if (partContentType.startsWith("text")) {
                StringList d = new StringList();
                int size = 0;
                // Text lines are gathered until a boundary line. size counts characters without
                // line ends, and that boundary line stays in `part` for the loop test.
                while (!(part = readLine(r)).startsWith("--" + boundary)) {
                    size += part.length();
                    if (size > sizeLimit) throw new ErrorResult(413, "Payload too large");
                    d.add(part);
                }
                objects.put(fieldName, d.getText());
            } else {
                // With no Content-Length, the limiter consumes "\r\n--boundary", so readLine gets
                // only the rest of that line: "" before another part or "--" at the end.
                // Prepending the boundary rebuilds the full marker the loop tests.
                byte[] binData = readBinary(r, length, "\r\n--" + boundary, sizeLimit);
                objects.put(fieldName, binData);
                part = "--" + boundary + readLine(r);
            }
        } while (true);
    }

    /**
     * Scratch space for readLine and readBinary. It is null until readInputMultipartForm allocates
     * it, and readLine may swap it for a larger copy.
     */
    private byte[] buffer;

    /**
     * Encodes the WebSocket handshake text and the multipart limiter.
     */
    private static final Charset ASCII = Charset.forName("ASCII");

    /**
     * Relative to the process working directory, so form uploads land in temp/forms.
     */
    private static final File TEMP_DIR = new File("temp");
    private static final File FORM_TEMP_DIR = new File(TEMP_DIR, "forms");

    /**
     * Drains the body into the file, then points the exchange's input at that file, so later
     * getRequestBody calls can read the same bytes again.
     */
    protected void requestCopy(File file) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file);
             InputStream is = getRequestBody()) {
            StreamUtils.copyStream(is, fos);
        }
        he.inputStream = new HttpInputStream(new FileInputStream(file));
    }

    /**
     * The body can be consumed only once, so the form is parsed on the first call and every later
     * call returns the same Form.
     */
    protected Form getForm() throws IOException {
        if (form == null) form = readForm();
        return form;
    }

    /**
     * Text fields come from readInputForm. Each attached file is streamed to temp/forms under a
     * random UUID name and recorded by field name. If a field name repeats, the later file
     * replaces the earlier entry, but the earlier file stays on disk.
     */
    protected Form readForm() throws IOException {
        Map<String, FormAttachmentFile> files = new TreeMap<>();
        Map<String, String> fields = readInputForm((name, fileName, type, stream) -> {
            String fileNameOnDisk = UUID.randomUUID().toString();
            // mkdirs returns true only when it actually creates the directory, so this logs only
            // the first time.
            if (FORM_TEMP_DIR.mkdirs()) {
                Log.info("Created temporary directory for form data \"" + FORM_TEMP_DIR + "\"");
            }
            File fileOnDisk = new File(FORM_TEMP_DIR, fileNameOnDisk);
            try (
                    final InputStream is = stream;
                    final FileOutputStream fos = new FileOutputStream(fileOnDisk);
                    final BufferedOutputStream bos = new BufferedOutputStream(fos, 1024 * 1024 * 4);
            ) {
                StreamUtils.copyStream(is, bos);
            } catch (Exception ex) {
                // The listener cannot throw checked exceptions, so copy failures leave the form
                // reader wrapped in RuntimeException.
                throw new RuntimeException(ex);
            }
            files.put(name, new FormAttachmentFile(fileOnDisk, name, fileName, type));
        });
        return new Form(fields, files);
    }

    /**
     * With no listener, file parts are stored as plain fields through their content.
     */
    protected Map<String, String> readInputStrings() throws IOException {
        return readInputForm(null);
    }

    /**
     * Produces a log prefix such as (peer, "route", no session), using the session's toString when
     * a session exists.
     */
    public String getLogContext() {
        String sessionInfo = "no session";
        if (session != null) sessionInfo = session.toString();
        return "(" + getHttpExchange().getPeerInfo() + ", \"" + getRoute() + "\", " + sessionInfo + ")";
    }

    public void setRunnerService(ExecutorService runnerService) {
        this.runnerService = runnerService;
    }

    protected Map<String, String> readInputForm() throws IOException {
        return readInputForm(null);
    }

    /**
     * Field names compare without case, so "Name" and "name" end as one entry and the last one
     * wins. Multipart bodies go through MimeFormReader; file parts go to the listener when one is
     * given, otherwise into the fields. Any other body is read as URL-encoded text.
     */
    protected Map<String, String> readInputForm(AttachmentListener al) throws IOException {
        MimeHeader contentType = new MimeHeader(he.getRequestHeaders().get("Content-type"));
        InputStream input = he.getRequestBody();
        Map<String, String> fields = new TreeMap<String, String>(String::compareToIgnoreCase);
        if (contentType.hasValue() && (contentType.getValue().equalsIgnoreCase("multipart/form-data"))) {
            String boundary = contentType.getProperty("boundary");
            MimeFormReader mimeFormReader = new MimeFormReader(input, boundary);
            mimeFormReader.forEach((elem) -> {
                if ((elem.getFileName() != null) && (al != null)) {
                    al.handleAttachment(elem.getName(), elem.getFileName(), elem.getType(), elem.getStream());
                } else {
                    try {
                        fields.put(elem.getName(), elem.getContent());
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });
        } else {
            // Reads up to 16 MiB (16 × 1024 × 1024 bytes) as UTF-8. For "a=1&b=x%20y&c" the fields
            // are a="1", b="x y" and c="". Only values are decoded, not names. An empty body
            // yields one field with empty name and value.
            String formData = StreamUtils.readToStringUpTo(input, StandardCharsets.UTF_8, 16777216);
            String[] formFields = formData.split("&");
            for (String field : formFields) {
                String[] keyValue = field.split("=", 2);
                String name = keyValue[0];
                String value = (keyValue.length > 1) ? keyValue[1] : "";
                value = StringUtils.decodeUrl(value);
                fields.put(name, value);
            }
        }

        return fields;
    }

    /**
     * Closes the request body after reading at most maxSize through StreamUtils.
     */
    protected String readRequestBodyAsString(int maxSize) throws IOException {
        try (InputStream is = he.getRequestBody()) {
            return StreamUtils.readToStringUpTo(is, maxSize);
        }
    }

    protected String readRequestBodyAsString() throws IOException {
        // Default cap of 1 MiB.
        return readRequestBodyAsString(1024 * 1024);
    }

    /**
     * The message is stored under the session's lock, so a null session throws
     * NullPointerException here. It is stored even when redirections are suppressed, because only
     * redirect checks the flag.
     */
    protected void redirectWithMessage(String location, String title, String msg, String icon) {
        synchronized (session) {
            session.setMessageDialog(title, msg, icon);
        }
        redirect(location);
    }

    protected void redirectWithMessage(String location, String msg, String icon) {
        synchronized (session) {
            session.setMessageDialog(null, msg, icon);
        }
        redirect(location);
    }

    protected void redirectWithMessage(String location, String msg) {
        synchronized (session) {
            session.setMessageDialog(null, msg, null);
        }
        redirect(location);
    }

    /**
     * Every "~/" is replaced by the server's address base before it is sent as Location. Throwing
     * a 302 ErrorResult stops the rest of the handler. While suppressed, it returns normally and
     * the caller carries on.
     */
    protected void redirect(String location) {
        if (location == null) location = "";
        if (redirectionsSupressed) return;
        location = location.replace("~/", he.getWebServer().getAddrBase());
        he.getResponseHeaders().put("Location", location);
        throw new ErrorResult(302, "Redirect", false);
    }

    protected void redirectToReferer() {
        if (redirectionsSupressed) return;
        // The Referer header is copied as-is into Location.
        he.getResponseHeaders().put("Location", he.getRequestHeaders().get("Referer"));
        throw new ErrorResult(302, "Redirect", false);
    }

    /**
     * Unlike redirectWithMessage, this checks suppression first, so no message is stored when
     * redirection is off.
     */
    protected void redirectToRefererWithMessage(String title, String msg, String icon) {
        if (redirectionsSupressed) return;
        synchronized (session) {
            session.setMessageDialog(title, msg, icon);
        }
        redirectToReferer();
    }

    protected void redirectToRefererWithMessage(String msg, String icon) {
        if (redirectionsSupressed) return;
        synchronized (session) {
            session.setMessageDialog(null, msg, icon);
        }
        redirectToReferer();
    }

    protected void redirectToRefererWithMessage(String msg) {
        if (redirectionsSupressed) return;
        synchronized (session) {
            session.setMessageDialog(null, msg, null);
        }
        redirectToReferer();
    }

    /**
     * Fills the caller's list from the body and closes the body.
     */
    protected void readRequestString(StringList input) throws IOException {
        try (InputStream is = he.getRequestBody()) {
            input.loadFromStream(is);
        }
    }

    protected StringList readRequestBodyAsStringList() throws IOException {
        StringList sl = new StringList();
        try (InputStream is = he.getRequestBody()) {
            sl.loadFromStream(is);
        }
        return sl;
    }

    /**
     * Cache for getCookies, built on first use.
     */
    private Map<String, String> cookieMap = null;

    /**
     * Splits the Cookie header on ";" and trims each pair. Only the first "=" separates name from
     * value, and a bare name maps to itself: "a=1; b; c=x=y" gives a→"1", b→"b", c→"x=y". With the
     * same name twice, the last one wins. Without a header, the map stays empty.
     */
    public Map<String, String> getCookies() {
        if (cookieMap != null) return cookieMap;
        cookieMap = new TreeMap<>();
        String cookie = getRequestHeaders().getCookie();
        if (cookie == null) return cookieMap;
        String[] cookies = cookie.split(";");
        for (String c : cookies) {
            c = c.trim();
            String[] keyValue = c.split("=", 2);
            String key = keyValue[0];
            String value = (keyValue.length > 1) ? keyValue[1] : key;
            cookieMap.put(key, value);
        }
        return cookieMap;
    }

    public void sendSessionCookie(String sessionId) {
        // The cookie name carries the server's local port (for example session_id_8080). Cookies
        // ignore ports, so this keeps servers on different ports of one host apart. No Max-Age is
        // given, so it lasts for the browser session.
        he.getResponseHeaders().add("Set-Cookie", "session_id_" + he.getLocalAddress().getPort() + "=" + sessionId + "; Path=/");
    }

    public void sendCookie(String name, String value) {
        // 315360000 seconds is 3650 days. The value is sent unencoded.
        he.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Max-Age=315360000; Path=/");
    }

    public void sendSessionCookieReset() {
        // Overwrites the session cookie with the value "forgot".
        he.getResponseHeaders().add("Set-Cookie", "session_id_" + he.getLocalAddress().getPort() + "=forgot; Path=/");
    }

    /**
     * Exposes the exception to templates as error:class and error:message, plus error:endpoint for
     * ApiError.
     */
    protected void provideErrorData(Exception ex) {
        data.put("error:class", ex.getClass().getName());
        data.put("error:message", ex.getMessage());
        if (ex instanceof ApiError) {
            ApiError ae = (ApiError) ex;
            data.put("error:endpoint", ae.getAddress());
        }
    }

    protected void provideRecordsetData(Recordset rs, String scope) {
        provideRecordsetData(rs, scope, data);
    }

    protected void provideRecordData(Record rec, String scope) {
        provideRecordData(rec, scope, data);
    }

    /**
     * Writes "scope:$$count" and one "scope:field:row" entry per cell, using the recordset's own
     * row index. For scope "u", field "name" and row 0 the key is "u:name:0". It rewinds with
     * first() and leaves the cursor at eof. A null recordset adds nothing, not even a count.
     */
    public static void provideRecordsetData(Recordset rs, String scope, DataValues data) {
        if (rs == null) return;
        data.put(scope + ":$$count", String.valueOf(rs.getRowCount()));
        rs.first();
        while (!rs.eof()) {
            for (int i = 0; i < rs.getFieldCount(); i++) {
                data.put(scope + ":" + rs.getFieldName(i) + ":" + String.valueOf(rs.getRowIndex()), rs.getValue(i));
            }
            rs.next();
        }
    }

    /**
     * The count is always "1", but the row part of each key is the record's own row index, which
     * need not be 0.
     */
    public static void provideRecordData(Record rec, String scope, DataValues data) {
        if (rec == null) return;
        data.put(scope + ":$$count", "1");
        for (int i = 0; i < rec.getFieldCount(); i++) {
            data.put(scope + ":" + rec.getFieldName(i) + ":" + String.valueOf(rec.getRowIndex()), rec.getValue(i));
        }
    }

    /**
     * Stores one key per field, such as "scope:$$sum:price". An unknown field throws, and fields
     * listed before it have already been stored.
     */
    protected void provideRecordsetAggregation(Recordset rs, String scope, RecordsetAggregationType aggregationType, String... fieldNames) {
        for (String fieldName : fieldNames) {
            int fieldIndex = rs.getFieldIndex(fieldName);
            if (fieldIndex < 0) throw new ArrayIndexOutOfBoundsException("Field " + fieldName + " not found");
            String key = scope;
            switch (aggregationType) {
                case Average:
                    key += ":$$avg:" + fieldName;
                    break;
                case Maximum:
                    key += ":$$max:" + fieldName;
                    break;
                case Minimum:
                    key += ":$$min:" + fieldName;
                    break;
                case Sum:
                    key += ":$$sum:" + fieldName;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported aggregation type");
            }
            data.put(key, RecordsetAggregation.get(aggregationType, rs, fieldIndex));
        }
    }

    /**
     * Mutable holder that lets the lambda below advance a row counter, since captured locals must
     * be effectively final.
     */
    class Counter {
        int count = 0;
    }

    /**
     * Rows are numbered from 0 in the order the stream yields them. The count is written after the
     * stream is consumed, so an empty stream still gives "scope:$$count" = "0".
     */
    protected void provideRecordsetData(Stream<Record> rs, String scope) {
        Counter c = new Counter();
        rs.forEach((rec) -> {
            for (int i = 0; i < rec.getFieldCount(); i++) {
                data.put(scope + ":" + rec.getFieldName(i) + ":" + String.valueOf(c.count), rec.getValue(i));
            }
            c.count++;
        });
        data.put(scope + ":$$count", String.valueOf(c.count));
    }

    /**
     * Unlike requestCopy, this leaves the body consumed, so it cannot be read again.
     */
    protected void saveRequestBodyToFile(File file) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file);
             InputStream is = he.getRequestBody()) {
            StreamUtils.copyStream(is, fos);
        }
    }

    /**
     * A missing file gives a 404 ErrorResult. Otherwise it is sent as an octet-stream download
     * named after the file, with its length as the content length.
     */
    protected void serveFile(File file) throws IOException {
        if (!file.exists()) throw new ErrorResult(404, "File not found");
        he.getResponseHeaders().put("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis, 1024 * 1024)) {
            he.sendResponse(200, "OK", "application/octet-stream", file.length(), bis, false);
        }
    }

    protected void serveFile(File file, String contentType) throws IOException {
        if (!file.exists()) throw new ErrorResult(404, "File not found");
        he.getResponseHeaders().put("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis, 1024 * 1024)) {
            he.sendResponse(200, "OK", contentType, file.length(), bis, false);
        }
    }

    /**
     * Like the overloads above, but the download name comes from the caller instead of the file.
     */
    protected void serveFile(File file, String name, String contentType) throws IOException {
        if (!file.exists()) throw new ErrorResult(404, "File not found");
        he.getResponseHeaders().put("Content-Disposition", "attachment; filename=\"" + name + "\"");
        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis, 1024 * 1024)) {
            he.sendResponse(200, "OK", contentType, file.length(), bis, false);
        }
    }

    /**
     * Pads a step so it lasts at least expectedToLast ms from start: if 1000 ms have passed and
     * 1500 are expected, it sleeps 500. It does not sleep if the time has already passed.
     */
    protected static void flatTimeout(long start, int expectedToLast) {
        long now = System.currentTimeMillis();
        int elapsed = (int) (now - start);
        if (elapsed < expectedToLast) ThreadUtils.sleep(expectedToLast - elapsed);
    }

    public boolean hasPermission(String permissionPath) {
        if (session == null) return false;
        return session.hasPermission(permissionPath);
    }

    /**
     * The flag is cleared in finally even when r throws. Every exception from r, checked or not,
     * comes out wrapped in a RuntimeException.
     */
    public void supressRedirections(RepeatableActionUtils.RuntimeRunnable r) {
        try {
            redirectionsSupressed = true;
            try {
                r.run();
            } finally {
                redirectionsSupressed = false;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Maps the cached form's fields onto a new aClass instance through DatabaseDtoExchange.
     */
    public <T> T getFormObject(Class<T> aClass) throws IOException {
        return DatabaseDtoExchange.toObject(getForm().getFields(), aClass);
    }

    public String getFormField(String key) throws IOException {
        return getForm().getValue(key);
    }

    /**
     * With a runner pool and no forceLocal, the exchange is kept open, r is queued on the pool and
     * this returns at once; the pool thread closes the exchange when r ends, even if r throws.
     * Otherwise r runs on the calling thread and the exchange is left alone.
     */
    public void executeOnRunner(boolean forceLocal, BaseHttpExchange bhe, Runnable r) {
        if ((runnerService != null) && (!forceLocal)) {
            Thread releasingThread = Thread.currentThread();
            he.setLeaveOpen(true);
            runnerService.execute(() -> {
                try {
                    Log.info("Request execution moved from thread " + releasingThread.getName() + " to " + Thread.currentThread().getName());
                    r.run();
                } finally {
                    he.close();
                }
            });
        } else {
            r.run();
        }
    }
}
