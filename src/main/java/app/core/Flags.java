package app.core;

/** Protocol flags of a seance, from the build number of the peer. */
public final class Flags
{
   // the peer speaks wide (UTF-16) names
   public boolean active;
   // the peer takes binary file packets
   public boolean locked;
}
