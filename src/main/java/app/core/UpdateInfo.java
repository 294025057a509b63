package app.core;

public final class UpdateInfo
{
   public String updateServer = "";
}
