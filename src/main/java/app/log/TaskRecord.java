package app.log;

/** One row of the tasks2 queue (LogDatabase.fromCursor), as LogSender posts it. */
public final class TaskRecord {
    public int id;
    public int type;
    public String sessionId = "";
    public String dateTime = "";
    public String masterHid = "";
    public String slaveHid = "";
    public int masterUserId;
    public int slaveUserId;
    public String category = "";
    public String detail = "";
    public String file = "";
    public int fileType;
}
