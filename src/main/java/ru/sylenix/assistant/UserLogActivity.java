package ru.sylenix.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.sylenix.assistant.MessageHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class UserLogActivity extends ui.BaseActivity {
    public TextView logView;
    public TextView emptyView;

    public static String hwid = "";

    public static MessageHandler logRefresher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_log);
        logView = findViewById(R.id.logView);
        logView.setMovementMethod(new ScrollingMovementMethod());
        emptyView = findViewById(R.id.emptyView);
        Intent intent = getIntent();
        hwid = intent.getStringExtra("activityHwid");
        AstUtils.applyWindowStyle(this,R.string.AppEventsTitle,true);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        menu.add(0, 1, 0, R.string.log_share);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case 1:
                startActivity(Intent.createChooser(AstUtils.createShareIntent(getResources().getString(R.string.AppEventsTitle), logView.getText().toString()), getResources().getString(R.string.sysInfoSend)));
                break;
            case android.R.id.home:
                finish();
                return true;
            default:
                Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onContextItemSelected(item);
    }

// new events in the user log: the screen reads the file again
public void onHandlerMessage(android.os.Message msg) {
    recreate();
}

@Override
public void onResume() {
    super.onResume();
    logRefresher = new MessageHandler(this, 18);

    try {
        File logFile = new File(AppState.userLogFile);
        if (!logFile.exists()) {
            emptyView.setVisibility(View.VISIBLE);//Если файл не создан, значит событий нет
        } else {
            try (FileInputStream fileInputStream = new FileInputStream(logFile);
                 InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                 BufferedReader reader = new BufferedReader(inputStreamReader)) {

                StringBuilder filteredLog = new StringBuilder();
                String line;

                // Фаза 1: Сбор и фильтрация
                while ((line = reader.readLine()) != null) {
                    if (line.indexOf(hwid) == 6) {//Берём только строки, где HWID стоит с 6-й позиции
                        filteredLog.append(line.substring(0, 6) + line.substring(19));//Добавление текстовой строки в конец StringBuilder
                        filteredLog.append("\n");
                    }
                }
				
                // Фаза 2: Обновление интерфейса
                if (filteredLog.toString().trim().isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    logView.setText(filteredLog.toString());
					
                    if (logView.getText().toString().isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    } catch (Throwable e) {
        Log.w(e.getMessage(), e);
    }
}


}
