package ru.sylenix.assistant;

import android.content.DialogInterface;

import app.action.CodeAction;
import app.core.Connection;
import app.core.Seance;

/**
 * Класс, обрабатывающий ответ на диалоговое окно подтверждения удаления сеанса
 */
public final class SeanceDeleteListener implements  DialogInterface.OnClickListener{
    /** Окно, для которого созданы обработчики событий с элементов интерфейса */
    public final MainActivity activity;
    /**  Сеанс */
    public final Seance seance;
    /** Индекс сеанса в списке */
    public final int index;
    /** Режим работы слушателя */
    public final int mode;
    /**
     * Конструктор
     *
     * @param mode Режим работы слушателя
     * @param activityInstance Окно, для которого созданы обработчики событий с элементов интерфейса
     * @param seance    Сеанс
     * @param index    Индекс сеанса в списке
     */
    public SeanceDeleteListener(MainActivity activityInstance, Seance seance, int index, int mode){
        this.mode = mode;
        this.activity = activityInstance;
        this.seance = seance;
        this.index = index;
    }
    /**
     * Вызывается, когда пользователь делает выбор в диалоговом окне
     *
     * @param dialog Диалоговое окно
     * @param which  Выбор
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            default: {
                dialog.dismiss();//Закрываем диалоговое окно
                Connection.onConnectionFailed((String) seance.pair.hwid, activity.getResources().getString(R.string.closeAppQues), true, false);//Закрываем сеанс
                AstService.seances.delete(index);//Удаляем сеанс
                AstUtils.sendToHandler(1, new CodeAction(2), 405, 0);
                break;
            }
        }
    }
}
