/*
 * Countdown timer that drives one of three targets, chosen by the constructor. Mode 0 counts 10
 * seconds on the fraud screen's confirm button, showing the seconds left, then enables and
 * recolours the button. Mode 1 counts 450 seconds into the login screen's timerText and, when
 * done, clears the second-password state. Mode 2 runs 100,000 seconds, re-setting a button's own
 * text on each tick, and does nothing on finish.
 */
package ru.sylenix.assistant;

import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.widget.Button;

import java.util.concurrent.TimeUnit;

public final class ModeCountDownTimer extends  CountDownTimer
{
      public final KeyEvent.Callback target;
      public final int mode;

      public ModeCountDownTimer(Button button)
      {
        super(100000000L, 100L);
            this.mode = 2;
            this.target = button;
          }

      public ModeCountDownTimer( FraudActivity fraudActivity )
      {
        super(10000L, 100L);
        this.mode = 0;
        this.target = fraudActivity;
      }

      public ModeCountDownTimer(LoginActivity activity)
      {
        super(450000L, 200L);
        this.mode = 1;
        this.target = activity;
      }

      private void reset() { }


      @Override public final void onTick(long millisUntilFinished)
      {
        switch(mode)
        {
          case 0:
          {
             FraudActivity activity = (FraudActivity) target;
            // toSeconds truncates, so the +1 rounds up: with 9,950 ms left the label shows (10),
            // and with 50 ms left it shows (1).
            activity.confirmButton.setText(AstUtils.getResString(R.string.mess_close_consultant) + " ("+ String.valueOf((TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1)) + ")" );


          } break;
          case 1:
          {
            // Whole seconds left are formatted as elapsed time, for example 450,000 ms gives
            // 07:30, and then placed into the mess_time_limit pattern.
            String showtime = DateUtils.formatElapsedTime(millisUntilFinished / 1000);
            ((LoginActivity)target).timerText.setText(String.format(AstUtils.getResString(R.string.mess_time_limit), showtime));
          } break;
          default:
          {
             Button button = (Button) target;
            button.setText(button.getText());
          } break;
        }
      }

      @Override public final void onFinish()
      {
        switch (mode)
        {
          case 0:
          {
              FraudActivity activity = (FraudActivity) target;
            activity.confirmButton.setEnabled(true);
            activity.confirmButton.setBackgroundColor(AstUtils.getColorFromActivity(AstUtils.appContext, R.color.accent));
            activity.confirmButton.setText(R.string.mess_close_consultant);
          }
            break;
          case 1:
          {
                  // Clearing the static flags before setLockState(false) means a later
                  // LoginActivity.onResume sees lockedOut and timerRunning as false and keeps the
                  // second password field hidden.
                  LoginActivity.timerRunning = false;
                  LoginActivity.useSecondPassword = false;
                  LoginActivity.lockedOut = false;
                  ((LoginActivity)target).setLockState(false); }
            break;
          default: { }
            break;
        }

      }

}
