/*
 * Writes HTTP responses onto the exchange's output stream, either from an input stream of known
 * length or from a string. The stream variant can Base64-encode the body first, and it honours
 * byte-range requests on 200 responses, turning them into 206 when only part of the body is
 * requested. Both variants send headers before the body, close the output stream and mark the
 * exchange as sent.
 */
package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.wwwsrv.BaseHttpExchange;
import eu.prideno.wwwsrv.BaseWebServer;
import eu.prideno.wwwsrv.ByteRangeRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class JreHttpExchange extends BaseHttpExchange
{

    public JreHttpExchange(BaseWebServer webServer, Socket socket)
    {
        super(webServer, socket);
    }

    public void sendResponse(int code, String status, long length, InputStream is, boolean base64) throws IOException
    {
        sendResponse(code, status, null, length, is, base64);
    }

    @Override
    public void sendResponse(int code, String status, String contentType, long length, InputStream is, boolean base64) throws IOException
    {

        if (contentType != null) getResponseHeaders().put("Content-type", contentType);

        // Base64 bodies are read whole into memory, so their size is capped at 32 MiB.
        if (base64 && length > 32 * 1024 * 1024) throw new IOException("Base64 data can only have up to 32 Mb of size");

        long realSize = length;

        if (base64)
        {
            byte[] data = new byte[(int) length];

            // Fills the array with length bytes, reading repeatedly because one read may return
            // fewer.
            for (int sz = (int) length, pos = 0; pos < sz; pos += is.read(data, pos, sz - pos));

            data = Base64.getEncoder().encode(data);
            // The reported length is the encoded size, 4 bytes per 3 input bytes rounded up: 10
            // input bytes become 16.
            realSize = data.length;
            is = new ByteArrayInputStream(data);
        }

        long contentLengthToReport = realSize;

        // The default is a single range covering the whole body, 0 to realSize - 1.
        long[] froms = new long[]
        {
            0
        }, tos = new long[]
        {
            realSize - 1
        };

        int rangeCount = 1;

        if (code == 200)
        {
            // Only 200 responses consider the Range header; any other code is sent in full.
            ByteRangeRequest rangeRequest = ByteRangeRequest.prepare(getMethod(), realSize, getRequestHeaders().get("Range"), getResponseHeaders().get("Content-Type"));

            if (rangeRequest != null)
            {
                rangeCount = rangeRequest.getRangeCount();
                froms = new long[rangeCount];
                tos = new long[rangeCount];

                for (int i = 0; i < rangeCount; i++)
                {
                    froms[i] = rangeRequest.getFrom(i);
                    tos[i] = rangeRequest.getTo(i);
                }

                // a range covering the whole content is still a full response
                if (froms[0] != 0 || tos[rangeCount - 1] + 1 != realSize)
                {
                    // Example: with 1000 bytes, "bytes=0-999" stays 200, while "bytes=100-199"
                    // becomes 206.
                    code = 206;
                }

                contentLengthToReport = rangeRequest.getContentLengthToReport();
                getResponseHeaders().put("Content-Range", rangeRequest.getContentRange());
            }
        }

        // Headers carry the length computed for the ranges, which must match the bytes written
        // below.
        sendResponseHeaders(code, contentLengthToReport);

        try (OutputStream os = outputStream)
        {
            for (long inputPosition = 0, rangeIndex = 0; rangeIndex < rangeCount; rangeIndex++)
            {
                final long from = froms[(int) rangeIndex];
                final long to = tos[(int) rangeIndex];

                // The input only moves forward, so ranges must arrive in ascending order; a skip
                // that makes no progress aborts the send.
                while (inputPosition < from)
                {
                    long skipped = is.skip(from - inputPosition);
                    inputPosition += skipped;
                    if (skipped == 0) throw new IOException("Cannot skip content");
                }

                long toSend = to - from + 1;

                // Copies in chunks of at most 1 MiB, smaller for short ranges.
                int buffSize = 1024 * 1024;

                if (buffSize > toSend) buffSize = (int) toSend;

                final byte[] buff = new byte[buffSize];

                for (long bytesSent = 0; bytesSent < toSend;)
                {
                    int toRead = (int) (toSend - bytesSent > buffSize ? buffSize : toSend - bytesSent);
                    int read = is.read(buff, 0, toRead);
                    os.write(buff, 0, read);
                    bytesSent += read;
                    inputPosition += read;
                }
            }
        }

        // Only the in-memory Base64 stream is closed here; the caller's stream is left open.
        if (base64) is.close();

        sent = true;
    }

    static Charset defaultCharset = Charset.forName("utf-8");

    @Override
    public void sendResponse(int code, String status, String contentType, String data) throws IOException
    {
        getResponseHeaders().put("Content-Transfer-Encoding", "BINARY");

        // Text types get a UTF-8 charset parameter, so "text/html" becomes "text/html;
        // charset=UTF-8"; other types are sent unchanged.
        getResponseHeaders().put("Content-Type", contentType + (contentType.startsWith("text") ? ("; charset=" + StandardCharsets.UTF_8.name()) : ""));
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);

        sendResponseHeaders(code, status, bytes.length);

        try (OutputStream os = outputStream)
        {
            os.write(bytes);
        }
        sent = true;
    }
    
}
