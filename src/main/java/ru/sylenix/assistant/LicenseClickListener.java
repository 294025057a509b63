/*
 * Routes a license screen button to its owner activity by the action value. Actions 0 and 2 open
 * the key input dialog, and action 1 and any other value confirm an empty key. The boolean passed
 * is true for actions 0 and 1 and false otherwise.
 */
package ru.sylenix.assistant;

import android.view.View;

public final class LicenseClickListener implements View.OnClickListener
{ public final int action;
  public final LicenseActivity owner;

  public LicenseClickListener(LicenseActivity owner, int action)
  {
    this.action = action;
    this.owner = owner;
  }

    @Override
    public final void onClick(View v)
    {
      final LicenseActivity activity = LicenseActivity.instance;

        switch (action)
        {
          case 0:
          { owner.showKeyInputDialog(true); } break;

          case 1:
          { owner.confirmKey("", true); } break;

          case 2:
          { owner.showKeyInputDialog(false); } break;
          default:
          { owner.confirmKey("", false); } break;

        }
    }

}
