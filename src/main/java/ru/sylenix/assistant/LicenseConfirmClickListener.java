/*
 * Confirms the key typed into a license dialog. The text goes into values[0], so a caller holding
 * the same array sees it. The entry is rejected with an error only when it is empty and the
 * account's license cache has savedX of zero or less. Otherwise the dialog closes and the trimmed
 * key goes to confirmKey with the secure flag.
 */
package ru.sylenix.assistant;

import android.view.View;
import android.widget.EditText;

import app.core.PositionCache;
import ui.AppAlertDialog;

public final class LicenseConfirmClickListener implements View.OnClickListener
{
  public final AppAlertDialog dialog;
  public final LicenseActivity activity;
  public final EditText input;
  public final String[] values;
  public final boolean secure;


  public LicenseConfirmClickListener(LicenseActivity owner, String[] values, EditText input, AppAlertDialog dialog, boolean secure)
  { this.activity = owner;
    this.values = values;
    this.input = input;
    this.dialog = dialog;
    this.secure = secure;
  }

    @Override
    public final void onClick(View v)
    {
        final LicenseActivity current = LicenseActivity.instance;
        values[0] = input.getText().toString();
        // The emptiness check uses the untrimmed text, so input of spaces alone passes and reaches
        // confirmKey as an empty string.
        if (values[0].isEmpty() && ((PositionCache) AppState.account.licenseCache).savedX <= 0)
            AstUtils.sendResError(R.string.cup_page);
        else
        {
            dialog.dismiss();
            activity.confirmKey(values[0].trim(), secure);
        }
    }

}
