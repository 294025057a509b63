package ru.sylenix.assistant;

import app.remote.input.ActivityRunnable;

/**
 * Handles the result of a server request. The progress dialog is dismissed first on both outcomes.
 */
public final class ServerResponseRunnable implements Runnable {
    public final SupportActivity activity;
    public final boolean success;
    public final String body;
    public final String error;

    public ServerResponseRunnable(SupportActivity activity, boolean success, String body, String error) {
        this.activity = activity;
        this.success = success;
        this.body = body;
        this.error = error;
    }

    @Override
    public void run() {
        activity.progressDialog.dismiss();
        if (this.success) {
            AstUtils.sendResNotice(R.string.server_response_received);
            // Only the first 500 characters are logged. Math.min keeps substring in range for
            // shorter bodies.
            AstUtils.log("D", "Server response: " + this.body.substring(0, Math.min(500, this.body.length())));
            // The follow-up action 13 runs 200 ms later, not inline.
            activity.mainHandler.postDelayed(new ActivityRunnable(activity, 13), 200L);
        } else {
            // error must be non-null. When it is empty, the generic server error string is shown
            // instead.
            if (!this.error.isEmpty()) AstUtils.sendStatusError(0, this.error);
            else
                AstUtils.sendResError(R.string.error_response_from_the_server);
            AstUtils.log("W", "Error response: " + this.body);
        }
    }
}
