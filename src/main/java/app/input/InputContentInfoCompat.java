/*
 * Abstracts input-method content info: URIs, description, permission request and platform object.
 */
package app.input;

import android.content.ClipDescription;
import android.net.Uri;

public interface InputContentInfoCompat {
    Uri getContentUri();
    ClipDescription getDescription();
    void requestPermission();
    Uri getLinkUri();
    Object getInfo();
}
