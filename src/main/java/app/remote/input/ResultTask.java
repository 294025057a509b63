package app.remote.input;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import androidx.core.content.res.ResourcesCompat;
import prefs.PreferencesUtils;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.DelayedActionRunnable;
import ru.sylenix.assistant.ServerResponseRunnable;
import ru.sylenix.assistant.SupportActivity;

/** Runs one of several posted actions, selected by kind. */
public final class ResultTask implements Runnable {

    public final int kind;
    public final Object holder;
    public final Object payload;

    /**
     * Holder and payload types depend on phase: 1 a font callback and the Typeface it gets,
     * otherwise SupportActivity and request bytes.
     */
    public ResultTask(Object holder, Object payload, int phase) {
        this.kind = phase;
        this.holder = holder;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                ((ResourcesCompat.FontCallback) this.holder).onFontRetrieved((Typeface) this.payload);
                break;
            }
            default: {
                // Send the request over TLS and read the HTTP response (headers, then Content-Length body).
                SupportActivity activity = (SupportActivity) this.holder;
                final byte[] request = (byte[]) this.payload;
                Handler handler = activity.mainHandler;
                SSLSocket socket = null;
                OutputStream outputStream = null;
                BufferedReader reader = null;

                try {
                    SSLContext sslContext = SSLContext.getDefault();
                    SSLSocketFactory factory = sslContext.getSocketFactory();
                    socket = (SSLSocket)factory.createSocket();
                    // the server's certificate has to be issued for the host the request goes to
                    SSLParameters parameters = socket.getSSLParameters();
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    socket.setSSLParameters(parameters);
                    // The 30000 ms (30 s) limit applies to connecting only.
                    // the support server: "host:port" of the setting prefSupportServerAddress, else the one the code names
                    String server = PreferencesUtils.getPreferences(activity).getString("prefSupportServerAddress", "support.example:443");
                    socket.connect(new InetSocketAddress(server.substring(0, server.lastIndexOf(':')), Integer.parseInt(server.substring(server.lastIndexOf(':') + 1))), 30000);
                    // Handshaking before writing means TLS failures throw here and take the error
                    // path.
                    socket.startHandshake();
                    outputStream = socket.getOutputStream();
                    outputStream.write(request);
                    outputStream.flush();
                    InputStream inputStream = socket.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line = null;
                    int contentLength = -1;
                    int bytesRead = 0;
                    char[] buffer = new char[8192];
                    // readLine strips the line ending, so the blank line that ends the headers
                    // arrives as an empty string.
                    while ((line = reader.readLine()) != null) {
                        response.append(line).append("\n");
                        if (line.isEmpty()) {
                            break;
                        }
                        if (line.toLowerCase().startsWith("content-length:")) {
                            try {
                                // An unparseable value is ignored and leaves contentLength as it
                                // was.
                                contentLength = Integer.parseInt(line.split(":")[1].trim());
                            } catch (Exception e) {}
                        }
                    }
                    // A response without a usable Content-Length goes to the error path.
                    if (contentLength == -1) {
                        throw new IOException("Content-Length header not found");
                    }
                    StringBuilder body = new StringBuilder();
                    int remaining = contentLength;
                    int charsRead;
                    while (bytesRead < contentLength &&
                            (charsRead = reader.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
                        body.append(buffer, 0, charsRead);
                        // The count is the UTF-8 size of the decoded text, so a two-byte character
                        // such as "é" counts as 2.
                        bytesRead = body.toString().getBytes("UTF-8").length;
                        remaining = contentLength - bytesRead;
                    }
                    String fullResponse = response.toString() + "\n" + body.toString();
                    String errorMessage = SupportActivity.parseErrorMessage(fullResponse);
                    boolean success;
                    // Success needs an empty error message plus either a 200 status line or a true
                    // success flag.
                    if ((fullResponse.contains("HTTP/1.1 200") || fullResponse.contains("\"success\":true")) &&
                            errorMessage.isEmpty()) {
                        success = true;
                    } else {
                        success = false;
                    }
                    // The outcome goes to the activity's mainHandler and is not handled on this
                    // thread.
                    handler.post(new ServerResponseRunnable(activity, success, fullResponse, errorMessage));
                } catch (Exception e) {
                    activity.progressDialog.dismiss();
                    AstUtils.log("E", "Socket error: " + e.getMessage());
                    handler.post(new DelayedActionRunnable(2));
                } finally {
                    // Each close has its own try so one failure does not skip the others.
                    try {
                        if (outputStream != null) outputStream.close();
                    } catch (Exception e) {}
                    try {
                        if (reader != null) reader.close();
                    } catch (Exception e) {}
                    try {
                        if (socket != null) socket.close();
                    } catch (Exception e) {}
                }
                break;
            }
        }

    }
}
