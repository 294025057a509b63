/*
 * Handles the two buttons of the fraud warning screen. Action 0 stores the current app version
 * code under "showedFraud" in the app's private preferences, posts a CodeAction to handler slot 1
 * and closes the activity. Any other action posts a different code to the same slot and closes the
 * activity without writing anything.
 */
package ru.sylenix.assistant;

import android.view.View;

import app.action.CodeAction;
import prefs.PreferencesUtils;

public final class FraudClickListener implements View.OnClickListener
{ public final int action;
  public final FraudActivity owner;

  public FraudClickListener(FraudActivity owner, int action)
  {
    this.action = action;
    this.owner = owner;
  }

     @Override
       public final void onClick(View v)
       {
         switch(action)
         {
           case 0:
           {
             android.content.SharedPreferences sp = owner.getSharedPreferences(PreferencesUtils.getPreferencesName(owner), owner.MODE_PRIVATE);
             android.content.SharedPreferences.Editor editor = sp.edit();
             editor.putInt("showedFraud", AstUtils.getAppVersionCode(owner));
             AstUtils.log("", "Fraud update: " + AstUtils.getAppVersionCode(owner));
             // apply() queues the write in the background, and commit() then writes synchronously,
             // so the value is stored before the handler message is posted and finish() runs.
             editor.apply(); editor.commit();


             AstUtils.sendToHandler(1, new CodeAction(2), 1116 , 50);
             owner.finish();
           }
             break;

           default:
           {
             AstUtils.sendToHandler(1, new CodeAction(2), 1114 , 70);
             owner.finish();
           }
             break;
         }
       }

}
