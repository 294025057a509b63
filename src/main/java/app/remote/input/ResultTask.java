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

import com.journeyapps.barcodescanner.CaptureActivity;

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
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import compat.SerialRunner;
import font.FontApplier;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.DelayedActionRunnable;
import ru.sylenix.assistant.ServerResponseRunnable;
import ru.sylenix.assistant.SupportActivity;
import zxing.Result;
import zxing.ResultMetadataType;

/** Runs one of several posted actions, selected by kind. */
public final class ResultTask implements Runnable {

    public final int kind;
    public final Object holder;
    public final Object payload;

    /**
     * Holder and payload types depend on phase: 0 InputAdapter and DecodeResult, 1 FontApplier and
     * Typeface, 2 SerialRunner and Runnable, otherwise SupportActivity and request bytes.
     */
    public ResultTask(Object holder, Object payload, int phase) {
        this.kind = phase;
        this.holder = holder;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Deliver a decoded barcode back to the caller, optionally with a snapshot image.
                InputAdapter owner = (InputAdapter) this.holder;
                DecodeResult decoded = (DecodeResult) this.payload;
                LongClickListener listener = (LongClickListener) owner.target;
                CaptureActivity activity = listener.activity;
                String imagePath = null;
                // The snapshot is optional. If the file cannot be written, imagePath stays null
                // and the barcode result is still delivered without it.
                if (listener.saveImage) {
                    PreviewFrame preview = decoded.frame;
                    FrameData frame = preview.frame;
                    int rotation = preview.rotation;
                    // BitmapFactory cannot decode raw YUV, so the whole frame goes through a JPEG
                    // round trip to become a Bitmap.
                    Rect rect = new Rect(0, 0, frame.width, frame.height);
                    YuvImage image = new YuvImage(frame.data, preview.format, frame.width, frame.height, null);
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    image.compressToJpeg(rect, 90, jpeg);
                    byte[] jpegBytes = jpeg.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 2 halves each side. For example, a 1280x720 frame decodes to
                    // 640x360, a quarter of the pixels.
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, options);
                    // Rotation is in degrees. At 0 the decoded bitmap is kept as is.
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate((float) rotation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                matrix, false);
                    }

                    try {
                        // createTempFile adds a unique part to the name, so repeated scans do not
                        // overwrite each other's image.
                        File file = File.createTempFile("barcodeimage", ".jpg", activity.getCacheDir());
                        FileOutputStream out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                        imagePath = file.getAbsolutePath();
                    } catch (IOException e) {
                        Log.w("m", "Unable to create temporary file and store bitmap! " + e);
                    }
                }

                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.addFlags(524288);
                intent.putExtra("SCAN_RESULT", decoded.result.text);
                Result result = decoded.result;
                intent.putExtra("SCAN_RESULT_FORMAT", result.format.toString());
                byte[] rawBytes = result.rawBytes;
                // Empty raw bytes are left out just like null.
                if (rawBytes != null && rawBytes.length > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
                }

                Map<?, ?> metadata = result.resultMetadata;
                if (metadata != null) {
                    if (metadata.containsKey(ResultMetadataType.UPC_EAN_EXTENSION)) {
                        intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION",
                                metadata.get(ResultMetadataType.UPC_EAN_EXTENSION).toString());
                    }

                    Number orientation = (Number) metadata.get(ResultMetadataType.ORIENTATION);
                    if (orientation != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.intValue());
                    }

                    String errorCorrectionLevel = (String) metadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
                    if (errorCorrectionLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", errorCorrectionLevel);
                    }

                    @SuppressWarnings("unchecked")
                    Iterable<byte[]> segments = (Iterable<byte[]>) metadata.get(ResultMetadataType.BYTE_SEGMENTS);
                    if (segments != null) {
                        // Segments are numbered from 0 in iteration order:
                        // SCAN_RESULT_BYTE_SEGMENTS_0, _1, and so on.
                        int j = 0;
                        for (byte[] segment : segments) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + j, segment);
                            j++;
                        }
                    }
                }

                if (imagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath);
                }

                // -1 is RESULT_OK. It is set before finishScan so the result leaves with the
                // finishing activity.
                activity.setResult(-1, intent);
                listener.finishScan();
                break;
            }
            case 1: {
                ((FontApplier) this.holder).applyTypeface((Typeface) this.payload);
                break;
            }
            case 2: {
                SerialRunner runner = (SerialRunner) this.holder;
                Runnable task = (Runnable) this.payload;
                // The finally block advances the runner even if the task throws, so one failing
                // task does not stall the ones queued after it.
                try {
                    task.run();
                } finally {
                    runner.runNext();
                }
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
                    // The 30000 ms (30 s) limit applies to connecting only.
                    socket.connect(new InetSocketAddress("support.example", 443), 30000);
                    // Handshaking before writing means TLS failures throw here and take the error
                    // path.
                    socket.startHandshake();
                    outputStream = socket.getOutputStream();
                    outputStream.write(request);
                    outputStream.flush();
                    InputStream inputStream = socket.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line1 = null;
                    int contentLength = -1;
                    int bytesRead = 0;
                    char[] buffer = new char[8192];
                    // readLine strips the line ending, so the blank line that ends the headers
                    // arrives as an empty string.
                    while ((line1 = reader.readLine()) != null) {
                        response.append(line1).append("\n");
                        if (line1.isEmpty()) {
                            break;
                        }
                        if (line1.toLowerCase().startsWith("content-length:")) {
                            try {
                                // An unparseable value is ignored and leaves contentLength as it
                                // was.
                                contentLength = Integer.parseInt(line1.split(":")[1].trim());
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
