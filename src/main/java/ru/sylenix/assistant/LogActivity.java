package ru.sylenix.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.sylenix.assistant.MessageHandler;
import ui.BaseActivity;

// активити с просмотром лога
public class LogActivity extends BaseActivity implements View.OnTouchListener {

    public static MessageHandler handler;
    public static LogActivity instance;
    public float textScale = 1f;
    public float baseTextSize;
    public int pinchStartDistance;
    public EditText logView;

    public static int pointerDistance(MotionEvent e) {
        int dx = (int) (e.getX(0) - e.getX(1));
        int dy = (int) (e.getY(0) - e.getY(1));
        return (int) Math.sqrt(dy * dy + dx * dx);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_log);
        logView = findViewById(R.id.logText);
        logView.setMovementMethod(new ScrollingMovementMethod());
        AstUtils.applyWindowStyle(this, R.string.log_title, true);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // добавляем пункт меню
        menu.add(0, 1, 0, R.string.log_share);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                Intent sendIntent = AstUtils.createShareIntent(getResources().getString(R.string.log_title), logView.getText().toString());
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.log_send_chooser)));
                break;
            case android.R.id.home:
                finish();
                return true;
            default:
                Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onResume() {
        handler = new MessageHandler(this, 12);
        AstUtils.log("", "View log");
        try {
            String sdcardDir = AppState.logDir;
            sdcardDir += "/AstCln";
            SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd_");
            Date curDate = new Date();
            String fileName = sdcardDir + formatter.format(curDate);
            fileName += android.os.Process.myPid();
            FileInputStream is = new FileInputStream(fileName + ".log");
            InputStreamReader inputReader = new InputStreamReader(is);
            BufferedReader buffReader = new BufferedReader(inputReader);
            String line;
            StringBuilder text = new StringBuilder();
            while ((line = buffReader.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }
            is.close();
            logView.setText(text.toString());
        } catch (Throwable e) {
            Log.w(e.getMessage(), e);
            String msg = "Log.onResume: " + e.getLocalizedMessage();
            AstUtils.log("", msg);
        }
        // обработчик нажатий
        logView.setOnTouchListener(this);
        logView.setTextSize(textScale + 10);
        super.onResume();
    }

    // новые записи лога: экран перечитывает файл
    public final void onHandlerMessage(android.os.Message msg) {
        recreate();
    }

    // обработчик событий pinch
    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        if (e.getPointerCount() == 2) {
            if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                pinchStartDistance = pointerDistance(e);
                baseTextSize = textScale;
            } else {
                float pinchScale = (float) Math.pow(2, (pointerDistance(e) - pinchStartDistance) / 150.0f);
                textScale = Math.min(1024.0f, Math.max(0.1f, baseTextSize * pinchScale));
                logView.setTextSize(textScale + 10);
            }

        } else {
            v.performClick();
        }
        return true;
    }

}
