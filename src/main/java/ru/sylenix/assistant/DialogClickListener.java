package ru.sylenix.assistant;

import android.content.DialogInterface;

import ui.BaseActivity;
import devices.DeviceItem;
import app.core.AccountData;

public final class DialogClickListener implements DialogInterface.OnClickListener
{
    public final int id;
    public final BaseActivity act;
    public final Object data;

    public DialogClickListener(BaseActivity act, Object data, int id)
    {
        this.id = id;
        this.act = act;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (id)
        {
            case 0: // DevicesActivity
            {
                DeviceItem clicked = (DeviceItem) data;
                if (clicked.type == 3)
                {
                    AppState.deviceRequestId = AstUtils.generateGuid();
                    StringBuilder request = new StringBuilder("p1\u0002");
                    AccountData hostInfo = AppState.account;
                    if (!AstUtils.callIdSrvFunc(19,
                            request.append(hostInfo.accessToken).append("\u0003").append(hostInfo.refreshToken)
                            .append("\u0003").append(clicked.id).toString(), AppState.deviceRequestId))
                    {
                        AstUtils.sendErrorRes(19);
                    }
                }
                if (clicked.type == 4)
                {
                    AppState.groupRequestId = AstUtils.generateGuid();
                    int command = clicked.extended ? 54 : 24;
                    StringBuilder request = new StringBuilder("p1\u0002");
                    AccountData hostInfo = AppState.account;
                    if (!AstUtils.callIdSrvFunc(command,
                            request.append(hostInfo.accessToken).append("\u0003").append(hostInfo.refreshToken)
                            .append("\u0003").append(clicked.id).toString(), AppState.groupRequestId))
                    {
                        AstUtils.sendErrorRes(24);
                    }
                }
                break;
            }
            case 1: // FileManActivity, the existing file is not replaced
            {
                String fileFrom = (String) data;
                ((FileManActivity) act).replaceConfirmed = false;
                dialog.dismiss();
                ((FileManActivity) act).pendingPaths.add(fileFrom);
                synchronized (((FileManActivity) act).responseLock)
                {
                    ((FileManActivity) act).responseLock.notify();
                }
                break;
            }
            default: // FileManActivity
            {
                boolean[] changed = (boolean[]) data;
                if (changed[0])
                {
                    FileManActivity.listAdapter.notifyDataSetChanged();
                }
                ((FileManActivity) act).updateCountLabel();
                break;
            }
        }
    }
}
