package app.fileops;

/**
 * The file manager's copy settings: compare files before copying, check them after copying, and
 * check only files smaller than checkSizeLimit.
 */
public final class CopySettings {
    public boolean compareFiles;
    public boolean checkFiles;
    public long checkSizeLimit;
}
