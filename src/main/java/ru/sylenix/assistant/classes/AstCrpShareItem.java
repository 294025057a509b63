package ru.sylenix.assistant.classes;

import androidx.annotation.Keep;

@Keep
public class AstCrpShareItem {

    @Keep
    public String  Hwid;
    @Keep
    public String  EncKey;
    @Keep
    public String  DecKey;
    @Keep
    public int     EcryptAlgorithm;
    @Keep
    public int     DecryptAlgorithm;

    public AstCrpShareItem() {  }
}
