/*
 * Calls a command service over TCP, opening a new socket for each call. intCall writes the command
 * as a line, then the request as UTF-8 JSON if one is given, and reads a status line. Any status
 * other than "ok" is followed by three URL-encoded lines, which become a WinConnectorApiError. On
 * success, the rest of the stream is parsed as JSON into the response class.
 */
package eu.prideno.csharpapi;

import com.google.gson.Gson;

import eu.prideno.common.net.SocketIO;
import eu.prideno.common.utils.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class WinConnectorApiClient {
    private static final Gson GSON = new Gson();

    private final int port;
    private final InetAddress address;

    public WinConnectorApiClient(int port, InetAddress address) {
        this.port = port;
        this.address = address;
    }

    public WinConnectorApiClient(int port) {
        this.port = port;
        // Defaults to the loopback address, so the service must run on this machine.
        this.address = InetAddress.getLoopbackAddress();
    }

    public void call(String command) throws IOException {
        intCall(command, null, null);
    }

    public void call(String command, Object request) throws IOException {
        intCall(command, request, null);
    }

    public <T> T call(String command, Class<T> responseClass) throws IOException {
        return intCall(command, null, responseClass);
    }

    public <T> T call(String command, Object request, Class<T> responseClass) throws IOException {
        return intCall(command, request, responseClass);
    }

    private <T> T intCall(String command, Object request, Class<T> responseClass) throws IOException {
        try (Socket socket = new Socket(address, port); SocketIO io = new SocketIO(socket)) {
            // Each blocking read waits at most 30 seconds before throwing a
            // SocketTimeoutException, which is an IOException.
            socket.setSoTimeout(30000);

            io.writeLine(command);

            if (request != null)
                io.writeBytes(GSON.toJson(request).getBytes(StandardCharsets.UTF_8));

            String result = io.readLine();
            if (!result.equals("ok")) {
                String exceptionName = StringUtils.decodeUrl(io.readLine());
                String exceptionText = StringUtils.decodeUrl(io.readLine());
                String exceptionStackTrace = StringUtils.decodeUrl(io.readLine());

                throw new WinConnectorApiError(exceptionName, exceptionText, exceptionStackTrace);
            }

            // Without a response class, the rest of the stream is left unread and the socket is
            // closed by the try block.
            if (responseClass == null)
                return null;

            T parsed;
            try (InputStreamReader isr = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
                parsed = GSON.fromJson(isr, responseClass);
            }
            return parsed;
        }
    }
}
