package ru.sylenix.assistant;

import android.view.View;

/**
 * Этот класс слушает нажатия на элементы интерфейса MainActivity
 */
public final class MainClickListener implements  View.OnClickListener {
    /** Окно, для которого созданы обработчики событий с элементов интерфейса */
    public final MainActivity activity;
    /** Режим работы слушателя */
    public final int mode;

    /**
     * Конструктор
     *
     * @param mode Режим работы слушателя
     * @param activityInstance Окно, для которого созданы обработчики событий с элементов интерфейса
     */
    public MainClickListener(MainActivity activityInstance, int mode){
        this.mode = mode;
        this.activity = activityInstance;
    }
    /**
     * Вызывается, когда пользователь нажимает на элемент интерфейса
     *
     * @param v Нажатый элемент интерфейса
     */
    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                activity.onConnectionClick(v);
                break;
            case 1:
                activity.onClick(v);
                break;
            case 2:
                activity.onUpdateClick(v);
                break;
            case 3:
                activity.onDevicesClick(v);
                break;
            case 4:
                activity.onLoginClick(v);
                break;
            default:
                activity.onSettingsClick(v);
                break;
        }
    }
}
