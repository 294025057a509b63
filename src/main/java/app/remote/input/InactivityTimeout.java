package app.remote.input;

import android.content.Intent;
import android.util.Log;

/** Kind 0 closes the scanner after inactivity, any other kind reports a scan timeout. */
public final class InactivityTimeout implements Runnable {
  public final int kind;
  public final LongClickListener owner;

  public InactivityTimeout(LongClickListener activity, int kind) {
    this.kind = kind;
    this.owner = activity;
  }

  @Override
  public final void run() {
    // Kind 0 only finishes the activity and sets no result.
    if (this.kind == 0) {
      Log.d("m", "Finishing due to inactivity");
      this.owner.activity.finish();
    } else {
      // The TIMEOUT extra marks the cancelled result as a timeout rather than a plain cancel.
      // Result code 0 is RESULT_CANCELED.
      Intent intent = new Intent("com.google.zxing.client.android.SCAN");
      intent.putExtra("TIMEOUT", true);
      this.owner.activity.setResult(0, intent);
      this.owner.finishScan();
    }
  }
}
