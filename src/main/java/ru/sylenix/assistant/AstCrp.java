package ru.sylenix.assistant;

import ru.sylenix.assistant.classes.AstCrpParam;
import ru.sylenix.assistant.classes.AstCrpShareItem;

public abstract class AstCrp
{
    static
    {
        System.loadLibrary("astcrp");
    }

    public static native String getVersion();
    public static native int Encrypt(AstCrpParam param);
    public static native int Decrypt(AstCrpParam param);
    public static native void AddKeys(AstCrpShareItem shareItem);
}
