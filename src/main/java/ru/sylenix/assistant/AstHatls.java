package ru.sylenix.assistant;

public abstract class AstHatls
{
    static
    {
        System.loadLibrary("hatls");
    }
    public static native String getVersion();
}
