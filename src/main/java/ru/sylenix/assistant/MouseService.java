/*
 * Service without binding that keeps a full-screen overlay window holding a cursor image and moves
 * it on handler messages. createOverlay adds the overlay hidden, sized to the static screenWidth
 * and screenHeight. onStartCommand creates the MessageHandler on the first start and publishes it
 * in AstUtils.handlers[10], and onDestroy clears that slot. Message 3101 shows the cursor at the
 * shared static point scaled by scaleX and scaleY, and 3102 hides it. Message 403 forwards
 * controller keys to the accessibility service's handler, and 411 sets overlayActive. The static
 * sendKeyEvent and sendOverlayState build these messages for other code.
 */
package ru.sylenix.assistant;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.sylenix.assistant.classes.AstPoint;

public class MouseService extends Service
{

  /**
   * Read when the overlay is created, so they must be set before that; at their initial 0 the
   * overlay window has zero size.
   */
  public static       int screenWidth, screenHeight;

  /**
   * Shared cursor position in unscaled coordinates; message 3101 reads it, so writers set it
   * before sending that message.
   */
  public static final Point point=new Point();

  public static boolean overlayActive = false;

  public WindowManager windowManager;
  public PowerManager powerManager;

  public View overlayView;
  public ImageView cursorImage;

  public static MessageHandler handler;

  /**
   * Factors from point coordinates to overlay pixels; while they are 0, every scaled point lands
   * at 0,0.
   */
  public static double scaleX=0, scaleY=0;

  // Adds the invisible cursor overlay to the window manager.
  public final void createOverlay()
  {
    windowManager=((WindowManager) getSystemService(WINDOW_SERVICE));

    // TYPE_APPLICATION_OVERLAY is the overlay type required from Android O onward; older versions
    // use TYPE_PHONE.
    int type= Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY: WindowManager.LayoutParams.TYPE_PHONE;

    // The window takes no key focus, and touches outside it go to the windows behind; the layout
    // flags let it extend over the whole screen.
    final WindowManager.LayoutParams params=new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|
                                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS , PixelFormat.TRANSLUCENT);


     params.gravity = Gravity.START | Gravity.TOP;
     params.x = 0;
     params.y = 0;

    params.width = MouseService.screenWidth;
    params.height = MouseService.screenHeight;

    final LayoutInflater li=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    // If the inflater is missing or inflation throws, overlayView stays null, and the next
    // showCursor or hideCursor calls createOverlay again.
    if(li != null)
      try
      {

        // With a root given, inflate attaches the layout to the new RelativeLayout and returns
        // that root, so overlayView is the wrapper and cursorImage is looked up inside it.
        overlayView=li.inflate(R.layout.overlay_mouse,new RelativeLayout(this));
        overlayView.setFitsSystemWindows(true);
        cursorImage=(ImageView)overlayView.findViewById(R.id.cursorImage);

        Resources resources = getResources();
        cursorImage.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(resources, R.drawable.mouse, null));
        cursorImage.setVisibility(View.GONE);
        overlayView.setVisibility(View.GONE);

        windowManager.addView(overlayView,params);


      }
      catch(Exception e){ AstUtils.log("","createMouse() failed, skipping..."); }


  }

  @Override
  public final void onCreate()
  {
    super.onCreate();

    createOverlay();

    powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);

  }

  @Override
  public final IBinder onBind(Intent intent)
  { return(null);
  }

  @Override
  public final void onDestroy()
  {
    super.onDestroy();
    // The shared slot is cleared only if it still holds this class's handler, so a handler stored
    // there by other code is left in place.
    if(AstUtils.handlers[10] == handler) AstUtils.handlers[10] = null;
    try
    {
      if(overlayView!=null)
      {
        // removeView throws if the view was never added, for example after a failed addView; the
        // empty catch absorbs that.
        windowManager.removeView(overlayView);
        overlayView=null;
      }
    }
    catch(Exception e)
    {
    }
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId)
  {
    AstUtils.log("", "MouseService: onStartCommand(" + startId +")");
    // startId is 1 only on the first start of this instance, so later start commands reuse the
    // handler while still republishing it in slot 10.
    if(startId == 1) handler = new MessageHandler(this, 14);
    AstUtils.handlers[10] = handler;
    return super.onStartCommand(intent, flags, startId);
  }

  public static void scalePoint(final Point scaled)
  {
    // Scales in place with int truncation: x 500 with scaleX 1.5 becomes 750, and 333 with 0.5
    // becomes 166.
    scaled.x*=scaleX;
    scaled.y*=scaleY;

  }


  public final void showCursor(AstPoint point)
  {
    if(overlayView==null)
      createOverlay();

    final Point simple=new Point(point.x,point.y);
    scalePoint(simple);

    // Reuses the window's own layout params, so size and flags stay as they are and only x and y
    // change; with START|TOP gravity these are offsets from the top-left corner.
    final WindowManager.LayoutParams windowParams=(WindowManager.LayoutParams)overlayView.getLayoutParams();
    windowParams.x=simple.x;
    windowParams.y=simple.y;
    overlayView.setVisibility(View.VISIBLE);
    cursorImage.setVisibility(View.VISIBLE);
    windowManager.updateViewLayout(overlayView,windowParams);

  }

  public final void hideCursor()
  {
    if(overlayView==null)
      createOverlay();

    final WindowManager.LayoutParams windowParams=(WindowManager.LayoutParams)overlayView.getLayoutParams();
    overlayView.setVisibility(View.GONE);
    cursorImage.setVisibility(View.GONE);
    windowManager.updateViewLayout(overlayView,windowParams);

  }

  public static void sendKeyEvent(boolean keyDown, int keycode , int scancode  , int keystate )
  {
    if(handler != null)
    {
      final Message message = new Message();
      message.what = 403;
      message.getData().putInt("keycode", keycode );
      message.getData().putInt("scancode", scancode );
      message.getData().putBoolean("keydown", keyDown);
      message.getData().putInt("keystate", keystate);
      if(handler != null) handler.sendMessage(message);

    }
  }

  public static void sendOverlayState(int active)
  {
    if(handler != null)
    {
      final Message message = new Message();
      message.what = 411;
      // The on/off value travels in the keycode field; the other fields only mirror the layout of
      // a key message.
      message.getData().putInt("keycode", active);
      message.getData().putInt("scancode", 0);
      message.getData().putBoolean("keydown", false);
      message.getData().putInt("keystate", 0);
      if(handler != null) handler.sendMessage(message);
    }
  }


  /**
   * Messages of handler: 3101 show the cursor at point, 3102 hide it, 403 a key of the controller
   * (keystate 1: release what is held) for the accessibility service, 411 drawing overlay on/off.
   */
  public final void onHandlerMessage(Message message)
  {
    switch (message.what)
    {
      case 3101:
      {
        final AstPoint cursor = new AstPoint();
        cursor.x = point.x;
        cursor.y = point.y;
        showCursor(cursor);
        break;
      }
      case 3102:
        hideCursor();
        break;
      case 403:
      {
        final android.os.Handler accessibility = AstAccesibilityServiceOdd.handler;
        if (accessibility == null) break;
        // keystate 1 sends the bare message 7. Any other keystate copies the whole bundle into
        // message 2, so the forwarded message does not share this message's data.
        if (message.getData().getInt("keystate") == 1)
        {
          accessibility.sendEmptyMessage(7);
        }
        else
        {
          final Message key = accessibility.obtainMessage(2);
          key.setData(new android.os.Bundle(message.getData()));
          accessibility.sendMessage(key);
        }
        break;
      }
      case 411:
        // Only 1 counts as active; any other value turns the flag off.
        overlayActive = message.getData().getInt("keycode") == 1;
        break;
    }
  }

}
