/*
 * Adapts the platform InputContentInfo to InputContentInfoCompat by delegating every call to the
 * wrapped instance.
 */
package app.input;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoWrapper implements InputContentInfoCompat {
    public final InputContentInfo info;

    /**
     * Casts the argument, so anything other than an InputContentInfo fails here.
     */
    public InputContentInfoWrapper(Object inputContentInfo) {
        this.info = (InputContentInfo) inputContentInfo;
    }

    @Override
    public Uri getContentUri() {
        return info.getContentUri();
    }

    @Override
    public ClipDescription getDescription() {
        return info.getDescription();
    }

    @Override
    public void requestPermission() {
        info.requestPermission();
    }

    @Override
    public Uri getLinkUri() {
        return info.getLinkUri();
    }

    /**
     * Returns the platform object, which performCommit puts into a bundle as a Parcelable.
     */
    @Override
    public Object getInfo() {
        return info;
    }

    /**
     * Builds a new platform info from a content URI, description and link URI.
     */
    public InputContentInfoWrapper(Uri contentUri, ClipDescription description, Uri linkUri) {
        info = new InputContentInfo(contentUri, description, linkUri);
    }
}
