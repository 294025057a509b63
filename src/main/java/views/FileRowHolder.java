package views;

/**
 * Views of one row of the file list (FileListAdapter): CheckBox, TextView name/size/date,
 * ImageView icon/arrow, RelativeLayout row.
 */
public final class FileRowHolder {
    public Object checkBox;
    public Object nameView;
    public Object sizeView;
    public Object dateView;
    public Object iconView;
    public Object arrowView;
    public Object rowLayout;
}
