package ru.sylenix.assistant;

import android.content.DialogInterface;

import base.BaseActivity;
import devices.DeviceItem;
import globals.HostInfo;
import globals.RequestState;
import globals.SessionState;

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
                int t = DevicesActivity.resumedCount;
                if (clicked.type == 3)
                {
                    RequestState.deviceRequestId = AstUtils.newRequestId();
                    StringBuilder request = new StringBuilder("");
                    HostInfo hostInfo = SessionState.hostInfo;
                    if (!AstUtils.sendRequest(19,
                            request.append((String) hostInfo.user).append("").append((String) hostInfo.host)
                            .append("").append(clicked.id).toString(), RequestState.deviceRequestId))
                    {
                        AstUtils.onRequestFailed(19);
                    }
                }
                if (clicked.type == 4)
                {
                    RequestState.groupRequestId = AstUtils.newRequestId();
                    int command = clicked.extended ? 54 : 24;
                    StringBuilder request = new StringBuilder("");
                    HostInfo hostInfo = SessionState.hostInfo;
                    if (!AstUtils.sendRequest(command,
                            request.append((String) hostInfo.user).append("").append((String) hostInfo.host)
                            .append("").append(clicked.id).toString(), RequestState.groupRequestId))
                    {
                        AstUtils.onRequestFailed(24);
                    }
                }
                break;
            }
            case 1: // FileManActivity, path chosen
            {
                String p = (String) data;
                ((FileManActivity) act).idleFlag = false;
                dialog.dismiss();
                ((FileManActivity) act).pendingPaths.add(p);
                synchronized (((FileManActivity) act).responseLock)
                {
                    ((FileManActivity) act).responseLock.notify();
                }
                break;
            }
            default: // FileManActivity
            {
                boolean[] buf = (boolean[]) data;

                String t = FileManActivity.seanceKey;
                if (buf[0])
                {
                    FileManActivity.listAdapter.notifyDataSetChanged();
                }
                ((FileManActivity) act).refreshView();
                break;
            }
        }
    }
}
