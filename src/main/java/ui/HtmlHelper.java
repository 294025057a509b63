package ui;

import android.text.Html;
import android.text.Spanned;

/**
 * HTML text for TextViews (API 24 and above).
 */
public final class HtmlHelper {
    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
