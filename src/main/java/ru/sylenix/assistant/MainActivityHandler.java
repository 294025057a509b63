package ru.sylenix.assistant;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Timer;

import auth.AuthInfo;
import chat.ChatMessage;
import common.LogUtils;
import netstate.NetworkStatus;
import ru.sylenix.assistant.classes.SendRecvDataTags;
import ru.sylenix.assistant.messages.TcmReaded;
import ru.sylenix.assistant.messages.TcmScreenshot;
import transfer.ScreenshotSender;

public final class MainActivityHandler extends Handler {
    public final MainActivity activity;
    public Globals.Seance seance = null;

    public MainActivityHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message msg) {
        if (msg.getData().containsKey("lParam"))
            AppUtils.log("D", "mag has lParam");

        switch (msg.what) {
            case 254:
                if ((seance = AstService.seances.get(msg.getData().getInt("wParam", -1))) != null) {
                    seance.hidden = false;
                    int sAnswer = msg.getData().getInt("resultCode");
                    AppUtils.log("D", "Main handler receive MSG_REMOTEDESKTOPSTARTANSWERб sAnswer = " + sAnswer);
                    if (sAnswer == 2) {
                        AppUtils.showToast(0, AppUtils.getResString(2131820967));
                    } else {
                        seance.state.desktop = (byte) sAnswer;
                        SessionActions.openRemoteDesktop(AstService.seances.list.indexOf(seance), AppUtils.mainActivity, sAnswer);
                    }
                    AstService.seances.desktopRequested = false;
                }
                break;

            case 255:
                if ((seance = AstService.seances.get(msg.getData().getInt("wParam", -1))) != null) {
                    seance.visible = false;
                    int sAnswer = msg.getData().getInt("resultCode");
                    if (sAnswer == 2) {
                        AppUtils.showToast(0, AppUtils.getResString(2131820967));
                        seance.connection.interrupt();
                        seance.connection = null;
                    } else {
                        seance.state.fileManager = (byte) sAnswer;
                        SessionActions.openFileManager(AstService.seances.list.indexOf(seance), AppUtils.mainActivity);
                    }
                    AstService.seances.fileManagerRequested = false;
                }
                break;

            case 260:
                if ((seance = AstService.seances.get(msg.getData().getInt("wParam", -1))) != null) {
                    seance.alarm = false;
                    int sAnswer = msg.getData().getInt("resultCode");
                    if (sAnswer == 2) {
                        AppUtils.showToast(0, AppUtils.getResString(2131820967));
                        seance.priority = 0;
                    } else {
                        seance.state.power = (byte) sAnswer;
                        int seanceId = AstService.seances.list.indexOf(seance);
                        Activity a = AppUtils.mainActivity;
                        if (AstService.seances.get(seanceId).isConnected()) {
                            Intent intent = new Intent(a, PowerActivity.class);

                            intent.putExtra("seanceId", seanceId);
                            a.startActivity(intent);
                        }
                    }
                }
                break;

            case 259:
                if ((seance = AstService.seances.get(msg.getData().getInt("wParam", -1))) != null) {
                    seance.sysInfoRequested = false;
                    int sAnswer = msg.getData().getInt("resultCode");
                    if (sAnswer == 2) {
                        AppUtils.showToast(0, AppUtils.getResString(2131820967));
                        seance.writer.interrupt();
                        seance.writer = null;
                    } else {
                        seance.state.sysInfo = (byte) sAnswer;
                        SessionActions.openSysInfo(AstService.seances.list.indexOf(seance), AppUtils.mainActivity);
                    }
                }
                break;

            case 261:
                MainActivity.refreshAccountMenu(activity);
                break;

            case 293:
                activity.setupDeviceCallback(msg.getData().getString("resultData"));
                break;

            case 49: {
                AppUtils.log("D", "Receive DESKTOPONOFF (main activity handler)");
                AppUtils.log("D", "IDATA = " + MainActivity.projectionData + ", MEDIA_PROJECTION_STARTED = " + MainActivity.captureRunning + ", VED_STARTED = " + false);
                int seanceId = (int) msg.getData().getLong("lParam");
                if (AstService.seances.hasDesktopSessions()) {
                    if (AppUtils.needsAccessibilityService(activity.getApplicationContext()))
                        activity.startAccessibilityService();
                    int accessibilityStatus = AstAccesibilityServiceOdd.getStatus(activity.getApplicationContext());
                    if (accessibilityStatus == -2)
                        LogUtils.postMessage(1, 410, 0);
                    AppUtils.onDesktopStarted("SM_DESKTOPONOFF in mainThreadHandler");
                    if (MainActivity.projectionData != null && !MainActivity.captureRunning) {
                        if (MainActivity.resumedCount <= 0)
                            AppUtils.mainActivity.setVisible(true);
                        if (Build.VERSION.SDK_INT < 29) {
                            activity.requestScreenCapture(-1);
                        } else {
                            AppUtils.log("I", "restartScreenCapture");
                            MainActivity.mediaProjection = activity.projectionManager.getMediaProjection(MainActivity.projectionResultCode, MainActivity.projectionData);
                            activity.screenDensity = activity.getResources().getDisplayMetrics().densityDpi;
                            activity.getWindowManager().getDefaultDisplay();
                            MainActivity.mediaProjection.registerCallback(new ProjectionCallback(activity), activity.mainHandler);
                            activity.createVirtualDisplay2();
                            MainActivity.captureRunning = true;
                            activity.startMouseService();
                        }
                    }

                    if ((seance = AstService.seances.get(seanceId)) == null)
                        break;
                    if (!seance.ended) {
                        String title = seance.getTitle();
                        // the notification id is derived from the device hwid
                        int serverId = 10000 + Integer.parseInt(((String) seance.pair.value).replace(" ", ""));
                        if (title == null || title.isEmpty())
                            title = (String) seance.pair.value;

                        String text2 = String.format(AppUtils.getResString(2131821142), title);

                        activity.addNotification2(AppUtils.getResString(2131820905), text2, seanceId, 3, null, serverId);
                    }
                    seance.ended = true;
                    AppUtils.updateDesktopNotification(activity.getApplicationContext(), -1);
                } else {
                    MouseService.sendKeyEvent(false, 0, 0, 1);
                    if (Globals.DesktopState.recording) {
                        AppUtils.log("RMTDSK", "Release touch pointers");
                        Message msgRelease = AstAccesibilityServiceOdd.handler.obtainMessage(7);
                        AstAccesibilityServiceOdd.handler.sendMessage(msgRelease);
                        AstRct.callAction(1030, "");
                    }
                }
                if (msg.getData().getLong("wParam", 0) == 0) {
                    int serverId = 10000 + Integer.parseInt(((String) AstService.seances.get(seanceId).pair.value).replace(" ", ""));
                    try {
                        ((NotificationManager) Objects.requireNonNull(activity.getSystemService(Context.NOTIFICATION_SERVICE))).cancel(serverId);
                    } catch (NullPointerException ex) {
                        Log.w(ex.getMessage(), ex);
                    }
                }
                break;
            }

            case 207: {
                activity.updateAccountViews();
                if (Globals.SessionState.state == 2 && !activity.connectButton.isEnabled())
                    activity.setButtonEnabled(activity.connectButton, true);
                int status = NetworkStatus.toOrdinal(Globals.SessionState.state);
                if (status == 0 || status == 7 || status == 20 || status == 2 || status == 3) {
                    AppUtils.setImage(activity.logoImage, J.i_2.a(activity.getResources(), 2131230869, null));
                    activity.hwidInput.setEnabled(false);
                    activity.hwidInput.setBackgroundColor(Color.LTGRAY);
                    activity.historyButton.setClickable(false);
                    activity.setButtonEnabled(activity.connectButton, false);
                } else {
                    int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                    int logoImage = 2131230872;
                    if (day < 355 && day > 7) {
                        logoImage = 2131230871;
                    }
                    AppUtils.setImage(activity.logoImage, J.i_2.a(activity.getResources(), logoImage, null));
                    activity.hwidInput.setEnabled(true);
                    activity.hwidInput.setBackgroundColor(Color.WHITE);
                    activity.historyButton.setClickable(true);
                    if (Globals.SessionState.state == 2) {
                        activity.setButtonEnabled(activity.connectButton, true);
                    }
                }
                break;
            }

            case 209:
                activity.updateConnectionInfo();
                break;

            case 400:
                if (Globals.AppState.dataHolder != null && ConnectionsListActivity.activeCount > 0)
                    Globals.AppState.dataHolder.notifyDataSetChanged();
                activity.refreshConnectionsMenu();
                break;

            case 401: {
                String senderUID = msg.getData().getString("resultMessage");
                if (senderUID != null && !senderUID.isEmpty() && ChatActivity.isChatOpen(senderUID) && ChatActivity.messageList != null)
                    ChatActivity.handler.sendEmptyMessage(401);
                break;
            }

            case 409:
                // lParam holds the id of the view to update, wParam its new state
                if (msg.getData().getLong("lParam") == 2131296369L)
                    activity.setButtonEnabled(activity.connectButton, msg.getData().getLong("wParam") == 1L);
                if (msg.getData().getLong("lParam") == 2131296385L)
                    activity.busyIndicator.update(!(msg.getData().getLong("wParam") == 1L));
                break;

            case 1118:
                if (Globals.AppState.mainButtons.visible)
                    activity.mainButtonsLayout.setVisibility(View.VISIBLE);
                else
                    activity.mainButtonsLayout.setVisibility(View.GONE);
                break;

            case 217: {
                int seanceId = msg.getData().getInt("wParam");
                int seanceResultCode = msg.getData().getInt("resultCode");
                String seanceResultData = msg.getData().getString("resultData");

                Globals.ConnectionState2.onGetLicenseStatus(seanceResultData, seanceId, msg.getData().getString("resultMessage"), seanceResultCode);
                break;
            }

            case 219: {
                int seanceId = msg.getData().getInt("wParam");
                int seanceResultCode = msg.getData().getInt("resultCode");
                String seanceResultData = msg.getData().getString("resultData");

                Globals.ConnectionState2.onGetDeviceStatus(seanceResultData, seanceId, msg.getData().getString("resultMessage"), seanceResultCode);
                break;
            }

            case 222: {
                if (msg.getData().getInt("wParam") == 0) {
                    int resultCode = msg.getData().getInt("resultCode");
                    Globals.ConnectionState2.onGetSettings(msg.getData().getString("resultData"), resultCode, msg.getData().getString("resultMessage"), false);
                    AppUtils.applySettings(activity.getApplicationContext());
                    break;
                }
                int resultCode = msg.getData().getInt("resultCode");
                String resultData = msg.getData().getString("resultData");
                if (!Globals.ConnectionState2.getErrorMessage(msg.getData().getString("resultMessage"), resultCode, "", false).isEmpty())
                    break;
                String[] params = resultData.split("\u0003");
                if (params.length < 8)
                    break;
                boolean flag = AppUtils.splitAndGet(2, params[7], "\u0002").equals("0");
                if (flag != Globals.ConnectionState.settingsFlag) {
                    Globals.ConnectionState.settingsFlag = flag;
                    if (!flag) {
                        Globals.ConnectionState.counters.value = 0;
                        if (Globals.ConnectionState.reconnectPending) {
                            Globals.ConnectionState.reconnectPending = false;
                            Globals.ConnectionState2.restart(true);
                        }
                    }
                }
                String serverMessage = "";
                if (params.length > 11)
                    serverMessage = AppUtils.splitAndGet(2, params[11], "\u0002");
                if (!serverMessage.equals(Globals.ConnectionState.serverMessage)) {
                    Globals.ConnectionState.serverMessage = serverMessage;
                    LogUtils.postMessage(1, 407, 0);
                }
                break;
            }

            case 225: {
                int seanceId = (int) msg.getData().getLong("lParam");
                AppUtils.log("I", "doRemoteDesktopStartReq(), MEDIA_PROJECTION_STARTED = " + MainActivity.captureRunning);
                AppUtils.log("I", "doRemoteDesktopStartReq(), DESKTOP_REQUEST = " + Globals.DesktopState.desktopRequest);
                if (Globals.DesktopState.desktopRequest) {
                    AppUtils.sendCommandAnswer("{F886827F-12E8-4D32-9D0A-4C273C3C4289}", seanceId, AppUtils.getResString(2131821147), 2);
                    break;
                }
                Globals.DesktopState.desktopRequest = true;
                if (MainActivity.captureRunning) {
                    AppUtils.sendCommandAnswer("{F886827F-12E8-4D32-9D0A-4C273C3C4289}", seanceId, "", Globals.ConnectionState.tracker.answerCode);
                    AppUtils.onDesktopStarted("doRemoteDesktopStartReq");
                    break;
                }
                // find a module that already holds the screen
                String runningModule;
                if (SettingsActivity.isRunning("") && SettingsActivity.openMode == 2) {
                    runningModule = AppUtils.getResString(2131820805);
                } else {
                    runningModule = "";
                }
                if (SettingsActivity.isRunning("") && SettingsActivity.openMode == 1) {
                    runningModule = AppUtils.getResString(2131821146);
                }
                if (FileManActivity.isRunning("")) {
                    runningModule = AppUtils.getResString(2131820805);
                }
                if (RemoteDesktopActivity.isRunning("")) {
                    runningModule = AppUtils.getResString(2131821146);
                }
                if (SmallCaptureActivity.instanceCount > 0) {
                    runningModule = AppUtils.getResString(2131821126);
                }
                if (!runningModule.isEmpty()) {
                    runningModule = String.format(AppUtils.getResString(2131820949), runningModule);
                }
                AppUtils.log("D", "someModuleRunning(): ".concat(runningModule));
                if (!runningModule.isEmpty()) {
                    AppUtils.sendCommandAnswer("{F886827F-12E8-4D32-9D0A-4C273C3C4289}", seanceId, runningModule, 2);
                    break;
                }
                activity.requestScreenCapture(seanceId);
                break;
            }

            case 287: {
                Context applicationContext = activity.getApplicationContext();
                String text = msg.getData().getString("resultMessage");
                int kind = msg.getData().getInt("resultCode", 0);
                int duration = msg.getData().getInt("wParam");
                int maxWidth = (int) (applicationContext.getResources().getDisplayMetrics().widthPixels * 0.8F);
                View view = LayoutInflater.from(applicationContext).inflate(2131492918, null);
                if (kind == 1) {
                    view.setBackgroundResource(2131230819);
                    duration = 1;
                }
                if (kind == 0) {
                    view.setBackgroundResource(2131230818);
                }
                TextView textView = (TextView) view.findViewById(2131296889);
                textView.setText(text);
                textView.setMaxWidth(maxWidth);
                Toast toast = new Toast(applicationContext);
                toast.setDuration(duration);
                toast.setView(view);
                toast.show();
                break;
            }

            case 302:
                Globals.ConnectionState2.processPushData(msg.getData().getString("resultData"), msg.getData().getString("resultMessage"), true, true);
                break;

            case 324: {
                int pakCode = msg.getData().getInt("pakCode");
                String pushId = msg.getData().getString("pushId");
                String pushData = msg.getData().getString("pushData");
                String outdatedText = "\u0414\u043b\u044f \u0432\u0430\u0448\u0435\u0433\u043e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u0431\u044b\u043b\u0438 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u044b \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438. \u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f ("
                        + AstService.seances.incomingCount()
                        + " \u0448\u0442.) \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u044e\u0442 \u0443\u0441\u0442\u0430\u0440\u0435\u0432\u0448\u0438\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b";
                if (pakCode == 0) {
                    activity.addNotification2(activity.getResources().getString(2131820965), pushData, -1, 2, null, 0);
                } else if (pakCode == 1) {
                    if (pushData == null)
                        break;
                    String[] parts = pushData.split("\u0002");
                    if (parts.length < 3)
                        break;
                    String pushArg = parts[0];
                    B0.f builder = new B0.f(activity);
                    builder.e(2131820962);
                    String text = parts[2] + "\n\n" + AppUtils.getResString(2131820942);
                    e.f params = (e.f) builder.b;
                    params.f = text;
                    params.n = false;
                    builder.d(2131820900, new PushDialogListener(0, pushArg, pushId));
                    builder.c(2131820925, new PushDialogListener(1, pushArg, pushId));
                    Dialog dialog = builder.a();
                    dialog.setOnShowListener(new DialogShowListener(0));
                    dialog.show();
                    if (MainActivity.resumedCount > 0) {
                        AppUtils.playAlert();
                    } else {
                        activity.addNotification2(AppUtils.getResString(2131820962), parts[2], -1, 3, null, 0);
                    }
                    break;
                } else if (pakCode != 2) {
                    if (pakCode == 3 || pakCode == 4) {
                        if (AstService.seances.incomingCount() > 0)
                            activity.addNotification2(activity.getResources().getString(2131820965), outdatedText, -1, 2, null, 0);
                    } else if (pakCode == 9) {
                        Globals.ConnectionState2.reloadSettings();
                    } else {
                        pakCode = -1;
                    }
                }
                // confirm the push to the server
                if (pakCode > -1)
                    AppUtils.sendRequest(55, "p1\u0002" + pushId, "{7E98332C-B697-4FBB-AAF0-8DE92B2D6291}");
                break;
            }

            case 480: {
                int seanceId = msg.getData().getInt("wParam");
                int seanceResultCode = msg.getData().getInt("resultCode");
                String seanceResultData = msg.getData().getString("resultData");
                String seanceResultMessage = msg.getData().getString("resultMessage");
                String errorMessage = "";
                AppUtils.log("D", "<< onConnectToDevice, resultCode = " + seanceResultCode);
                switch (seanceResultCode) {
                    case 1:
                    case -1: {
                        AppUtils.log("C", (String) AstService.seances.get(seanceId).pair.value + " does not support new method, try old one");
                        AppUtils.log("D", ">> doGetDeviceStatus, seanceId = " + seanceId);
                        AstService.seances.get(seanceId).prefix = AppUtils.generateGuid();
                        AppUtils.sendRequest(21, "p1\u0002" + (String) AstService.seances.get(seanceId).pair.value, AstService.seances.get(seanceId).prefix);
                        break;

                    }
                    case 0:
                        String answ = seanceResultData;
                        String[] param_arr = answ.split("\u0003");
                        String code = AppUtils.splitAndGet(2, param_arr[1], "\u0002");
                        int status_code = 0;
                        try {
                            status_code = Integer.parseInt(code);
                        } catch (NumberFormatException ex) {
                        }
                        switch (status_code) {
                            case 0: {
                                errorMessage = AppUtils.getResString(2131820710);
                                break;
                            }
                            case 1: {
                                errorMessage = AppUtils.getResString(2131820711);
                                break;
                            }
                            default: {
                            }
                        }
                        if (errorMessage.isEmpty())
                            AstCallbacks.onConnectToDevice(seanceId, seanceResultCode, answ, seanceResultMessage, false);

                        break;
                    case 2:
                        errorMessage = AppUtils.getResString(2131820836);
                        break;
                    case 3:
                        errorMessage = AppUtils.getResString(2131820681);
                        break;
                    default:
                        errorMessage = Globals.ConnectionState2.getErrorMessage(seanceResultMessage, seanceResultCode, "", false);
                }

                if (!errorMessage.isEmpty())
                    Globals.ConnectionState2.doConnectionFailed((String) AstService.seances.get(seanceId).pair.value, errorMessage);
                break;
            }

            case 1101:
                activity.infoLayout.setVisibility(View.VISIBLE);
                activity.infoSeparator.setVisibility(View.VISIBLE);
                activity.infoTextView.setText(Globals.AppState.infoText);
                break;

            case 1108: {
                if (k0.A_2.b(activity.getApplicationContext()).getBoolean("autoStartRemoteDesktop", false)) {
                    int iSeanceId = msg.getData().getInt("resultCode");
                    String sHwid = msg.getData().getString("resultData");
                    Intent intent = new Intent(activity, ConnectionsListActivity.class);
                    intent.putExtra("iSeanceId", iSeanceId);
                    intent.putExtra("hwid", sHwid);

                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, ConnectionsListActivity.class);
                    activity.startActivity(intent);
                }
                break;
            }

            case 1104: {
                activity.hwidHistory.load();
                String sHistory = msg.getData().getString("resultMessage");
                String sDesc = msg.getData().getString("textData");
                Objects.requireNonNull(sDesc);
                String entry = sDesc.isEmpty() ? sHistory : sHistory + " - " + sDesc;
                SharedPreferences.Editor editor = ((SharedPreferences) activity.hwidHistory.prefs).edit();
                editor.putString("lastHwid", sHistory);
                editor.apply();
                // an entry starts with the 11 characters of its hwid; drop the old one
                ArrayList items = (ArrayList) activity.hwidHistory.items;
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    String item = (String) items.get(i);
                    boolean same;
                    try {
                        same = item.substring(0, 11).equals(sHistory);
                    } catch (Exception ex) {
                        LogUtils.logError(ex, new StringBuilder("Error adding to completion list: "), "E");
                        same = false;
                    }
                    if (same) {
                        ((ArrayList) activity.hwidHistory.items).remove(i);
                        break;
                    }
                }
                ((ArrayList) activity.hwidHistory.items).add(0, entry);
                activity.hwidHistory.save();
                break;
            }

            case 1111:
                activity.showStartupNotice();
                break;

            case 2104:
                if (MainActivity.captureRunning) {
                    activity.releaseVirtualDisplay();
                    activity.createVirtualDisplay2();
                } else {
                    activity.releaseVirtualDisplay();
                }
                break;

            case 2107:
                activity.addNotification2(msg.getData().getString("resultData", ""),
                        msg.getData().getString("resultMessage", ""),
                        msg.getData().getInt("resultCode", -1),
                        msg.getData().getInt("wParam", 2), null, -1);
                break;

            case 410:
                AppUtils.log("D", "Restart accessibility service");
                activity.stopAccessibilityService();
                activity.startAccessibilityService();
                break;

            case 295: {
                String senderUID = msg.getData().getString("resultMessage");
                String sMessage = msg.getData().getString("resultData");
                int msg_type = msg.getData().getInt("wParam", 0);


                Bundle data = new Bundle();
                data.putInt("messageType", msg_type);

                int seanceIdx = AstService.seances.indexOfUid(senderUID);
                ChatMessage chatMessage = new ChatMessage(sMessage, senderUID, false);
                chatMessage.attempts = msg_type;
                chatMessage.sender = msg.getData().getString("textData");

                AstService.seances.get(msg.getData().getInt("resultCode")).chatAdapter.add(chatMessage);

                if (senderUID != null && !senderUID.isEmpty() && ChatActivity.isChatOpen(senderUID) && ChatActivity.messageList != null) {
                    ChatActivity.messageList.setSelection(ChatActivity.messageList.getCount() - 1);
                    TcmReaded message = new TcmReaded();
                    final SendRecvDataTags sdTags = new SendRecvDataTags();
                    message.Command = "RDDMSG";
                    message.MessageId = "";
                    sdTags.data = message.toJsonByteArray();
                    AppUtils.sendTags(ChatActivity.peerName, "{66DF02C0-E4C2-4BB0-97D5-A2BC1472712A}", sdTags);
                } else {
                    String SenderName = AstService.seances.get(seanceIdx).getTitle();

                    if (SenderName.isEmpty()) {
                        SenderName = senderUID;
                    }
                    activity.addNotification2(SenderName, sMessage, seanceIdx, 1, data, 0);
                }
                break;
            }

            case 296: {
                String senderUID = msg.getData().getString("resultMessage");
                int seanceIdx = AstService.seances.indexOfUid(senderUID); // find in list
                if (seanceIdx > -1) {
                    for (int mesId = 0; mesId < AstService.seances.get(seanceIdx).chatAdapter.messages.size(); mesId++) {
                        ChatMessage chatMessage = (ChatMessage) AstService.seances.get(seanceIdx).chatAdapter.messages.get(mesId);
                        chatMessage.delivered = true;
                    }
                }
                AstService.seances.get(seanceIdx).chatAdapter.notifyDataSetChanged();
                break;
            }

            case 297: {
                String messageId = msg.getData().getString("resultData");
                ChatMessage chatMessage = AstService.seances.get(msg.getData().getInt("resultCode")).chatAdapter.findById(messageId);
                if (chatMessage != null) {
                    chatMessage.tag = activity.getResources().getString(2131820603);
                    chatMessage.read = true;
                    AstService.seances.get(msg.getData().getInt("resultCode")).chatAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 298: {
                int seanceId2 = msg.getData().getInt("wParam");
                AppUtils.log("D", "askAllowConnect(" + seanceId2 + ")");
                String device_info2 = "";
                if (!AstService.seances.get(seanceId2).lastMessage.isEmpty())
                    device_info2 = "\n" + AstService.seances.get(seanceId2).lastMessage;

                String device_name2 = AstService.seances.get(seanceId2).getFullTitle() + device_info2;
                device_info2 = "";
                if (!Globals.ConnectionState.tracker.title.isEmpty())
                    device_info2 = "\n\n" + Globals.ConnectionState.tracker.title;

                B0.f ad2 = new B0.f(activity);
                ad2.e(2131820664);
                e.f params2 = (e.f) ad2.b;
                params2.f = LogUtils.concat(device_name2, device_info2);
                params2.n = false;

                ad2.d(2131820901, new ConfirmDialogListener(seanceId2, 0));
                ad2.c(2131820926, new ConfirmDialogListener(seanceId2, 1));

                Dialog dialog2 = ad2.a();
                dialog2.setOnShowListener(new CountdownShowListener(seanceId2));
                dialog2.show();
                if (MainActivity.resumedCount > 0) {
                    AppUtils.playAlert();
                } else {
                    activity.addNotification2(AppUtils.getResString(2131820905), AppUtils.getResString(2131820682)
                            + device_name2, -1, 3, null, 0);
                }
                break;
            }

            case 292: {
                int screenshotSeanceId = (int) msg.getData().getLong("lParam");
                TcmScreenshot screenshot = new TcmScreenshot();
                screenshot.IsJPEG = true;
                /* get screenshot */
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                boolean clipboardListenerEnabledVal = AppUtils.clipboardListenerEnabled;
                View v1 = activity.getWindow().getDecorView().getRootView();
                v1.setDrawingCacheEnabled(true);
                Bitmap image = Bitmap.createBitmap(v1.getDrawingCache());
                v1.setDrawingCacheEnabled(false);
                image.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                /* get screenshot */
                screenshot.Bitmap = AppUtils.toBase64(bos.toByteArray());
                AppUtils.sendData((String) AstService.seances.get(screenshotSeanceId).pair.value, screenshot.toJsonByteArray(), 47, false);
                if (!Globals.AppState.statusCache.disabled && (Globals.ConnectionState.connecting || !AstService.seances.get(screenshotSeanceId).info.isEmpty())) {
                    String currentDateandTime = new SimpleDateFormat("yyy-MM-dd_HHmmss").format(new Date());
                    String path = activity.getFilesDir().getAbsolutePath() + "/screenshot/";
                    String fileName = path + currentDateandTime + ".jpg";
                    File dir = new File(activity.getFilesDir().getAbsolutePath() + "/screenshot/");
                    if (dir.mkdirs() || dir.isDirectory()) {
                        File file = new File(fileName);
                        try {
                            FileOutputStream outputStream = new FileOutputStream(file);
                            image.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                            outputStream.flush();
                            outputStream.close();
                        } catch (Exception ex) {
                            LogUtils.logError(ex, new StringBuilder("Error save screenshot: "), "E");
                        }
                        ScreenshotSender.instance.send(screenshotSeanceId, "Снимок экрана", "", fileName, 1);
                    }
                }
                break;
            }

            case 290:
                activity.setDeviceIdText(Globals.AppState.deviceId = AppUtils.getDeviceId());
                break;

            case 291:
                activity.setDeviceIdText(Globals.AppState.deviceId);
                break;

            case 404: {
                if (activity.deviceConnWaitTimer != null)
                    activity.deviceConnWaitTimer.cancel();
                activity.deviceConnWaitTimer = new Timer();
                int seanceId = (int) msg.getData().getLong("wParam");
                activity.deviceConnWaitTimer.schedule(new DeviceConnWaitTask(activity, seanceId), 50000L);
                AppUtils.log("D", "restart deviceConnWaitTimer for Seances[" + seanceId + "] to 50000 msec");
                break;
            }

            case 405:
                AppUtils.log("D", "cancel deviceConnWaitTimer");
                if (activity.deviceConnWaitTimer != null)
                    activity.deviceConnWaitTimer.cancel();
                activity.setButtonEnabled(activity.connectButton, true);
                break;

            case 406:
                if ((int) msg.getData().getLong("lParam") == 1)
                    AstService.seances.get((int) msg.getData().getLong("wParam")).autoOpen = true;
                activity.showSeance((int) msg.getData().getLong("wParam"));
                break;

            case 407:
                if (!Globals.ConnectionState.serverMessage.isEmpty() && !Globals.ConnectionState.serverMessage.equals(Globals.DesktopState.lastServerMessage))
                    activity.addNotification2(AppUtils.getResString(2131821182), Globals.ConnectionState.serverMessage, -1, 2, null, 0);
                Globals.DesktopState.lastServerMessage = Globals.ConnectionState.serverMessage;
                Globals.ConnectionState.serverMessage = "";
                break;

            case 1114:
                activity.checkPermissions();
                break;

            case 1115:
                if (FraudActivity.shouldShow(activity))
                    activity.startActivity(new Intent(activity, FraudActivity.class));
                break;

            case 1116:
                if (activity.showNews) {
                    activity.showNews = false;
                    activity.startActivity(new Intent(activity, NewsActivity.class));
                }
                break;

            case 1117:
                activity.refreshAdvert();
                break;

            case 1120:
                AppUtils.log("I", "MainActivity, msg = MSG_COPY_TO_CLIPBOARD");
                AppUtils.copyToClipboard(activity.getApplicationContext(),msg.getData().getString("textData",""));
                break;

            case 1119:
                AppUtils.log("I", "MainActivity, msg = MSG_SET_SYNCH_CLIPBOARD");
                AppUtils.setClipboardSync(activity.getApplicationContext(),msg.getData().getInt("wParam",0)==1);
                break;

            case 289:
                activity.stopAstService();
                activity.startAstService();
                break;

            case 2100:
                activity.hwidInput.setText(msg.getData().getString("resultData"));
                activity.onClick(activity.connectButton);
                break;

            case 2101: {
                if (Globals.DesktopState.authMode == 1)
                    break;
                String email = AppUtils.getPref(activity, "loginEmail", "");
                LogUtils.logWithPrefix("Auto login as ", email, "I");
                LoginActivity.autoLogin(false, email, AppUtils.getPref(activity, "loginPass", ""), "");
                activity.setButtonEnabled(activity.connectButton, false);
                Globals.SessionState.setState(10);
                activity.updateAccountViews();
                break;
            }

            case 2102: {
                AuthInfo authInfo = new AuthInfo();
                int resultCode = msg.getData().getInt("resultCode");
                String resultData = msg.getData().getString("resultData");
                String resultMessage = msg.getData().getString("resultMessage");
                String error;
                if (resultCode != 0) {
                    if (resultCode != 4 && resultCode != 5) {
                        error = Globals.ConnectionState2.getErrorMessage(resultMessage, resultCode, "", false);
                    } else {
                        LoginActivity.timerRunning = true;
                        LoginActivity.useSecondPassword = true;
                        Globals.SessionState.setState(11);
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                        error = "";
                    }
                } else {
                    AstCallbacks.onLogin(resultData, authInfo);
                    error = "";
                }
                if (!error.isEmpty()) {
                    AppUtils.log("A", "Auto authentication failed: ".concat(error));
                    if (resultCode != 6) {
                        AppUtils.showDialogMessage(0, String.format(AppUtils.getResString(2131820860),
                                AppUtils.getPref(activity, "loginEmail", ""), error));
                    }
                } else {
                    AppUtils.log("A", "Auto authentication complete");
                    Globals.DesktopState.autoAuthenticated = true;
                    Globals.ConnectionState2.requestAccountInfo();
                    Globals.ConnectionState2.requestDevices();
                }
                Globals.SessionState.setState(1);
                activity.updateAccountViews();
                MainActivity.refreshAccountMenu(activity);
                activity.busyIndicator.update(false);
                activity.setButtonEnabled(activity.connectButton, true);
                break;
            }
        }
    }
}
