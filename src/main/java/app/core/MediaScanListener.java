package app.core;

import android.media.MediaScannerConnection;
import android.net.Uri;

import ru.sylenix.assistant.AstUtils;

/** Logs the end of the gallery scan of a saved screenshot. */
public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener
{
   @Override
   public void onScanCompleted(String a_sPath, Uri a_Uri) {
      AstUtils.log("", "Media scan completed: " + a_sPath + " -> " + a_Uri);
   }
}
