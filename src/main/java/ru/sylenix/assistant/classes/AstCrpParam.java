package ru.sylenix.assistant.classes;

import androidx.annotation.Keep;

@Keep
public class AstCrpParam {

    @Keep
    public byte[]  InBuf;

    @Keep
    public byte[]  OutBuf;

    @Keep
    public String Hwid;

    public AstCrpParam() {  }
}
