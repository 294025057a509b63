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
         final FraudActivity owner = this.owner;

         switch(action)
         {
           case 0:
           {
             int count = FraudActivity.ZERO;

             android.content.SharedPreferences sp = owner.getSharedPreferences(PreferencesUtils.getPreferencesName(owner), owner.MODE_PRIVATE);
             android.content.SharedPreferences.Editor editor = ((android.content.SharedPreferences.Editor) sp.edit());
             editor.putInt("showedFraud", AstUtils.getAppVersionCode(owner));
             AstUtils.log("", "Fraud update: " + AstUtils.getAppVersionCode(owner));
             editor.apply(); editor.commit();


             AstUtils.sendToHandler(1, new CodeAction(2), 1116 , 50);
             owner.finish();
           }
             break;

           default:
           {
             int count = FraudActivity.ZERO;

             AstUtils.sendToHandler(1, new CodeAction(2), 1114 , 70);
             owner.finish();
           }
             break;
         }
       }

}
