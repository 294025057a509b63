package ru.sylenix.assistant.messages;

/**
 * Mutable holder for one fragment. rec, recW and set_rec copy field by field and share Data by
 * reference.
 */
public class FileFragmentData {
    public String Command;
    public String e_info;
    public String PANEL_ID;
    public String hwid_From;
    public String hwid_To;
    public String FileName_From;
    public String FileName_To;
    public int[] Data;
    public String MimeData;
    public long FullSize;
    public long ReqSize;
    public long ResSize;
    public long Offset;
    public long Count;
    public boolean FileDone;
    public boolean IsFolder;
    public String ulMessage;
    public String slMessage;

    /**
     * Resets every field except MimeData.
     */
    public void Clear() {
        Command="";
        e_info="";
        PANEL_ID="";
        hwid_From="";
        hwid_To="";
        FileName_From="";
        FileName_To="";
        // Holds one zero element, not an empty array, so a cleared fragment packs a 1-byte Data
        // block.
        Data=new int[1];
        FullSize=0;
        ReqSize=0;
        ResSize=0;
        Offset=0;
        Count=0;
        FileDone=false;
        IsFolder=false;
        ulMessage="";
        slMessage="";
    }

    /**
     * Shallow copy: the returned record shares the Data array with this object.
     */
    public TcmFileFragment rec() {
        TcmFileFragment r=new TcmFileFragment();
        r.Command=Command;
        r.e_info=e_info;
        r.PANEL_ID=PANEL_ID;
        r.hwid_From=hwid_From;
        r.hwid_To=hwid_To;
        r.FileName_From=FileName_From;
        r.FileName_To=FileName_To;
        r.Data=Data;
        r.MimeData=MimeData;
        r.FullSize=FullSize;
        r.ReqSize=ReqSize;
        r.ResSize=ResSize;
        r.Offset=Offset;
        r.Count=Count;
        r.FileDone=FileDone;
        r.IsFolder=IsFolder;
        r.ulMessage=ulMessage;
        r.slMessage=slMessage;
        return r;
    }

    /**
     * Also a shallow copy. The codec never writes MimeData, so it does not survive packing.
     */
    public TcmFileFragmentW recW() {
        TcmFileFragmentW r=new TcmFileFragmentW();
        r.Command=Command;
        r.e_info=e_info;
        r.PANEL_ID=PANEL_ID;
        r.hwid_From=hwid_From;
        r.hwid_To=hwid_To;
        r.FileName_From=FileName_From;
        r.FileName_To=FileName_To;
        r.Data=Data;
        r.MimeData=MimeData;
        r.FullSize=FullSize;
        r.ReqSize=ReqSize;
        r.ResSize=ResSize;
        r.Offset=Offset;
        r.Count=Count;
        r.FileDone=FileDone;
        r.IsFolder=IsFolder;
        r.ulMessage=ulMessage;
        r.slMessage=slMessage;
        return r;
    }

    /**
     * Overwrites every field, MimeData included; r's Data array is shared, not copied.
     */
    public void set_rec(TcmFileFragmentW r) {
        Command=r.Command;
        e_info=r.e_info;
        PANEL_ID=r.PANEL_ID;
        hwid_From=r.hwid_From;
        hwid_To=r.hwid_To;
        FileName_From=r.FileName_From;
        FileName_To=r.FileName_To;
        Data=r.Data;
        MimeData=r.MimeData;
        FullSize=r.FullSize;
        ReqSize=r.ReqSize;
        ResSize=r.ResSize;
        Offset=r.Offset;
        Count=r.Count;
        FileDone=r.FileDone;
        IsFolder=r.IsFolder;
        ulMessage=r.ulMessage;
        slMessage=r.slMessage;
    }

    /**
     * Same as the overload above, taking a TcmFileFragment.
     */
    public void set_rec(TcmFileFragment r) {
        Command=r.Command;
        e_info=r.e_info;
        PANEL_ID=r.PANEL_ID;
        hwid_From=r.hwid_From;
        hwid_To=r.hwid_To;
        FileName_From=r.FileName_From;
        FileName_To=r.FileName_To;
        Data=r.Data;
        MimeData=r.MimeData;
        FullSize=r.FullSize;
        ReqSize=r.ReqSize;
        ResSize=r.ResSize;
        Offset=r.Offset;
        Count=r.Count;
        FileDone=r.FileDone;
        IsFolder=r.IsFolder;
        ulMessage=r.ulMessage;
        slMessage=r.slMessage;
    }
}
