package app.core;

/** Protocol flags of a seance, from the build number of the peer. */
public final class ProtocolFlags
{
   // the peer speaks wide (UTF-16) names
   public boolean wideNames;
   // the peer takes binary file packets
   public boolean binaryFiles;
}
