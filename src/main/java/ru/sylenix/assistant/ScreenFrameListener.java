package ru.sylenix.assistant;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.view.View;
import android.widget.ImageView;


/**
 * Copies each captured frame into AppState.buffer at 4 bytes per pixel, with row padding
 * counted as extra pixels. In debug mode it sends one frame built from a drawable on a black
 * background instead of screen content.
 */
public final class ScreenFrameListener implements ImageReader.OnImageAvailableListener {
    public Image lastImage;
    //Black frame mode
    public boolean blackFrameSent;
    public boolean blackFramePending;
    public int frameWidth;
    public int frameHeight;
    public final MainActivity activity;

    public ScreenFrameListener(MainActivity activity) {
        this.activity = activity;
        lastImage = null;
        blackFrameSent = false;
        blackFramePending = false;
        frameWidth = frameHeight = 0;
    }

    @Override
    public void onImageAvailable(final ImageReader reader) {
        try {
            // The previous image is closed before a new one is acquired, because
            // acquireLatestImage fails once the reader's maxImages are held open.
            if (lastImage != null) {
                lastImage.close();
            }

            //Thread locking
            if (AppState.captureThreadId > 0 && AppState.captureThreadId != Thread.currentThread().getId()) {
                return;
            }

            lastImage = reader.acquireLatestImage();

            //Debug mode
            if (AppState.debugMode) {
                // After the one debug frame is sent, later frames are not copied until debug mode
                // ends, which resets both flags.
                if (blackFrameSent) {
                    return;
                }
                blackFramePending = true;
            } else {
                blackFramePending = false;
                blackFrameSent = false;
            }

            if (lastImage != null) {

                // While busy, the frame is dropped, not queued.
                if (AppState.busy) {
                    lastImage.close();
                    return;
                }

                //Check resolution
                final Image.Plane[] planes = lastImage.getPlanes();
                final int pixelStride = planes[0].getPixelStride();
                final int rowStride = planes[0].getRowStride();
                // Bytes per row beyond the visible pixels. Example: width 1080, pixelStride 4,
                // rowStride 4352 gives padding 32 bytes, or 8 pixels, so imageSize.x becomes 1088.
                final int padding = rowStride - pixelStride * activity.captureWidth;


                // imageSize holds the padded width and the height of the buffer. A change is
                // reported once through screenSizeChanged before the frame is copied.
                if (AppState.imageSize.x != (padding / pixelStride + activity.captureWidth) || AppState.imageSize.y != activity.captureHeight) {
                    // Negative padding means a row is shorter than captureWidth, so this frame
                    // cannot be copied and is skipped.
                    if (padding / pixelStride >= 0) {
                        AppState.imageSize.x = padding / pixelStride + activity.captureWidth;
                        AppState.imageSize.y = activity.captureHeight;
                        AppState.imageSize.padding = padding / pixelStride;
                        AstUtils.log("D", "RCT_IMAGE_SIZE (" + Thread.currentThread().getId() + "): " + AppState.imageSize.x + "," + AppState.imageSize.y + "," + AppState.imageSize.padding);
                        AstRct.screenSizeChanged();
                    } else {
                        AstUtils.log("D", "onImageAvailable: padding = " + (padding / pixelStride) + ", skip frame");
                        lastImage.close();
                        return;
                    }
                }

                // Example: 1088 × 1920 × 4 = 8,355,840 bytes.
                int size = AppState.imageSize.x * AppState.imageSize.y * 4;

                if (lastImage.getPlanes()[0].getBuffer().capacity() > 0) {
                    // The buffer only grows and is never shrunk, so its length can exceed size;
                    // size is what gets filled.
                    if (AppState.buffer.length < size) {
                        AppState.buffer = new byte[size];
                    }

                    // Rows are copied with their padding, which is why x includes the padding
                    // pixels.
                    lastImage.getPlanes()[0].getBuffer().get(AppState.buffer, 0, size);

                    if (AppState.debugMode && blackFramePending) {
                        //Send black frame
                        blackFramePending = false;
                        blackFrameSent = true;
                        // A fresh zero-filled buffer makes everything outside the centred image 0.
                        AppState.buffer = new byte[size];
                        AstUtils.log("D", "Send private black screen (" + AppState.imageSize.x + "x" + AppState.imageSize.y + ")");
                        // Must run before the offsets below, because it sets frameWidth and
                        // frameHeight.
                        final byte[] blackFrame = createBlackFrame();
                        // Centres the image. Example: y 1920 and frameHeight 544 leave 688 rows
                        // above it, so its first row starts 688 × 4 × 1088 bytes in.
                        final int yOffset = ((AppState.imageSize.y - this.frameHeight) / 2) * 4;
                        final int yOffsetGlobal = yOffset * AppState.imageSize.x;
                        final int xOffsetGlobal = 4 * ((AppState.imageSize.x - this.frameWidth) / 2);
                        for (int index = 0; index < this.frameHeight; index++) {
                            System.arraycopy(blackFrame, index * this.frameWidth * 4,
                                    AppState.buffer, AppState.imageSize.x * (index) * 4 + xOffsetGlobal + yOffsetGlobal, this.frameWidth * 4);
                        }
                    }

                    SessionActions.fill(size);

                }
            }
        } catch (Exception e) {
            AstUtils.log("E", "onImageAvailable() error: " + e.getMessage());
        } finally {
            // Runs on every path, including exceptions, so the image always goes back to the
            // reader.
            if (lastImage != null) lastImage.close();
        }
    }

    /**
     * Lays the drawable out in a square of half the shorter side and returns its pixels as bytes.
     * Example: 1088×1920 gives 544×544.
     */
    public byte[] createBlackFrame() {
        final ImageView iv = new ImageView(this.activity.getApplicationContext());
        final int max = (AppState.imageSize.x > AppState.imageSize.y ? AppState.imageSize.y / 2 : AppState.imageSize.x / 2);
        iv.setImageResource(R.drawable.ic_private_screen);
        iv.setDrawingCacheEnabled(true);
        iv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        iv.layout(0, 0, max, max);
        iv.buildDrawingCache();
        final Bitmap bmp = Bitmap.createBitmap(iv.getDrawingCache());
        iv.setDrawingCacheEnabled(false);

        // Any other bitmap config is rejected rather than converted.
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Bitmap must be in ARGB_8888 format");
        }

        this.frameHeight = bmp.getHeight();
        this.frameWidth = bmp.getWidth();

        final int[] intArray = new int[bmp.getWidth() * bmp.getHeight()];
        final byte[] byteArray = new byte[intArray.length * 4];

        bmp.getPixels(intArray, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

        int i = 0;
        // Each ARGB int becomes four bytes in R, G, B, A order.
        for (final int pix : intArray) {
            byteArray[i++] = (byte) ((pix >> 16) & 0xFF);
            byteArray[i++] = (byte) ((pix >> 8) & 0xFF);
            byteArray[i++] = (byte) ((pix) & 0xFF);
            byteArray[i++] = (byte) ((pix >> 24) & 0xFF);
        }

        return byteArray;
    }
}
