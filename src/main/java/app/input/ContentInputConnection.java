/*
 * Wraps an input connection so that content sent by an input method is offered to an ActionHandler
 * first. If the handler's performCommit returns false, the wrapped connection receives the same
 * call.
 */
package app.input;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import app.remote.input.InputAdapter;

public final class ContentInputConnection extends InputConnectionWrapper {
    public final ActionHandler handler;

    public ContentInputConnection(InputConnection target, ActionHandler actionHandler) {
        // False makes the wrapper non-mutable, so its target cannot be replaced later.
        super(target, false);
        this.handler = actionHandler;
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // Content is wrapped only when info is non-null and the SDK is at least N_MR1; otherwise
        // null is passed on.
        InputAdapter content = inputContentInfo != null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                ? new InputAdapter(new InputContentInfoWrapper(inputContentInfo), 15)
                : null;

        if (handler.performCommit(content, flags, opts)) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, opts);
    }
}
