/*
 * Shows the remote screen image and turns touches, mouse events and keys into remote input sent
 * through inputSender. onTouch chooses between two handlers using AppState.navigationMode and
 * activity.trackpadSuspended. In handleDirectTouch a touch maps straight to a remote point and one
 * finger pans. In handleTrackpadTouch finger motion moves a cursor overlay and pans the image
 * around it. Both handlers refresh imageBounds, convert points with mapToRemote and edit
 * transformMatrix, then call constrainMatrix, which clamps the matrix and copies it into
 * imageMatrix for the view. Shared state includes touchMode, gesture snapshots, tap timing and the
 * static RemoteDesktopActivity.screenState, whose inputBlocked flag stops sending.
 */
package ru.sylenix.assistant.classes;

import app.remote.input.InputAdapter;

import ru.sylenix.assistant.AppState;
import app.core.HoverListener;
import ru.sylenix.assistant.MessageHandler;

import session.RemoteScreenState;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.R;
import ru.sylenix.assistant.RemoteDesktopActivity;

public class AstImageView extends ImageView implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {
    /**
     * Static, so every instance shares one position. The key handlers read it as the mouse
     * location in view coordinates when BACK from a mouse acts as the right button.
     */
    public static final PointF pointerPosition = new PointF();
    /**
     * Snapshot of transformMatrix taken at ACTION_DOWN or when a two-finger gesture starts. Each
     * move rebuilds transformMatrix from it, so pan and zoom follow the total finger travel rather
     * than adding up per-event deltas.
     */
    public final Matrix startMatrix;
    /**
     * Working matrix edited by gestures. constrainMatrix clamps its values and copies them into
     * imageMatrix, and imageMatrix is what gets applied to the view.
     */
    public final Matrix transformMatrix = new Matrix();
    public DisplayMetrics displayMetrics = null;
    /**
     * Finger spacing in pixels at the start of a pinch. The zoom factor is the current spacing
     * divided by this value, and a pinch only starts when it is above 1.
     */
    public float pinchDistance = 1;
    public final MessageHandler messageHandler;
    public final Matrix imageMatrix = new Matrix();
    /**
     * When true, ACTION_DOWN leaves touchMode at 0, so one-finger drags no longer pan the image.
     */
    public boolean panLocked = false;
    /**
     * Trackpad cursor position in remote screen pixels. The trackpad path sends clicks here rather
     * than at the finger.
     */
    public final Point remoteCursor = new Point();
    public final PointF downPoint = new PointF();
    public final PointF lastPosition = new PointF();
    public float lastScale = 1f;
    public RemoteDesktopActivity activity;
    public long lastTapTime = 0;
    public Point lastTapPoint = new Point();
    public boolean longPressAllowed = false;
    /**
     * On-screen rectangle of the drawable under the current image matrix, refreshed by the touch
     * handlers and onGenericMotionEvent. constrainMatrix reads its width and height, so it
     * reflects the last refresh, not the matrix being built.
     */
    public final RectF imageBounds = new RectF();
    /**
     * Time the delayed quick-tap message was queued. A new trackpad ACTION_DOWN within 200 ms of
     * it removes that message and presses the left button instead.
     */
    public long lastMessageTime = 0;
    public long lastDownTime = 0;
    public Point lastClickPoint = new Point();
    public float[] pointerCoords;
    /**
     * 0 means no gesture, 1 a one-finger pan started at ACTION_DOWN, 2 a two-finger pinch started
     * at ACTION_POINTER_DOWN. Up and pointer-up events reset it to 0.
     */
    public int touchMode = 0;
    public final PointF pinchCenter = new PointF();
    /**
     * Remote screen point of the latest event, recomputed at the top of each touch handler.
     * onLongClick uses it for the direct-mode right click.
     */
    public Point remotePoint = new Point();
    public final PointF pressPoint;
    /**
     * Overlay image that shows the trackpad cursor. It is null until onGenericMotionEvent creates
     * it on the first mouse hover, and handleTrackpadTouch dereferences it without a check.
     */
    public ImageView cursorView;
    /**
     * Not assigned in this class, yet every handler that sends input dereferences it, so it has to
     * be set before events arrive; the same holds for activity.
     */
    public InputAdapter inputSender;
    /**
     * Pixels that constrainMatrix and handleTrackpadTouch take off the bottom of the visible
     * height, so the image and cursor stay above an on-screen keyboard.
     */
    public int keyboardHeight = 0;
    /**
     * Distances between the cursor view and the screen centre on each side, taken at trackpad
     * ACTION_DOWN and never negative. Panning uses them up first, so the cursor returns to centre
     * before the image moves.
     */
    public int leftSlack = 0;
    public int rightSlack = 0;
    public int topSlack = 0;
    public int bottomSlack = 0;
    public boolean touchFlag = false;
    public boolean overlayAdded = false;
    public boolean rightButtonDown = false;
    /**
     * Copy of the last event seen by handleTrackpadTouch, used to check that two fingers kept
     * their vertical order while scrolling. The old copy is recycled each time it is replaced.
     */
    public MotionEvent previousEvent = null;
    @SuppressLint("ClickableViewAccessibility")
    public AstImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        startMatrix = new Matrix();
        messageHandler = new MessageHandler(this, 0);
        pressPoint = new PointF();
        // The view is its own touch and long-click listener, so onTouch sees every event and
        // onLongClick can fire.
        this.setOnTouchListener(this);
        this.setLongClickable(true);
        this.setOnLongClickListener(this);
        // ImageView only draws with a custom matrix under ScaleType.MATRIX, which every
        // setImageMatrix call in this class relies on.
        this.setScaleType(ScaleType.MATRIX);
        // Focus lets key events reach onKeyDown and onKeyUp.
        this.setFocusable(true);
        this.setHapticFeedbackEnabled(false);
        this.setOnHoverListener(new HoverListener());
    }

    /**
     * Needs at least two pointers, since it reads index 1. Example: pointers at (0,0) and (30,40)
     * give 50.
     */
    public static float getPointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * cancelTouch synthesizes an up event at (-1000,-1000) to reset touch state. When
     * navigationMode is 0, input is blocked for that call so nothing reaches the remote side, and
     * the previous flag is then restored.
     */
    public final void cancelTouch() {
        RemoteScreenState screenState = RemoteDesktopActivity.screenState;
        boolean inputWasBlocked = screenState.inputBlocked;
        try {
            if (AppState.navigationMode == 0) {
                screenState.inputBlocked = true;
            }
            // Through mapToRemote the negative coordinates clamp to remote (0,0). In
            // handleDirectTouch the up event resets touchMode to 0, and when input is blocked
            // nothing is sent.
            handleDirectTouch(this, MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, -1000, -1000, 0));
            if (AppState.navigationMode == 0) {
                screenState.inputBlocked = inputWasBlocked;
            }
        } catch (Exception e) {
            Log.w(e.getMessage(), e);
        }
    }

    public final void centerRemoteCursor() {
        RemoteScreenState screenState = RemoteDesktopActivity.screenState;
        if (screenState.inputBlocked) {
            return;
        }
        // Example: a 1920x1080 remote screen puts the cursor at (960,540). While input is blocked
        // the method returns first and remoteCursor keeps its old value.
        remoteCursor.x = screenState.screenWidth / 2;
        remoteCursor.y = screenState.screenHeight / 2;
        inputSender.sendMouseChecked(512, remoteCursor.x, remoteCursor.y);
    }

    // Keeps the remote screen image inside the visible area and limits the zoom.
    public final boolean constrainMatrix() {
        // The shared inset is set to 0 first, so each inset term read later in this method is 0 on
        // this pass.
        AstUtils.screenInset = 0;
        // Indices follow android.graphics.Matrix: 0 and 4 are the X and Y scale, 2 and 5 the X and
        // Y translation.
        float[] matrixValues = new float[9];
        transformMatrix.getValues(matrixValues);
        float[] imageValues = new float[9];
        imageMatrix.getValues(imageValues);
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Drawable drawable = getDrawable();
        // With no drawable, transformMatrix and imageMatrix are left untouched and false is
        // returned.
        if (drawable == null) return false;
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        Point realSize = new Point();
        int screenWidth, screenHeight;
        try {
            getDisplay().getRealSize(realSize);
            getDisplay().getSize(realSize);
            // The size that counts comes from the default display's real metrics, in full physical
            // pixels. If getDisplay() returns null, the NullPointerException makes the method
            // return false with nothing written.
            WindowManager wm = (WindowManager) AstUtils.appContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            realSize.x = screenWidth;
            realSize.y = screenHeight;
        } catch (NullPointerException e) {
            return false;
        }
        RemoteScreenState screenState = RemoteDesktopActivity.screenState;
        // The lower zoom bound fits the whole remote screen on the device. Example: a 2400x1080
        // device and a 1920x1080 remote give scaleX 1.25 and scaleY 1.0, so the zoom cannot drop
        // below 1.0.
        float scaleX = (float) screenWidth / (float) screenState.screenWidth;
        float scaleY = (float) (screenHeight - AstUtils.screenInset) / (float) screenState.screenHeight;
        float minScale = Math.min(scaleX, scaleY);
        if (matrixValues[0] < minScale) {
            matrixValues[0] = minScale;
            matrixValues[4] = minScale;
        }
        // Displayed size at the clamped scale, used below for the right and bottom limits.
        int imgWidth = (int) (drawableWidth * matrixValues[0]);
        int imgHeight = (int) (drawableHeight * matrixValues[4]);
        // From here on realSize.y is the height left above the keyboard.
        realSize.y -= keyboardHeight;
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int offset = rotation == 1 ? AstUtils.screenInset : 0;
        int boundsWidth = (int) (imageBounds.right - imageBounds.left);
        // screenFits is true when the image, as last mapped, is narrower than the device. The
        // horizontal offset is then dropped, and the image is centred further down.
        boolean screenFits = boundsWidth < realSize.x;
        if (screenFits) offset = 0;
        if (matrixValues[2] > (viewWidth - realSize.x + offset)) {
            matrixValues[2] = viewWidth - realSize.x + offset;
        }
        // Only the first matching branch of this chain runs, so each call fixes at most one of
        // these edge violations. The centring and pinning steps that follow handle the rest.
        if (matrixValues[2] > 0f && !screenFits) {
            matrixValues[2] = 0;
        } else if (matrixValues[5] > (viewHeight - 1)) {
            matrixValues[5] = viewHeight - 10;
        } else if (matrixValues[5] > 0) {
            matrixValues[5] = 0;
        } else if (matrixValues[2] < -(imgWidth - realSize.x)) {
            matrixValues[2] = -(imgWidth - realSize.x);
        } else if (matrixValues[5] < -(imgHeight - 1)) {
            matrixValues[5] = -(imgHeight - 10);
        }
        // The top edge may not sit below the view top except where the centring step below places
        // it.
        if (matrixValues[5] > 0f) matrixValues[5] = 0;
        int featureHeight = (int) (imageBounds.bottom - imageBounds.top);
        // A zero height means imageBounds has not been mapped yet, and false is returned before
        // anything is written back.
        if (featureHeight == 0) return false;
        int inset = AstUtils.screenInset;
        // Example: visible height 1080 and image height 900 give a top offset of (1080 - 900) / 2
        // = 90.
        boolean heightFits = featureHeight <= (realSize.y - inset);
        if (heightFits) {
            matrixValues[5] = (realSize.y - inset - featureHeight) / 2f;
        }
        // Example: screen width 2400 and image width 1800 give a left offset of (2400 - 1800) / 2
        // = 300.
        if (boundsWidth < realSize.x) {
            matrixValues[2] = (realSize.x - boundsWidth) / 2f;
        }
        if (rotation != 0) inset = 0;
        // When a gap opens below the image, a tall image is pinned with its bottom at the visible
        // bottom. Example: visible height 680 above a keyboard, image height 1080 and offset -500.
        // Since 680 > 580, the offset becomes 680 - 1080 = -400.
        if (realSize.y > matrixValues[5] + featureHeight) {
            if (!heightFits) {
                matrixValues[5] = realSize.y - featureHeight - inset;
            } else {
                matrixValues[5] = (realSize.y - featureHeight) / 2f;
            }
        }
        // Keeps the right edge of a wide image from moving inside the screen. Example: image width
        // 3000, screen width 2400 and offset -800. Since 800 + 2400 > 3000, the offset becomes
        // -600.
        if (matrixValues[2] < 0f) {
            int maxOffsetX = (int) Math.abs(matrixValues[2]) + offset;
            if (maxOffsetX + realSize.x > boundsWidth) {
                matrixValues[2] = realSize.x - boundsWidth - offset;
            }
        }
        // The zoom cap of 6 is applied to the scale only. The translations above were worked out
        // with the scale as it came in.
        if (matrixValues[0] > 6) {
            matrixValues[0] = 6;
            matrixValues[4] = 6;
        }
        // transformMatrix also gets the corrected values, so the next gesture starts from the
        // constrained state.
        transformMatrix.setValues(matrixValues);
        imageMatrix.set(transformMatrix);
        return true;
    }

    /**
     * Both points are in remote coordinates. The time window counts from lastTapTime, which both
     * touch paths set. The position test is a square of ±10 on each axis, edges included. Example:
     * with the last tap at (100,100) less than 300 ms ago, (110,95) passes and (111,100) fails.
     */
    public final boolean isDoubleTap(Point lastTap, Point currentTap) {
        int offset = 10;
        if (SystemClock.uptimeMillis() - lastTapTime > 300) return false;
        int currentX = currentTap.x;
        int currentY = currentTap.y;
        if (currentX > lastTap.x + offset || currentX < lastTap.x - offset ||
                currentY > lastTap.y + offset || currentY < lastTap.y - offset) {
            return false;
        }
        return true;
    }

    public final boolean handleDirectTouch(View views, MotionEvent event) {
        ImageView view = (ImageView) views;

        Drawable drawable = getDrawable();
        // imageRect is the imageBounds object itself, so this mapping refreshes the shared bounds
        // for constrainMatrix and the key handlers.
        RectF imageRect = imageBounds;
        if (drawable != null) {
            RectF drawRect = new RectF(drawable.getBounds());
            getImageMatrix().mapRect(imageRect, drawRect);
        }
        RemoteScreenState screenState = RemoteDesktopActivity.screenState;
        // Each event re-arms long press unless input is blocked. The ACTION_MOVE case clears it
        // after a move of more than 5 dp.
        longPressAllowed = !screenState.inputBlocked;
        remotePoint = mapToRemote(event.getX(), event.getY(), imageRect.left, imageRect.top);

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 0;
                pressPoint.set(event.getX(), event.getY());
                // A secondary or middle mouse press is sent as its own button and returns early.
                // It neither sends a left press nor starts a pan.
                if (event.getSource() == InputDevice.SOURCE_MOUSE) {
                    if ((event.getButtonState() & MotionEvent.BUTTON_SECONDARY) == MotionEvent.BUTTON_SECONDARY) {
                        AstUtils.log("TOUCH", "onAstTouch(): right mouse btn down");
                        if (!screenState.inputBlocked) {
                            inputSender.sendMouseMove(InputAdapter.buttonRightDown, remotePoint.x, remotePoint.y);
                        }
                        // Remembered so that a later ACTION_CANCEL from the mouse sends the
                        // right-button release.
                        rightButtonDown = true;
                        constrainMatrix();
                        view.setImageMatrix(imageMatrix);
                        return false;
                    } else if ((event.getButtonState() & MotionEvent.BUTTON_TERTIARY) == MotionEvent.BUTTON_TERTIARY) {
                        AstUtils.log("D", "onAstTouch(): middle mouse btn down");
                        if (!screenState.inputBlocked) {
                            inputSender.sendMouseMove(519, remotePoint.x, remotePoint.y);
                        }
                        constrainMatrix();
                        view.setImageMatrix(imageMatrix);
                        return false;
                    }
                }
                // A plain touch first moves the remote pointer to the point, then presses the left
                // button there.
                if (!screenState.inputBlocked) {
                    inputSender.sendMouseMove(512, remotePoint.x, remotePoint.y);
                    inputSender.sendMouseMove(InputAdapter.buttonLeftDown, remotePoint.x, remotePoint.y);
                }
                // The matrix and finger position are saved so ACTION_MOVE can pan by the total
                // offset from this point.
                if (!this.panLocked) {
                    startMatrix.set(transformMatrix);
                    downPoint.set(event.getX(), event.getY());
                    touchMode = 1;
                }
                break;
            case MotionEvent.ACTION_UP:
                AstUtils.log("TOUCH", "onAstTouch(): ACTION_UP");
                touchMode = 0;
                if (!screenState.inputBlocked) {
                    // On a double tap the held left button is released and a full second click is
                    // sent. This branch leaves lastTapTime unchanged, so another tap within 300 ms
                    // of the first also counts as a double tap.
                    if (event.getPointerCount() < 2 && isDoubleTap(lastTapPoint, remotePoint)) {
                        inputSender.sendMouseMove(InputAdapter.buttonLeftUp, remotePoint.x, remotePoint.y);
                        inputSender.sendMouseMove(InputAdapter.buttonLeftDown, remotePoint.x, remotePoint.y);
                        inputSender.sendMouseMove(InputAdapter.buttonLeftUp, remotePoint.x, remotePoint.y);
                    } else {
                        // A single tap is recorded for the next double-tap check before the button
                        // is released.
                        lastTapPoint = new Point(remotePoint);
                        lastTapTime = SystemClock.uptimeMillis();
                        inputSender.sendMouseMove(512, remotePoint.x, remotePoint.y);
                        inputSender.sendMouseMove(InputAdapter.buttonLeftUp, remotePoint.x, remotePoint.y);
                        if (event.getSource() == InputDevice.SOURCE_MOUSE) {
                            inputSender.sendMouseMove(520, remotePoint.x, remotePoint.y);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                AstUtils.log("TOUCH", "onAstTouch(): ACTION_POINTER_UP");
                touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchDistance = getPointerDistance(event);
                // A pinch only starts when the fingers are more than 1 px apart; otherwise
                // touchMode keeps its value.
                if (pinchDistance > 1f) {
                    startMatrix.set(transformMatrix);
                    float midX = event.getX(0) + event.getX(1);
                    float midY = event.getY(0) + event.getY(1);
                    // The pinch centre is the midpoint of the two fingers at the start, and it
                    // stays fixed for the whole pinch.
                    pinchCenter.set(midX / 2, midY / 2);
                    touchMode = 2;
                }
                pointerCoords = new float[4];
                pointerCoords[0] = event.getX(0);
                pointerCoords[1] = event.getX(1);
                pointerCoords[2] = event.getY(0);
                pointerCoords[3] = event.getY(1);
                break;
            case MotionEvent.ACTION_CANCEL:
                AstUtils.log("TOUCH", "onAstTouch(): ACTION_CANCEL");
                if (event.getSource() == InputDevice.SOURCE_MOUSE && rightButtonDown) {
                    if (!screenState.inputBlocked) {
                        inputSender.sendMouseMove(InputAdapter.buttonRightUp, remotePoint.x, remotePoint.y);
                    }
                    rightButtonDown = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float moveDistance = (float) Math.sqrt(
                        (event.getX() - pressPoint.x) * (event.getX() - pressPoint.x) +
                                (event.getY() - pressPoint.y) * (event.getY() - pressPoint.y)
                );
                // Converting to dp keeps the 5 dp long-press slop the same on any density.
                // Example: 12 px at density 2.0 is 6 dp, which cancels the long press.
                float dpMoveDistance = moveDistance / AstUtils.appContext.getResources().getDisplayMetrics().density;
                if (dpMoveDistance > 5f) {
                    longPressAllowed = false;
                }
                if (touchMode == 1) {
                    if (!screenState.inputBlocked) {
                        inputSender.sendMouseMove(512, remotePoint.x, remotePoint.y);
                    }
                    // Rebuilt from the snapshot each time, so the pan equals the finger's total
                    // travel since ACTION_DOWN.
                    transformMatrix.set(startMatrix);
                    transformMatrix.postTranslate(event.getX() - downPoint.x, event.getY() - downPoint.y);
                } else if (touchMode == 0 && event.getPointerCount() == 1) {
                    if (!screenState.inputBlocked) {
                        inputSender.sendMouseMove(512, remotePoint.x, remotePoint.y);
                    }
                } else if (touchMode == 2 && event.getPointerCount() == 2) {
                    float newDistance = getPointerDistance(event);
                    float[] currentMatrixValues = new float[9];
                    transformMatrix.getValues(currentMatrixValues);
                    // At the zoom cap, spreading fingers returns true at once, which skips
                    // constrainMatrix and leaves the view matrix as it is. Pinching in is still
                    // allowed.
                    if (currentMatrixValues[0] >= 6 && newDistance > pinchDistance) {
                        return true;
                    }
                    transformMatrix.set(startMatrix);
                    if (newDistance > 1f) {
                        // Example: a start spacing of 200 px and a current spacing of 300 px scale
                        // the start matrix by 1.5 around the pinch centre.
                        float newScale = newDistance / pinchDistance;
                        transformMatrix.postScale(newScale, newScale, pinchCenter.x, pinchCenter.y);
                    }
                }
                break;
            default:
                break;
        }
        // Every case except the early returns ends by clamping and applying the matrix, and the
        // method then returns false.
        constrainMatrix();
        view.setImageMatrix(imageMatrix);
        return false;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * hoverMode is true only for the mouse hover events passed on by onGenericMotionEvent. It lets
     * ACTION_MOVE pan as in touchMode 1 without a preceding ACTION_DOWN.
     */
    public final boolean handleTrackpadTouch(View views, MotionEvent event, boolean hoverMode) {
        ImageView view = (ImageView) views;
        Point realSize = new Point();
        try {
            // If the view has no display, the method returns false before changing any state.
            getDisplay().getRealSize(realSize);
        } catch (NullPointerException e) {
            return false;
        }
        realSize.y -= keyboardHeight;
        Rect imageRect = new Rect();
        RectF imageRectF = imageBounds;
        // The integer rect is rounded before imageBounds is mapped again below. The edge tests
        // therefore use the bounds from the previous mapping, while remotePoint uses the refreshed
        // ones.
        imageRectF.round(imageRect);

        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF drawRect = new RectF(drawable.getBounds());
            getImageMatrix().mapRect(imageRectF, drawRect);
        }
        RemoteScreenState screenState = RemoteDesktopActivity.screenState;
        longPressAllowed = !screenState.inputBlocked;
        remotePoint = mapToRemote(event.getX(), event.getY(), imageRectF.left, imageRectF.top);

        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        // atRightEdge is true when the image's right edge is at the screen width or 1 px past it;
        // in rotations 1 and 3 it is true when the edge is at or inside the width. atBottomEdge
        // uses the at-or-inside test normally and the exact-or-1 px test in rotations 1 and 3.
        boolean atRightEdge = (imageRect.width() + imageRect.left == realSize.x) ||
                (imageRect.width() + imageRect.left == realSize.x + 1);
        if (rotation == 3 || rotation == 1) {
            atRightEdge = imageRect.width() + imageRect.left - realSize.x <= 0;
        }
        boolean atBottomEdge = imageRect.height() + imageRect.top - realSize.y <= 0;
        if (rotation == 3 || rotation == 1) {
            atBottomEdge = (imageRect.height() + imageRect.top - realSize.y == 1) ||
                    (imageRect.height() + imageRect.top - realSize.y == 0);
        }

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastDownTime = System.currentTimeMillis();
                touchMode = 0;
                pressPoint.set(event.getX(), event.getY());
                // Example: screen width 2400 and cursor x 1000 give leftSlack 200 and rightSlack
                // 0.
                leftSlack = (int) (realSize.x / 2 - cursorView.getX());
                if (leftSlack < 0) leftSlack = 0;
                rightSlack = (int) (cursorView.getX() - realSize.x / 2);
                if (rightSlack < 0) rightSlack = 0;
                topSlack = (int) (realSize.y / 2 - cursorView.getY());
                if (topSlack < 0) topSlack = 0;
                bottomSlack = (int) (cursorView.getY() - realSize.y / 2);
                if (bottomSlack < 0) bottomSlack = 0;
                if (!screenState.inputBlocked) {
                    // A press within 200 ms of a queued quick tap waits 100 ms, removes message 10
                    // and holds the left button at the cursor, so a tap followed by a drag drags
                    // with the button down.
                    long diff = Math.abs(System.currentTimeMillis() - lastMessageTime);
                    if (diff < 200) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Log.w(e.getMessage(), e);
                        }
                        messageHandler.removeMessages(10);
                        inputSender.sendMouseChecked(InputAdapter.buttonLeftDown, remoteCursor.x, remoteCursor.y);
                    }
                }
                if (!panLocked) {
                    startMatrix.set(transformMatrix);
                    downPoint.set(event.getX(), event.getY());
                    touchMode = 1;
                }
                // lastPosition is the reference for cursor moves and for two-finger scroll
                // distance. It is reset here and updated after each one-finger move.
                lastPosition.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                touchMode = 0;
                if (!screenState.inputBlocked) {
                    // Double taps are judged on the cursor's remote position, not on the finger,
                    // and send release, press and release at remoteCursor.
                    if (event.getPointerCount() < 2 && isDoubleTap(lastClickPoint, remoteCursor)) {
                        inputSender.sendMouseChecked(InputAdapter.buttonLeftUp, remoteCursor.x, remoteCursor.y);
                        inputSender.sendMouseChecked(InputAdapter.buttonLeftDown, remoteCursor.x, remoteCursor.y);
                        inputSender.sendMouseChecked(InputAdapter.buttonLeftUp, remoteCursor.x, remoteCursor.y);
                    } else {
                        lastClickPoint = new Point(remoteCursor);
                        lastTapTime = SystemClock.uptimeMillis();
                        long timeDiff = System.currentTimeMillis() - lastDownTime;
                        // A press shorter than 200 ms queues message 10 with the cursor point, to
                        // be delivered 160 ms later. Example: down at 0 ms and up at 120 ms queue
                        // it for 280 ms, and a new ACTION_DOWN before 320 ms removes it.
                        if (timeDiff < 200) {
                            int messageDelay = 160;
                            int x = remoteCursor.x;
                            int y = remoteCursor.y;
                            Message msg = messageHandler.obtainMessage(10);
                            msg.getData().putInt("x", x);
                            msg.getData().putInt("y", y);
                            messageHandler.sendMessageDelayed(msg, messageDelay);
                            lastMessageTime = System.currentTimeMillis();
                        }
                        inputSender.sendMouseChecked(InputAdapter.buttonLeftUp, remoteCursor.x, remoteCursor.y);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchDistance = getPointerDistance(event);
                if (pinchDistance > 1f) {
                    AstUtils.log("D", "oldDist = " + getPointerDistance(event));
                    startMatrix.set(transformMatrix);
                    lastScale = 1f;
                    float midX = event.getX(0) + event.getX(1);
                    float midY = event.getY(0) + event.getY(1);
                    pinchCenter.set(midX / 2, midY / 2);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float moveDistance = (float) Math.sqrt(
                        (event.getX() - pressPoint.x) * (event.getX() - pressPoint.x) +
                                (event.getY() - pressPoint.y) * (event.getY() - pressPoint.y)
                );
                float dpMoveDistance = moveDistance / AstUtils.appContext.getResources().getDisplayMetrics().density;
                if (dpMoveDistance > 5f) {
                    longPressAllowed = false;
                }
                // The image moves against the finger, so the picture slides under a cursor that
                // stays put. An axis is blocked when the image sits at an edge, the cursor is
                // between that edge and the screen centre, and the finger moves to bring the
                // cursor back toward centre. In that case the cursor moves after the switch
                // instead of the image.
                if (touchMode == 1 || hoverMode) {
                    if (!screenState.inputBlocked) {
                        inputSender.sendMouseMove(512, remotePoint.x, remotePoint.y);
                    }
                    boolean leftBoundary = imageRect.left == 0 && (event.getX() - downPoint.x) > 0 && cursorView.getX() < (double) realSize.x / 2;
                    boolean rightBoundary = atRightEdge && (event.getX() - downPoint.x) < 0 && cursorView.getX() > (double) realSize.x / 2;
                    boolean topBoundary = imageRect.top == 0 && (event.getY() - downPoint.y) > 0 && cursorView.getY() < (double) realSize.y / 2;
                    boolean bottomBoundary = atBottomEdge && (event.getY() - downPoint.y) < 0 && cursorView.getY() > (double) realSize.y / 2;
                    boolean blockedX = leftBoundary || rightBoundary;
                    boolean blockedY = topBoundary || bottomBoundary;
                    // Moving away from a side drops that side's slack. Slack is used only while
                    // the finger keeps heading the way that brings the cursor back to centre.
                    if ((event.getX() - downPoint.x) < 0) leftSlack = 0;
                    if ((event.getX() - downPoint.x) > 0) rightSlack = 0;
                    if ((event.getY() - downPoint.y) < 0) topSlack = 0;
                    if ((event.getY() - downPoint.y) > 0) bottomSlack = 0;
                    // Example: leftSlack 200 and a finger 300 px right of downPoint give dx =
                    // -(300 - 200 + 0) = -100, so the image moves only by the travel beyond the
                    // cursor's offset.
                    float dx = !blockedX ? -(event.getX() - downPoint.x - leftSlack + rightSlack) : 0;
                    float dy = !blockedY ? -(event.getY() - downPoint.y - topSlack + bottomSlack) : 0;
                    // If both axes are blocked the matrix is left unchanged. In hoverMode the
                    // shift is applied to the current imageMatrix instead of the ACTION_DOWN
                    // snapshot.
                    if (!blockedX || !blockedY) {
                        transformMatrix.set(startMatrix);
                        if (hoverMode) transformMatrix.set(imageMatrix);
                        transformMatrix.postTranslate(dx, dy);
                    }
                } else if (touchMode == 0 && event.getPointerCount() == 1) {
                    if (!screenState.inputBlocked) {
                        inputSender.sendMouseMove(512, remotePoint.x, remotePoint.y);
                    }
                } else if (touchMode == 2 && event.getPointerCount() == 2) {
                    float newDistance = getPointerDistance(event);
                    float[] currentMatrixValues = new float[9];
                    float x1 = event.getX(0);
                    double y1 = event.getY(0);
                    float x2 = event.getX(1);
                    double y2 = event.getY(1);
                    // displayMetrics starts null and is not assigned in this class, so it must be
                    // set before a two-finger move reaches here. Example: fingers 400 px apart
                    // horizontally at xdpi 400 are 1 inch, or 2.54 cm, apart, so they scroll
                    // rather than zoom.
                    double dpi = (double) displayMetrics.xdpi;
                    double ydpi = (double) displayMetrics.ydpi;
                    double dx = Math.pow(Math.abs((double) x1 - x2) / dpi, 2);
                    double dy = Math.pow(Math.abs(y1 - y2) / ydpi, 2);
                    double distance = Math.sqrt(dx + dy);
                    // Fingers more than 3 cm apart zoom, closer ones scroll.
                    if (distance * 2.54 > 3) {
                        transformMatrix.getValues(currentMatrixValues);
                        if (currentMatrixValues[0] >= 6 && newDistance > pinchDistance) {
                            return true;
                        }
                        transformMatrix.set(startMatrix);
                        if (newDistance > 1f) {
                            float newScale = newDistance / pinchDistance;
                            // Growth is capped at 0.1 above lastScale per event. Example:
                            // lastScale 1.0 and a computed 1.3 gives 1.1. lastScale starts at 1
                            // with each pinch, as the scale counts from its start.
                            if (newScale - lastScale >= 0.1) {
                                newScale = 0.1f + lastScale;
                            }
                            transformMatrix.postScale(newScale, newScale, pinchCenter.x, pinchCenter.y);
                            lastScale = newScale;
                        }
                    } else {
                        // scrollY is measured from lastPosition, which is not updated while a
                        // pinch is active. It is therefore the distance from where the first
                        // finger went down or last moved alone.
                        float scrollY = lastPosition.y - event.getY();
                        AstUtils.log("D", "scrollDist: " + scrollY);
                        MotionEvent prevEvent = previousEvent;
                        float currentDiff = event.getY(0) - event.getY(1);
                        float prevDiff = prevEvent.getY(0) - prevEvent.getY(1);
                        // The sign test requires the two fingers to keep the vertical order they
                        // had in the previous event. Example: at density 3, a scrollY of -160 is
                        // about 53 dp, over 48, so -120 * 65536 = -7864320 is sent; a positive
                        // scrollY sends +7864320. Each qualifying move sends one step.
                        if (currentDiff * prevDiff > 0) {
                            float dpScroll = Math.abs(scrollY) / AstUtils.appContext.getResources().getDisplayMetrics().density;
                            if (dpScroll > 48) {
                                int scrollDirection = scrollY < 0 ? -120 * 65536 : 120 * 65536;
                                inputSender.sendMouseWheel(scrollDirection, remotePoint.x, remotePoint.y);
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        if (previousEvent != null) previousEvent.recycle();
        // The copy stays valid after the original event object is reused by the framework.
        previousEvent = MotionEvent.obtain(event);
        constrainMatrix();
        view.setImageMatrix(imageMatrix);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                // During a pinch the cursor view is pinned to the middle of the visible area and
                // the remote cursor follows it, so zooming keeps the cursor on screen.
                if (touchMode == 2) {
                    cursorView.setX((float) realSize.x / 2);
                    cursorView.setY((float) realSize.y / 2);
                    Point newRemotePoint = mapToRemote(cursorView.getX(), cursorView.getY(), imageRectF.left, imageRectF.top);
                    inputSender.sendMouseChecked(512, newRemotePoint.x, newRemotePoint.y);
                    remoteCursor.x = newRemotePoint.x;
                    remoteCursor.y = newRemotePoint.y;
                } else {
                    // Otherwise the cursor view moves by the finger's delta since lastPosition.
                    // Its limits depend on whether the image fits the screen and which edge it
                    // touches. The checks run in order, and a later one can override an earlier
                    // setX or setY.
                    float deltaX = event.getX() - lastPosition.x;
                    float deltaY = event.getY() - lastPosition.y;
                    // An image narrower than the screen never pans, so the cursor moves freely,
                    // held within both the screen and the image's left and right edges.
                    if (imageRect.width() <= realSize.x) {
                        float newX = event.getX() - lastPosition.x + cursorView.getX();
                        newX = newX < 0 ? 0 : newX;
                        newX = newX > realSize.x ? realSize.x : newX;
                        newX = imageRect.left > newX ? imageRect.left : newX;
                        newX = imageRect.right < newX ? imageRect.right : newX;
                        cursorView.setX((float) newX);
                    }
                    if (imageRect.height() <= realSize.y) {
                        float newY = event.getY() - lastPosition.y + cursorView.getY();
                        newY = imageRect.top > newY ? imageRect.top : newY;
                        newY = imageRect.bottom < newY ? imageRect.bottom : newY;
                        cursorView.setY((float) newY);
                    }
                    // With the image at its left edge, moving left lets the cursor travel toward
                    // the left screen edge, stopping at 0.
                    if (imageRect.width() > realSize.x && deltaX < 0 && imageRect.left == 0) {
                        float newX = event.getX() - lastPosition.x + cursorView.getX();
                        newX = newX < 0 ? 0 : newX;
                        cursorView.setX((float) newX);
                    } else if ((rotation == 1) && imageRect.width() > realSize.x && deltaX < 0 && (imageRect.left == AstUtils.screenInset)) {
                        float newX = event.getX() - lastPosition.x + cursorView.getX();
                        newX = newX < 0 ? 0 : newX;
                        cursorView.setX((float) newX);
                    }
                    if (deltaY < 0 && imageRect.top == 0) {
                        float newY = event.getY() - lastPosition.y + cursorView.getY();
                        newY = newY < 0 ? 0 : newY;
                        cursorView.setY(newY);
                    }
                    // Moving right from the left edge brings the cursor back, but not past centre.
                    // Example: width 2400, cursor at 1150 and deltaX 100 give min(1250, 1200) =
                    // 1200; further travel then pans the image.
                    if (imageRect.width() > realSize.x && deltaX > 0 && (imageRect.left == 0) && cursorView.getX() < realSize.x / 2.0) {
                        float newX = Math.min((float) (event.getX() - lastPosition.x + cursorView.getX()), (float) realSize.x / 2);
                        cursorView.setX(newX);
                    } else if ((rotation == 1) && imageRect.width() > realSize.x && deltaX > 0 && (imageRect.left == AstUtils.screenInset) && cursorView.getX() < realSize.x / 2.0) {
                        float newX = Math.min((float) (event.getX() - lastPosition.x + cursorView.getX()), (float) realSize.x / 2);
                        cursorView.setX(newX);
                    }
                    if (imageRect.height() > realSize.y && deltaY > 0 && (imageRect.top == 0) && cursorView.getY() < realSize.y / 2.0) {
                        float newY = Math.min((float) (event.getY() - lastPosition.y + cursorView.getY()), (float) realSize.y / 2);
                        cursorView.setY(newY);
                    }
                    // At the right or bottom edge, moving toward that side moves the cursor out,
                    // limited to the screen.
                    if (atRightEdge && deltaX > 0) {
                        float newX = event.getX() - lastPosition.x + cursorView.getX();
                        newX = newX < 0 ? 0 : newX;
                        newX = newX > realSize.x ? realSize.x : newX;
                        cursorView.setX(newX);
                    }
                    if (atBottomEdge && deltaY > 0) {
                        float newY = event.getY() - lastPosition.y + cursorView.getY();
                        newY = newY < 0 ? 0 : newY;
                        newY = newY > realSize.y ? realSize.y : newY;
                        cursorView.setY(newY);
                    }
                    // Coming back from the right or bottom side, the cursor stops at the centre
                    // line. Example: width 2400, cursor at 1500 and deltaX -400 give max(1100,
                    // 1200) = 1200.
                    if (atRightEdge && deltaX < 0 && (cursorView.getX() > realSize.x / 2.0)) {
                        float newX = Math.max((float) (cursorView.getX() - (lastPosition.x - event.getX())), (float) realSize.x / 2);
                        cursorView.setX(newX);
                    }
                    if (atBottomEdge && deltaY < 0 && (cursorView.getY() > realSize.y / 2.0)) {
                        float newY = Math.max((float) (cursorView.getY() - (lastPosition.y - event.getY())), (float) realSize.y / 2);
                        cursorView.setY(newY);
                    }
                    // The new cursor position is mapped with the bounds refreshed at the top of
                    // the method and sent, and remoteCursor keeps it for clicks.
                    Point newRemotePoint = mapToRemote(cursorView.getX(), cursorView.getY(), imageRectF.left, imageRectF.top);
                    inputSender.sendMouseChecked(512, newRemotePoint.x, newRemotePoint.y);
                    remoteCursor.x = newRemotePoint.x;
                    remoteCursor.y = newRemotePoint.y;
                    lastPosition.x = event.getX();
                    lastPosition.y = event.getY();
                }
                break;
        }
        return false;
    }

    // Converts view coordinates into remote screen coordinates.
    public final Point mapToRemote(float x, float y, float leftOffset, float topOffset) {
        // The scale comes from the drawable's current on-screen size, while the offsets come from
        // the caller. Example: a 1920x1080 remote shown at 960x540 with left 100 and top 50 maps
        // (580,290) to (480*2, 240*2) = (960,480). Results are clamped to 0..width-1 and
        // 0..height-1.
        Point result = new Point();
        RectF imgRectF = new RectF();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF drawRect = new RectF(drawable.getBounds());
            getImageMatrix().mapRect(imgRectF, drawRect);
        }
        int imgWidth = (int) (imgRectF.right - imgRectF.left);
        int imgHeight = (int) (imgRectF.bottom - imgRectF.top);
        RemoteScreenState screenState = RemoteDesktopActivity.screenState;
        int remoteWidth = screenState.screenWidth;
        int remoteHeight = screenState.screenHeight;
        // With no drawable the size is 0 and the float division gives infinity, so the casts and
        // clamps push each coordinate to 0 or to the far edge.
        float scaleX = (float) remoteWidth / imgWidth;
        float scaleY = (float) remoteHeight / imgHeight;
        result.x = (int) ((x - leftOffset) * scaleX);
        result.y = (int) ((y - topOffset) * scaleY);
        if (result.x >= remoteWidth) {
            result.x = remoteWidth - 1;
        }
        if (result.y >= remoteHeight) {
            result.y = remoteHeight - 1;
        }
        if (result.x < 0) {
            result.x = 0;
        }
        if (result.y < 0) {
            result.y = 0;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        InputAdapter.mouseEnabled = true;
        throw new NullPointerException();
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        // While the activity has suspended the trackpad nothing is handled, and false lets default
        // handling run.
        if (!activity.trackpadSuspended) {
            // In navigationMode 0 a mouse hover is treated as trackpad movement. The first hover
            // creates the cursor overlay centred on the display, at half opacity and invisible,
            // and centres the remote cursor.
            if (AppState.navigationMode == 0 && event.getSource() == InputDevice.SOURCE_MOUSE
                    && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_HOVER_MOVE) {
                if (!overlayAdded) {
                    RelativeLayout container = activity.findViewById(R.id.touch_overlay);
                    cursorView = new ImageView(activity);
                    container.addView(cursorView);
                    overlayAdded = true;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    Point realSize = new Point();
                    activity.getWindowManager().getDefaultDisplay().getRealSize(realSize);
                    params.setMargins(realSize.x / 2, realSize.y / 2, 0, 0);
                    cursorView.setLayoutParams(params);
                    cursorView.setBackgroundResource(R.drawable.cursor_shape);
                    cursorView.setAlpha(0.5f);
                    cursorView.setVisibility(View.INVISIBLE);
                    centerRemoteCursor();
                }
                // The hover is relabelled ACTION_MOVE so handleTrackpadTouch takes its move path,
                // with hoverMode true so it pans without an ACTION_DOWN.
                event.setAction(MotionEvent.ACTION_MOVE);
                AstUtils.log("D", "   *** onGenericMotionEvent: event.getSource() = " + event);
                handleTrackpadTouch(this, event, true);
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_SCROLL && event.getSource() == InputDevice.SOURCE_MOUSE) {
                Drawable drawable = getDrawable();
                if (drawable != null) {
                    Matrix matrixDrawable = getImageMatrix();
                    RectF drawRect = new RectF(drawable.getBounds());
                    matrixDrawable.mapRect(imageBounds, drawRect);
                    Point remotePoint = mapToRemote(event.getX(), event.getY(), imageBounds.left, imageBounds.top);
                    // Only the sign of the wheel axis is used. Any negative value sends -120 *
                    // 65536, and anything else, 0 included, sends +120 * 65536, at the remote
                    // point under the mouse. With no drawable the scroll falls through and returns
                    // false.
                    float dval = event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f ? -120.0f : 120.0f;
                    int scrollDelta = dval < 0 ? -120 * 65536 : 120 * 65536;
                    inputSender.sendMouseWheel(scrollDelta, remotePoint.x, remotePoint.y);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        AstUtils.log("D", "onKeyDown: " + keyCode + "/" + event.getSource());
        AstUtils.log("D", "onKeyDown: event = " + event);
        boolean lastKeyCheck;
        switch (keyCode) {
            // Volume keys change the local music volume with the system slider shown and are
            // consumed, so they are not sent to the remote side.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                activity.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                activity.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
        }
        // BACK from a mouse source acts as the right button. With navigationMode 1 it acts at the
        // remote cursor, otherwise only over the image.
        if (!activity.trackpadSuspended && keyCode == KeyEvent.KEYCODE_BACK && event.getSource() == InputDevice.SOURCE_MOUSE) {
            if (AppState.navigationMode == 1) {
                inputSender.sendMouseChecked(InputAdapter.buttonRightDown, remoteCursor.x, remoteCursor.y);
            } else if (imageBounds.contains(pointerPosition.x, pointerPosition.y)) {
                Point remotePoint = mapToRemote(pointerPosition.x, pointerPosition.y, imageBounds.left, imageBounds.top);
                inputSender.sendMouseMove(512, remotePoint.x, remotePoint.y);
                inputSender.sendMouseMove(InputAdapter.buttonRightDown, remotePoint.x, remotePoint.y);
            }
            return true;
        }
        // Every key except BACK is forwarded. Ctrl, Alt and Space still return false so Android's
        // own handling also sees them, and a BACK from a non-mouse source returns false and goes
        // on to normal back handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            inputSender.sendKeyEventToPc(event);
            if (keyCode != KeyEvent.KEYCODE_CTRL_LEFT
                    && keyCode != KeyEvent.KEYCODE_CTRL_RIGHT
                    && keyCode != KeyEvent.KEYCODE_ALT_LEFT
                    && keyCode != KeyEvent.KEYCODE_ALT_RIGHT
                    && keyCode != KeyEvent.KEYCODE_SPACE) {
                lastKeyCheck = true;
            } else {
                lastKeyCheck = false;
            }
        } else {
            lastKeyCheck = false;
        }
        return lastKeyCheck;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        AstUtils.log("D", "onKeyUp: " + keyCode + "/" + event.getSource());
        AstUtils.log("D", "onKeyUp: event = " + event);
        boolean lastKeyCheck;
        // Mirrors onKeyDown for the release. In the image-bounds case only the right-button
        // release is sent, with no move before it.
        if (!activity.trackpadSuspended && keyCode == KeyEvent.KEYCODE_BACK && event.getSource() == InputDevice.SOURCE_MOUSE) {
            if (AppState.navigationMode == 1) {
                inputSender.sendMouseChecked(InputAdapter.buttonRightUp, remoteCursor.x, remoteCursor.y);
            } else if (imageBounds.contains(pointerPosition.x, pointerPosition.y)) {
                Point remotePoint = mapToRemote(pointerPosition.x, pointerPosition.y, imageBounds.left, imageBounds.top);
                inputSender.sendMouseMove(InputAdapter.buttonRightUp, remotePoint.x, remotePoint.y);
            }
            return true;
        }
        // Volume keys have no case here, so their key-up is forwarded to the remote side and
        // returns true.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            inputSender.sendKeyEventToPc(event);
            if (keyCode != KeyEvent.KEYCODE_CTRL_LEFT
                    && keyCode != KeyEvent.KEYCODE_CTRL_RIGHT
                    && keyCode != KeyEvent.KEYCODE_ALT_LEFT
                    && keyCode != KeyEvent.KEYCODE_ALT_RIGHT
                    && keyCode != KeyEvent.KEYCODE_SPACE) {
                lastKeyCheck = true;
            } else {
                lastKeyCheck = false;
            }
        } else {
            lastKeyCheck = false;
        }
        return lastKeyCheck;
    }

    @Override
    public final boolean onLongClick(View v) {
        // longPressAllowed is set on each touch event and cleared by a move over 5 dp, so this
        // fires only for a press that stays in place.
        if (longPressAllowed) {
            RemoteScreenState screenState = RemoteDesktopActivity.screenState;
            if (!screenState.inputBlocked) {
                // Trackpad mode clicks the right button at the cursor; the other path first moves
                // to the last touched point. Both send a left-button release, then press the right
                // button and release it after 100 ms.
                if (AppState.navigationMode != 0 && !activity.trackpadSuspended) {
                    inputSender.sendMouseChecked(InputAdapter.buttonLeftUp, remoteCursor.x, remoteCursor.y);
                    inputSender.sendMouseChecked(InputAdapter.buttonRightDown, remoteCursor.x, remoteCursor.y);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.w(e.getMessage(), e);
                    }
                    inputSender.sendMouseChecked(InputAdapter.buttonRightUp, remoteCursor.x, remoteCursor.y);
                } else {
                    inputSender.sendMouseMove(512, remotePoint.x, remotePoint.y);
                    inputSender.sendMouseMove(InputAdapter.buttonLeftUp, remotePoint.x, remotePoint.y);
                    inputSender.sendMouseMove(InputAdapter.buttonRightDown, remotePoint.x, remotePoint.y);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.w(e.getMessage(), e);
                    }
                    inputSender.sendMouseMove(InputAdapter.buttonRightUp, remotePoint.x, remotePoint.y);
                }
            }
        }
        // Returning true consumes the long click in every case, even when nothing was sent.
        return true;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // A third or later finger landing is reported to the activity when the access level is 2
        // or more. The event is still passed on to the mode handler below.
        if (event.getPointerCount() >= 3 && RemoteDesktopActivity.screenState.accessLevel >= 2 && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            activity.onMultiFingerTouch(-1, true);
        }

        // navigationMode selects the mode. Values other than 0 and 1 consume touches with no
        // action.
        switch (AppState.navigationMode) {
            case 0:
                return handleDirectTouch(view, event);
            case 1:
                if (activity.trackpadSuspended) {
                    return handleDirectTouch(view, event);
                } else {
                    return handleTrackpadTouch(view, event, false);
                }
        }
        return true;
    }

    public void setKeyboardHeight(int height) {
        // The height is stored for later clamping. Only a height of 0 re-clamps at once; then, in
        // trackpad mode with a cursor view, the cursor moves down by how far the image shifted.
        // Example: an offset of -300 before and 0 after moves the cursor down 300 px. Because of
        // Math.abs the cursor only ever moves down.
        keyboardHeight = height;
        float[] values = new float[9];
        imageMatrix.getValues(values);
        float yFirst = values[Matrix.MTRANS_Y];
        if (keyboardHeight == 0) {
            if (constrainMatrix()) AstImageView.this.setImageMatrix(imageMatrix);
            imageMatrix.getValues(values);
            float yNew = values[Matrix.MTRANS_Y];
            if (AppState.navigationMode == 1 && !this.activity.trackpadSuspended && cursorView != null) {
                cursorView.setY(cursorView.getY() + Math.abs(yFirst - yNew));
            }
        }
    }
}
