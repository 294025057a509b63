/*
 * Handles taps on the about screen's buttons, with the constructor's index choosing the action: 0
 * opens the license screen, 1 the news screen, 2 the support screen, and any other index opens a
 * web page through ACTION_VIEW.
 */
package ru.sylenix.assistant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.util.Logger;

public final class AboutClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; every value outside 0 to 2 falls to the default branch.
     */
    public final int index;
    public final AboutActivity activity;

    public AboutClickListener(AboutActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Context context;
        switch (index) {
            default:
                // button MAX open url
                activity.getClass();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://messenger.example/support"));
                // startActivity throws when no app can handle the ACTION_VIEW intent, so the error
                // is logged and the tap does nothing instead of crashing.
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Logger.logError(e, new StringBuilder("Error opening MAX url : "), "E");
                }
                break;

            case 1:
                // button News
                activity.getClass();
                context = activity;
                context.startActivity(new Intent(context, NewsActivity.class));
                break;

            case 0:
                // button License
                activity.getClass();
                context = activity;
                context.startActivity(new Intent(context, LicenseActivity.class));
                break;

            case 2:
                // button Sup-Sup
                activity.getClass();
                context = activity;
                context.startActivity(new Intent(context, SupportActivity.class));
                break;
        }
    }
}
