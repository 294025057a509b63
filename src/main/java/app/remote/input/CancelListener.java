package app.remote.input;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnCancelListener {
  public final LongClickListener owner;

  public CancelListener(LongClickListener activity) {
    this.owner = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    this.owner.activity.finish();
  }
}
