/*
 * Screen that shows the app version and a fixed description, with a button whose clicks go to
 * ClickDispatcher action 5. visibleCount rises in onResume and falls in onPause, so it counts
 * instances that are currently resumed. The home button only finishes the activity.
 */
package ru.sylenix.assistant;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import app.fileops.ClickDispatcher;
import ui.BaseActivity;

public class NewsActivity extends BaseActivity
{
    public static int visibleCount = 0;

    public static NewsActivity instance = null;

    public TextView labelVersion;
    public TextView textNews;
    public Button siteButton;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
        AstUtils.applyWindowStyle(this, R.string.news_title, true);
		instance = this;


        labelVersion =  findViewById(R.id.version);
        siteButton = findViewById(R.id.upsite);
        textNews = findViewById(R.id.upwh);
        // info_version is a format pattern that receives the version name read by AstUtils.
        String versionName = String.format(AstUtils.getResString(R.string.info_version), AstUtils.getAppVersionName(this));
        labelVersion.setText(versionName);

        textNews.setText(R.string.info_description);


        siteButton.setOnClickListener(new ClickDispatcher(this, 5));




	}

	@Override public final void onResume() { super.onResume(); visibleCount++; }

    @Override public final void onPause() { super.onPause(); visibleCount--; }



    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return(true);
        }
        return(super.onContextItemSelected(item));
    }

}
