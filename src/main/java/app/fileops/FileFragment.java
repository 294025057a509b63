package app.fileops;

public final class FileFragment {
   public byte[] data;
   public String error = "";
   public int chunkCount;
   public long offset = 0L;
   public long totalSize = 0L;
   public long chunkSize = 102400L;
   public String path;
   public boolean complete = false;
}
