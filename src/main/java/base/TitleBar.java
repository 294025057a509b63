package base;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

/** A screen's title bar: the platform ActionBar with the calls the screens make on it. */
public final class TitleBar {
    public final ActionBar actionBar;
    public final Container container;

    public TitleBar(ActionBar actionBar) {
        this.actionBar = actionBar;
        this.container = new Container();
    }

    /** Shows the back arrow; a tap on it arrives as android.R.id.home. */
    public void setHomeButtonEnabled(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }

    /** The bar's background. */
    public final class Container {
        public void setPrimaryBackground(Drawable background) {
            actionBar.setBackgroundDrawable(background);
        }
    }
}
