package ru.sylenix.assistant;

import android.content.DialogInterface;

import app.util.Logger;

/**
 * Класс, обрабатывающий ответ на приглашение к совместной работе
 */
public final class InviteResponseListener implements  DialogInterface.OnClickListener{
    /** Режим работы слушателя */
    public final int mode;
    /** ID приглашения */
    public final String inviteId;
    /** Приглашающий пользователь */
    public final String inviter;
    /**
     * Конструктор
     *
     * @param mode      Режим работы слушателя
     * @param inviteId  ID приглашения
     * @param inviter Приглашающий пользователь
     */
    public InviteResponseListener(int mode,String inviteId,String inviter){
        this.mode = mode;
        this.inviteId = inviteId;
        this.inviter = inviter;
    }
    /**
     * Вызывается, когда пользователь делает выбор в диалоговом окне
     *
     * @param dialog Диалоговое окно
     * @param which  Выбор
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
                if (mode == 0) {
                    dialog.dismiss();
                    AppState.inviteAcceptRequestId = AstUtils.generateGuid();
                    AstUtils.callIdSrvFunc(45, AppState.deviceId + "\u0003" + inviteId, AppState.inviteAcceptRequestId);
                    AstUtils.callIdSrvFunc(55, inviter + "",  "");
                    Logger.logInfo(new StringBuilder("Invite ").append(inviter), " accepted", "");
                } else {
                    dialog.dismiss();
                    AppState.inviteDeclineRequestId = AstUtils.generateGuid();
                    AstUtils.callIdSrvFunc(46, AppState.deviceId + "\u0003" + inviteId + "" , AppState.inviteDeclineRequestId);
                    AstUtils.callIdSrvFunc(55, inviter + "", "");
                    Logger.logInfo(new StringBuilder("Invite ").append(inviter), " declined", "");
                }
    }
}
