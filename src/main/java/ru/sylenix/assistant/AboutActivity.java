package ru.sylenix.assistant;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ui.BaseActivity;

public class AboutActivity extends BaseActivity
{
    public static final int DEFAULT_MODE = 0;
    public TextView versionText;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        // string resource id
        AstUtils.applyWindowStyle(this, R.string.about_title, true);

        ImageView headIcon = findViewById(R.id.imageViewHeadIcon);
        ImageView cloudIcon = findViewById(R.id.imageViewCloudIcon);

        versionText = findViewById(R.id.tvVersion);
        String appVer = AstUtils.getAppVersionName(AboutActivity.this);
        versionText.setText(String.format(AstUtils.getResString(R.string.aboutVer), appVer));
        versionText.append("\n" + String.format(AstUtils.getResString(R.string.aboutLibVer), AstClient.getVersion(), AstRct.getVersion(), AstCrp.getVersion(), AstHatls.getVersion()));
        TextView copyrightText = findViewById(R.id.tvCopyright);
        copyrightText.setText(AstUtils.getResString(R.string.aboutCopyright));
        Button licenseButton = findViewById(R.id.buttonSoundMode);
        licenseButton.setOnClickListener(new AboutClickListener(this, 0));
        Button newsButton = findViewById(R.id.buttonCloudMode);
        newsButton.setOnClickListener(new AboutClickListener(this, 1));
        Button supportButton = findViewById(R.id.buttonVersion);
        supportButton.setOnClickListener(new AboutClickListener(this, 2));
        Button messengerButton = findViewById(R.id.buttonDescription);
        messengerButton.setOnClickListener(new AboutClickListener(this, 3));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            finish();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }
}
