/*
 * Keeps pending log tasks in a local SQLite table and hands them to a background LogSender for
 * upload. insertTask writes one row, stamping the time as a UTC "yyyy-MM-ddTHH:mm:ss" string. It
 * then starts a fresh sender thread when the shared NetworkHub sender is not sending. logToServer
 * and logEventByName build event rows (type 1) for a seance from AstService.seances.
 * sendPendingLogs queues the process's daily technical log files from a seance's start date up to
 * now. fromCursor maps a row back into a TaskRecord, which the sender posts and then deletes.
 */
package app.log;

import ru.sylenix.assistant.AppState;

import app.util.Logger;

import ru.sylenix.assistant.NetworkHub;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.sylenix.assistant.AstService;
import ru.sylenix.assistant.AstUtils;

public final class LogDatabase extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper calls onUpgrade when this exceeds the version stored in the file; onUpgrade
     * leaves the schema unchanged.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "assistant.db";

    //Константы, идентификаторы:
    //--------------------------------------------------------
    //таблица tasks2:
    public static final String _ID = "_id"; //уникальный идентификатор записи
    public static final String TASKS_TABLE = "tasks2";

    //поле, содержащее тип задачи
    public static final String TASKS_TYPE = "type";

    //идентификатор сессии, к которой задача принадлежит
    public static final String TASKS_SESSION_ID = "session_id";

    //время создания задачи в utc формате
    public static final String TASKS_DATE_TIME = "date_time";

    //идентификатор Мастера
    public static final String TASKS_MASTER_HID = "master_hid";

    //идентификатор Слейва
    public static final String TASKS_SLAVE_HID = "slave_hid";

    //идентификатор пользователя Мастера
    public static final String TASKS_MASTER_USER_ID = "master_user_id";

    //идентификатор пользователя Слейва
    public static final String TASKS_SLAVE_USER_ID = "slave_user_id";

    //имя категории события
    public static final String TASKS_CATEGORY = "category";

    //описание события
    public static final String TASKS_DETAIL = "detail";

    //файл, прикрепленный как данные
    public static final String TASKS_FILE = "file";

    //тип прикрепляемого файла
    public static final String TASKS_FILE_TYPE = "file_type";
    //--------------------------------------------------------

    public final SQLiteDatabase database;

    /**
     * Opening a writable database in the constructor runs onCreate on first use. The public
     * database field is the handle LogSender queries and deletes through.
     */
    public LogDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION); // создаем объект LogDatabase
        database = getWritableDatabase(); //открываем БД
    }

    // Таблица tasks2:
    private static final String TASKS_TABLE_CREATE =
            "CREATE TABLE " + TASKS_TABLE + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "send_error INTEGER DEFAULT 0, send_error_text TEXT, " + //ошибка отправки
                    TASKS_TYPE + " INTEGER, " +
                    TASKS_SESSION_ID + " TEXT," +
                    TASKS_DATE_TIME + " TEXT," +
                    TASKS_MASTER_HID + " TEXT," +
                    TASKS_SLAVE_HID + " TEXT," +
                    TASKS_MASTER_USER_ID + " TEXT," +
                    TASKS_SLAVE_USER_ID + " TEXT," +
                    TASKS_CATEGORY + " TEXT," +
                    TASKS_DETAIL + " TEXT," +
                    TASKS_FILE + " BLOB," +
                    TASKS_FILE_TYPE + " INT" + ");";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist.
        db.execSQL(TASKS_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The cursor must be positioned on a row that has every listed column, as "select *" gives; a
     * missing column index of -1 makes the read fail. NULL columns read as null strings or 0 ints.
     * Text-typed user id columns are read with getInt.
     */
    public static TaskRecord fromCursor(Cursor c) {
        TaskRecord t = new TaskRecord();
        t.id = c.getInt(c.getColumnIndex(_ID));
        t.category = c.getString(c.getColumnIndex(TASKS_CATEGORY));
        t.dateTime = c.getString(c.getColumnIndex(TASKS_DATE_TIME));
        t.detail = c.getString(c.getColumnIndex(TASKS_DETAIL));
        t.masterHid = c.getString(c.getColumnIndex(TASKS_MASTER_HID));
        t.masterUserId = c.getInt(c.getColumnIndex(TASKS_MASTER_USER_ID));
        t.sessionId = c.getString(c.getColumnIndex(TASKS_SESSION_ID));
        t.slaveHid = c.getString(c.getColumnIndex(TASKS_SLAVE_HID));
        t.slaveUserId = c.getInt(c.getColumnIndex(TASKS_SLAVE_USER_ID));
        t.type = c.getInt(c.getColumnIndex(TASKS_TYPE));
        t.file = c.getString(c.getColumnIndex(TASKS_FILE));
        t.fileType = c.getInt(c.getColumnIndex(TASKS_FILE_TYPE));
        return t;
    }

    /**
     * Runs only when logging is enabled and the seance has a session id. Files are named logDir +
     * "/AstCln" + yyMMdd + "_" + pid + ".log", with the date in the device's default time zone.
     * For pid 1234, that is ".../AstCln<yyMMdd>_1234.log".
     */
    public static void sendPendingLogs(int seanceIndex) {
        // найти старые логи для передачи
        if (!AppState.mb_isLogEnabled)
            return;
        if (AstService.seances.get(seanceIndex).sessionId.isEmpty())
            return;

        String logFilenamePattern = Logger.appendAll(new StringBuilder(), AppState.logDir, "/AstCln");
        String mid = "_" + android.os.Process.myPid() + ".log";
        String filepath = "";
        Date nextDay = new Date();

        // The first pass either finds a file, so the next check breaks, or returns; the body
        // effectively runs once.
        for (int i=1; i < 3; i++)
        {
            if (!filepath.isEmpty())
                break;
            // Лог за конкретный день
            nextDay = new Date(AstService.seances.get(seanceIndex).startDate.getTime());
            filepath = logFilenamePattern + (new SimpleDateFormat("yyMMdd").format(nextDay)) + mid;

            int tries = 0;
            // Steps back one day per miss and gives up after tries exceeds 3. Trace: start day,
            // then one, two, three and four days earlier, for five names in all before filepath is
            // cleared.
            while (!new File(filepath).exists())
            {
                Logger.log("LOG-SEND: searching for ", filepath, "D");
                if (tries>3) {
                    filepath = "";
                    break;
                }
                tries++;
                // One day is 24*60*60*1000 = 86,400,000 ms.
                nextDay = new Date(nextDay.getTime() - 24*60*60*1000);
                filepath = logFilenamePattern + (new SimpleDateFormat("yyMMdd").format(nextDay)) + mid;
            }

            if (filepath.isEmpty())
                return;
        }

        if (!filepath.isEmpty())
        {
            Date todayDate = new Date();

            // nextDay keeps the start date's time of day. Today's file is queued only if that time
            // is earlier than now.
            while (nextDay.compareTo(todayDate)<0) {
                AstUtils.log("D", "LOG_SEND: sending " + filepath);

                File f = new File(filepath);
                // The detail is the file name and the file type is 3. Days with no file are still
                // queued, and the sender posts those as a note without an attachment. An empty
                // error string also comes back when logging is off.
                String err = NetworkHub.logDatabase.logToServer(seanceIndex, "Технический протокол", f.getName(), filepath, 3);
                if (!err.isEmpty()) {
                    AstUtils.log("G", "Не удалось отправить технический протокол "+err);
                }

                // берем следующий день
                if (nextDay.compareTo(todayDate)>0)
                {
                    break;
                }

                // Moves one day forward and rebuilds the name with the same pattern and pid.
                nextDay.setTime(nextDay.getTime()+24*60*60*1000);
                filepath = logFilenamePattern + (new SimpleDateFormat("yyMMdd").format(nextDay)) + mid;
            }
        }
    }

    // создание новой записи, возвращает пустую строку при успехе, иначе текст ошибки
    public String insertTask(
            int type, String sessionId, Date dateTime, String masterHID, String slaveHID,
            int masterUserId, int slaveUserId, String category, String detail, String file,
            int fileType) {
        // Any exception is logged and its message returned in place of the empty success string.
        try {
            ContentValues cv = new ContentValues();
            cv.put(TASKS_TYPE, type);
            cv.put(TASKS_SESSION_ID, sessionId);

            // Two UTC formatters are joined with "T"; for example, 14:05:09 UTC gives "yyyy-MM-dd"
            // + "T14:05:09".
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateStr = sdf.format(dateTime);

            sdf = new SimpleDateFormat("HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timeStr = sdf.format(dateTime);

            String utcstr = dateStr + "T" + timeStr;
            cv.put(TASKS_DATE_TIME, utcstr);

            cv.put(TASKS_MASTER_HID, masterHID);
            cv.put(TASKS_SLAVE_HID, slaveHID);
            cv.put(TASKS_MASTER_USER_ID, masterUserId);
            cv.put(TASKS_SLAVE_USER_ID, slaveUserId);
            cv.put(TASKS_CATEGORY, category);
            cv.put(TASKS_DETAIL, detail);
            cv.put(TASKS_FILE, file);
            cv.put(TASKS_FILE_TYPE, fileType);

            // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so that
            // case still returns "".
            database.insert(TASKS_TABLE, null, cv);

            // A Thread can be started only once, so a new sender is built, reusing the old one's
            // URL. sending is set only inside sendAllTasks, so a sender that has not yet reached
            // it also counts as not sending.
            if (!NetworkHub.logSender.sending) {
                NetworkHub.logSender = new LogSender(NetworkHub.logSender.serverUrl, NetworkHub.logDatabase);
                NetworkHub.logSender.start();
            }
        } catch (Exception e) {
            Log.w(e.getMessage(), e);
            return e.getMessage();
        }

        return "";
    }

    /**
     * Returns "" without inserting when flags.mLogging is off or the seance has no session id.
     * This is a different flag from the one sendPendingLogs checks.
     */
    public String logToServer(int seanceIndex, String category, String detail, String file, int fileType)
    {
        Logger.log("logEventToServer: ", detail, "D");

        if (!AppState.flags.mLogging)
            return "";

        if (AstService.seances.get(seanceIndex).sessionId.isEmpty())
            return "";

        String sessionId = AstService.seances.get(seanceIndex).sessionId;
        Date date = new Date();

        AstUtils.log("D", "Add server log, sessionId = " + sessionId + ", detail = " + detail);

        // тип задачи 1 - событие
        return insertTask(
                1,
                sessionId, date,
                "", "",
                0, 0, category,
                detail, file, fileType
        );
    }

    /**
     * Looks up the active seance by name. A negative index drops the event, and an empty file with
     * type -1 makes the sender post the detail as a plain note.
     */
    public void logEventByName(String from, String category, String detail)
    {
        int seanceIndex = AstService.seances.indexOfActive(from);

        if (seanceIndex<0)
            return;

        logToServer(seanceIndex, category, detail, "", -1);
    }
}
