package ru.sylenix.assistant;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import app.core.Seance;

public class ViewActivity extends ui.BaseActivity {
    /** Количество активных экземпляров */
    public static int activeCount;
    /** Текущий экземпляр окна */
    public static ViewActivity current;
    /** Поле, в которое выводится текст сообщения */
    public TextView messageView;
    /** Индекс сеанса в списке активных сеансов */
    public int seanceId;
    /**
     * Обрабатывает нажатие на стрелку "Назад"
     *
     * @param item Нажатие
     * @return Обработано ли событие
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Создание окна
     *
     * @param savedInstanceState Состояние
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(R.layout.activity_view);
        messageView = findViewById(R.id.messageView);
        AstUtils.applyWindowStyle(this,R.string.AppEventsTitle,true);
        Intent intent = getIntent();
        seanceId = intent.getIntExtra("seanceId",-1);
        if ((seanceId < 0) ||(seanceId > AstService.seances.items.size()-1)){
            messageView.setText("Ошибка: недопустимый идентификатор сеанса");
        } else {
            Seance seance = AstService.seances.get(seanceId);
            if (seance == null) {
                messageView.setText("Ошибка: сеанс не найден");
                return;
            }
            final String message =  TextUtils.join("<br>", seance.messages);
            if (seanceId > -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    messageView.setText(ui.HtmlHelper.fromHtml(message));
                } else {
                    messageView.setText(Html.fromHtml(message));
                }
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        activeCount--;
    }
    @Override
    public void onResume() {
        super.onResume();
        activeCount++;
    }
}
