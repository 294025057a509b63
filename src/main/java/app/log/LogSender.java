/*
 * Background thread that drains LogDatabase's tasks table to an HTTP server. run calls
 * sendAllTasks twice, half a second apart. Each pass walks rows in ascending id order, posting
 * type 0 rows as sessions and type 1 rows as events. Every row, including one of any other type,
 * is deleted after its attempt whether or not the post worked, because both senders catch their
 * own exceptions. Values travel in the query string; an event whose file exists also carries that
 * file as a multipart body. LogDatabase.insertTask reads the public sending flag to decide whether
 * to start a fresh sender.
 */
package app.log;

import android.database.Cursor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.util.Logger;

import ru.sylenix.assistant.AstUtils;

public final class LogSender extends Thread {
    /**
     * True only while sendAllTasks is running.
     */
    public boolean sending;
    public final String serverUrl;
    public final LogDatabase database;

    public LogSender(String serverUrl, LogDatabase database) {
        sending = false;
        this.serverUrl = serverUrl;
        this.database = database;
    }

    /**
     * Reads the whole stream as one string with line breaks dropped, parses it as JSON, and
     * returns its message field, or null if there is none. It is called with the response body.
     */
    public static String readError(InputStream error) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(error));
        StringBuilder out = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
        } catch (Exception e) {
            Log.w(e.getMessage(), e);
        }

        JsonMessage message = (JsonMessage) new JsonMessage().fromJsonString(out.toString());
        return message.message;
    }

    public void sendSession(TaskRecord t) {
        try {
            // Готовим параметры
            String params = "sessionId=" + URLEncoder.encode(t.sessionId, "UTF-8").replace("+", "%20")
                    + "&created=" + URLEncoder.encode(t.dateTime, "UTF-8").replace("+", "%20")
                    + "&masterCompId=" + URLEncoder.encode(t.masterHid, "UTF-8").replace("+", "%20")
                    + "&slaveCompId=" + URLEncoder.encode(t.slaveHid, "UTF-8").replace("+", "%20")
                    + "&masterUserId=" + t.masterUserId
                    + "&slaveUserId=" + t.slaveUserId;

            String request = toHttpUrl(serverUrl) + "/api/session/post?" + params;

            URL url = new URL(request);
            HttpURLConnection connection =
                    (HttpURLConnection) url.openConnection();

            // The POST has no body. getInputStream sends it, and a non-2xx status throws, which
            // lands in the catch below.
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Accept-Charset", "text/html");

            String err = readError(connection.getInputStream());
            connection.disconnect();

            if (err != null) {
                AstUtils.log("E", "send session, err = " + err);
            }
        } catch (Exception e) {
            Logger.logError(e, new StringBuilder("logSender sendSession: "), "W");
        }
    }

    public static String toHttpUrl(String url) {
        if (!url.toUpperCase().startsWith("HTTP")) {
            return "http://" + url;
        } else {
            return url;
        }
    }

    public void sendEvent(TaskRecord t) {
        try {
            String params = "sessionId=" + URLEncoder.encode(t.sessionId, "UTF-8").replace("+", "%20")
                    + "&created=" + URLEncoder.encode(t.dateTime, "UTF-8").replace("+", "%20")
                    + "&category=" + URLEncoder.encode(t.category, "UTF-8").replace("+", "%20");

            String fileName="";
            boolean attachFile = false;
            // A file is attached only when the path is non-empty and exists; otherwise the detail
            // goes as a note.
            if (!t.file.isEmpty() && new File(t.file).exists())
            {
                attachFile = true;
                File f = new File(t.file);
                fileName = f.getName();
            }
            if (!attachFile)
                params += "&note=" + URLEncoder.encode(t.detail, "UTF-8").replace("+", "%20");

            String request;
            if (attachFile)
                request = toHttpUrl(serverUrl) + "/api2/log/post?" + params;
            else
                request = toHttpUrl(serverUrl) + "/api2/log/post?" + params;

            // fileType is sent only together with an attachment.
            if (attachFile)
                request += "&fileType=" + t.fileType;

            URL url = new URL(request);
            HttpURLConnection connection =
                    (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.addRequestProperty("Accept-Charset", "text/html");

            if (attachFile)
            {
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                // The fixed boundary must not occur inside the file bytes, or the server will
                // split the part early.
                final String boundary = "*****";
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

                DataOutputStream request_stream = new DataOutputStream(connection.getOutputStream());

                request_stream.writeBytes("--"+boundary+"\r\n");
                // The part is named "techlog" and carries no Content-Type header of its own.
                request_stream.writeBytes("Content-Disposition: form-data; name=\"techlog\";filename=\"" + fileName +"\"\r\n");
                request_stream.writeBytes("\r\n");

                // The whole file is loaded into memory, sized by its length cast to int.
                RandomAccessFile file = new RandomAccessFile(t.file,"r");
                byte[] buffer = new byte[(int) file.length()];
                file.read(buffer);
                file.close();
                request_stream.write(buffer);

                request_stream.writeBytes("\r\n");
                request_stream.writeBytes("--"+boundary+"--"+"\r\n");

                request_stream.flush();
                request_stream.close();
            }

            String err = readError(connection.getInputStream());
            connection.disconnect();

            if (err != null) {
                AstUtils.log("D", "sendEvent complete, err = " + err);
            }
        } catch (Exception e) {
            Logger.logError(e, new StringBuilder("logSender sendEvent: "), "W");
        }
    }

    public void sendAllTasks() {
        sending = true;

        // Ascending _id order sends older rows first; try-with-resources closes the cursor on
        // every path.
        try (Cursor c = database.database.rawQuery("select * from "+ LogDatabase.TASKS_TABLE + " order by "+LogDatabase._ID+" asc", null)) {

            // An empty table clears the flag and ends the pass at once.
            if (!c.moveToFirst()) {
                sending = false;
                return;
            }

            while (!c.isAfterLast()) {
                TaskRecord t = LogDatabase.fromCursor(c);

                switch (t.type) {
                    case 0: // сессия
                        sendSession(t);
                        AstUtils.log("D","Send session (id = "+t.id+")"+t.detail);
                        break;

                    case 1: // событие
                        AstUtils.log("D","Send event (id = "+t.id+")"+t.detail);
                        sendEvent(t);
                        break;
                }

                // The row is deleted by id right after its attempt, so a failed post is not
                // retried.
                database.database.delete(LogDatabase.TASKS_TABLE, LogDatabase._ID+" = ?", new String[] {String.valueOf(t.id)});

                c.moveToNext();
            }
        } catch (Exception e) {
            // An exception ends the pass; rows not yet reached stay in the table for a later pass.
            Logger.logError(e, new StringBuilder("log sendData(): "), "E");
        }

        // Cleared after the try, so the flag also drops when the pass threw.
        sending = false;
    }

    @Override
    public void run() {
        try {
            sendAllTasks();
            // The second pass picks up rows inserted while the first pass held sending true, since
            // insertTask does not start a new sender then.
            sleep(500);
            sendAllTasks();
        } catch (InterruptedException e) {
            AstUtils.log("W", "logSender run: "+e.getMessage());
        }
    }
}
