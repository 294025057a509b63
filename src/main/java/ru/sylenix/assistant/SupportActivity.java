package ru.sylenix.assistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SupportActivity extends LockableActivity {
    public EditText nameInput, mailInput, phoneInput, orgInput, messageInput;
    public TextView fileNameView;
    public ImageButton attachButton;
    public static final int NO_FLAGS = 0;
    public ProgressDialog progressDialog;
    public final String requestHeaders =
            "POST /%D0%B2%D0%BE%D0%BF%D1%80%D0%BE%D1%81_%D0%BE%D1%82%D0%B2%D0%B5%D1%82/Ask HTTP/1.1\n" +
                    "Host: helpdesk.example\n" +
                    "Connection: keep-alive\n" +
                    "Content-Length: %DATA_LENGTH%\n" +
                    "Accept: */*\n" +
                    "X-Requested-With: XMLHttpRequest\n" +
                    "User-Agent: Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.6478.335 YaBrowser/24.7.1.335 (beta) Yowser/2.5 Safari/537.36\n" +
                    "Content-Type: multipart/form-data; boundary=----WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Origin: http://helpdesk.example\n" +
                    "Referer: http://helpdesk.example/%D0%B2%D0%BE%D0%BF%D1%80%D0%BE%D1%81_%D0%BE%D1%82%D0%B2%D0%B5%D1%82\n" +
                    "Accept-Encoding: gzip, deflate\n" +
                    "Accept-Language: ru,en;q=0.9\n\n";

    public final String formFieldsPart =
            "------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Content-Disposition: form-data; name=\"SaveModel.Recipient\"\n\n" +
                    "Support\n" +
                    "------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Content-Disposition: form-data; name=\"SaveModel.Sender\"\n\n" +
                    "%SAVEMODEL.SENDER%\n" +
                    "------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Content-Disposition: form-data; name=\"SaveModel.Email\"\n\n" +
                    "%SAVEMODEL.EMAIL%\n" +
                    "------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Content-Disposition: form-data; name=\"SaveModel.OrgName\"\n\n" +
                    "%SAVEMODEL.ORGNAME%\n" +
                    "------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Content-Disposition: form-data; name=\"SaveModel.Phone\"\n\n" +
                    "%SAVEMODEL.Phone%\n" +
                    "------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Content-Disposition: form-data; name=\"SaveModel.Theme\"\n\n" +
                    "%SAVEMODEL.THEME%\n" +
                    "------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Content-Disposition: form-data; name=\"SaveModel.Message\"\n\n" +
                    "%SAVEMODEL.MESSAGE%\n" +
                    "------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Content-Disposition: form-data; name=\"SaveModel.File\"; filename=\"%SAVEMODEL.FILENAME%\"\n" +
                    "Content-Type: application/octet-stream\n\n";

    public final String file1Part =
            "\n------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Content-Disposition: form-data; name=\"SaveModel.File1\"; filename=\"%SAVEMODEL.FILENAME%\"\n" +
                    "Content-Type: application/octet-stream\n\n";

    public final String emptyFilesPart =
                            "\n------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Content-Disposition: form-data; name=\"SaveModel.File2\"; filename=\"\"\n" +
                    "Content-Type: application/octet-stream\n\n\n" +
                    "------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Content-Disposition: form-data; name=\"SaveModel.File3\"; filename=\"\"\n" +
                    "Content-Type: application/octet-stream\n\n\n" +
                    "------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Content-Disposition: form-data; name=\"SaveModel.File4\"; filename=\"\"\n" +
                    "Content-Type: application/octet-stream\n\n\n" +
                    "------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Content-Disposition: form-data; name=\"SaveModel.LicenseNumber\"\n\n" +
                    "%SAVEMODEL.LICENSENUMBER%\n" +
                    "------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                    "Content-Disposition: form-data; name=\"SaveModel.Agree\"\n\ntrue\n" +
                    "------WebKitFormBoundaryUsbDOfbuLJWQvneF\n" +
                            "Content-Disposition: form-data; name=\"SaveModel.Agree\"\n\nfalse\n" +
                    "------WebKitFormBoundaryUsbDOfbuLJWQvneF--";

   /** Путь к прикрепляемому файлу */
   public String attachedFilePath = "";

    /** Обработчик в основном потоке */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Конструктор
     */
    public SupportActivity() {
        super(1);
    }

    /**
     * Валидация данных
     *
     * @param name  Название поля
     * @param value Значение
     * @return Result of validation
     */
    public static boolean validateNotEmpty(String name, String value) {
        boolean isValid = value.isEmpty() == false;
        if (!isValid) {
            AstUtils.sendStatusError(NO_FLAGS, String.format(AstUtils.getResString(R.string.supportEmpty), name));
        }
        return isValid;
    }

    /**
     * Парсит ответ сервера и извлекает текст из поля "Message"
     *
     * @param response Ответ сервера в формате JSON
     * @return Текст сообщения или сообщение об ошибке
     */
    public static String parseErrorMessage(String response) {
        if (response == null || response.isEmpty()) {
            return "Неизвестная ошибка";
        }

        // Проверяем, содержит ли ответ JSON с полем "Message"
        if (response.contains("\"Message\":")) {
            // Ищем начало значения "Message"
            int messageIndex = response.indexOf("\"Message\":");
            if (messageIndex >= 0) {
                // Пропускаем "Message":
                int startIndex = messageIndex + "\"Message\":".length();
                // Пропускаем пробелы
                String remaining = response.substring(startIndex).trim();

                // Если следующий символ - кавычка, убираем её
                if (remaining.length() > 0 && remaining.charAt(0) == '"') {
                    remaining = remaining.substring(1); // Убираем открывающую кавычку
                }

                // Ищем конец строки (следующую кавычку)
                int endIndex = remaining.indexOf('"');
                if (endIndex >= 0) {
                    String message = remaining.substring(0, endIndex);
                    return message.trim();
                }

                // Если кавычка не найдена, берем все до конца строки
                return remaining.trim();
            }
        }

        // Если не удалось извлечь Message, возвращаем пустую строку
        return "";
    }

    /**
     * Копирует выбранный файл в папку attach
     *
     * @param requestCode Код запроса
     * @param resultCode  Результат
     * @param data        Данные
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 42 && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();

            if (uri != null) {
                String localPath = null;

                try {
                    ensureAttachDir();

                    InputStream in = getContentResolver().openInputStream(uri);
                    if (in != null) {
                        // Получаем имя файла из Uri вместо использования временного
                        String displayName = resolveFileName(uri);
                        String fileName = (displayName != null) ? new File(displayName).getName() : "";
                        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                            fileName = "picked_file";
                        }

                        File outFile = new File(getFilesDir() + "/attach", fileName);
                        FileOutputStream out = new FileOutputStream(outFile);

                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                        out.close();
                        in.close();

                        localPath = outFile.getAbsolutePath();
                    }
                } catch (IOException e) {
                    AstUtils.log("","Copy file error: " + e.getMessage());
                }

                if (localPath != null) {
                    File picked = new File(localPath);
                    attachedFilePath = picked.getAbsolutePath();
                    fileNameView.setText(picked.getName());//Отображаем только имя файла
                    ((View) attachButton.getParent()).setVisibility(View.VISIBLE);
                    AstUtils.log("","Select file: " + picked.getName());
                }
            }
        }
    }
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
        return super.onContextItemSelected(item);
    }

    /**
     * Создаёт папку для загруженных файлов, если её нет
     */
    public void ensureAttachDir() {
        File uploadDir = new File(getFilesDir(), "attach");
        if (!uploadDir.exists()) {
            if (uploadDir.mkdirs()) {
                AstUtils.log("","Create folder: " + uploadDir.getAbsolutePath());
            } else {
                AstUtils.log("", "Error create folder: " + uploadDir.getAbsolutePath());
            }
        }
    }

    /**
     * Получает имя файла из Uri
     *
     * @param uri URI
     * @return Имя
     */
    public String resolveFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        return result;
    }

    /**
     * Создание окна
     *
     * @param savedInstanceState Состояние
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AstUtils.applyWindowStyle(this,R.string.AppSupportTitle,true);

        setContentView(R.layout.activity_support);

        nameInput = findViewById(R.id.supportName);
        mailInput = findViewById(R.id.supportMail);
        phoneInput = findViewById(R.id.supportPhone);
        orgInput = findViewById(R.id.supportOrg);
        messageInput = findViewById(R.id.supportMsg);

        fileNameView = findViewById(R.id.supportFileNameView);
        fileNameView.setOnClickListener(new SupportClickListener(this, 0));

        Button btnSend = findViewById(R.id.supportSend);
        btnSend.setOnClickListener(new SupportClickListener(this, 1));

        attachButton = findViewById(R.id.attachButton);
        attachButton.setOnClickListener(new SupportClickListener(this, 2));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(AstUtils.getResString(R.string.waitText));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        if (Build.VERSION.SDK_INT > 23) {
            progressDialog.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.baseline_loading_24, null));
        }

        nameInput.setText(AstUtils.getSecurePref(this, "SUPP_NAME", ""));
        mailInput.setText(AstUtils.getSecurePref(this, "SUPP_MAIL", ""));
        phoneInput.setText(AstUtils.getSecurePref(this, "SUPP_PHONE", ""));

        AstUtils.clearDirectory(getCacheDir() + "/attach");
    }
}
