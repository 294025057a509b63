package app.fileops;

public final class NetResource {
   public long dwUsage;
   public long dwScope;
   public long dwDisplayType;
   public long dwType;
   public String lpProvider;
   public String lpLocalName;
   public String lpRemoteName;
}
