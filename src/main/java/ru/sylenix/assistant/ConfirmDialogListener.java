package ru.sylenix.assistant;

import android.content.DialogInterface;

import app.core.Connection;

/**
 * Класс, обрабатывающий ответ на диалоговое окно подтверждения
 */
public final class ConfirmDialogListener implements  DialogInterface.OnClickListener{
    /** Режим работы слушателя */
    public final int mode;
    /** Цель (сеанс) */
    public final int target;
    /**
     * Конструктор
     *
     * @param target Цель
     * @param mode Режим работы слушателя
     */
    public ConfirmDialogListener(int target, int mode){
        this.mode = mode;
        this.target = target;
    }
    /**
     * Вызывается, когда пользователь делает выбор в диалоговом окне
     *
     * @param dialog Диалоговое окно
     * @param which  Выбор
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
                if (mode ==0){
                    dialog.dismiss();//Закрываем диалоговое окно
                    Connection.applyAccessDecision(target,true);
                } else {
                    dialog.dismiss();//Закрываем диалоговое окно
                    Connection.applyAccessDecision(target,false);
                }
        }
    }
