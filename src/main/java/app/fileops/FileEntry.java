/*
 * Holds one row of the file list, built from plain values, as a parent-directory ".." link, from a
 * local file's metadata, or from a remote listing's text fields. The state field, set from
 * outside, withholds selection and opening for values 1, 2 and 4. getStem gives the name key that
 * the comparator sorts on.
 */
package app.fileops;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.sylenix.assistant.AstUtils;

public final class FileEntry {
    public boolean directory;
    public final String fullPath;
    public final String label;
    public boolean locked = false;
    public final String name;
    public final Date modified;
    public final long size;
    public int state;
    public NetResource netResource;

    public FileEntry(String name, String label, long size, Date modified, boolean directory, String fullPath) {
        this.directory = directory;
        this.name = name;
        this.label = label;
        this.size = size;
        this.modified = modified;
        this.fullPath = fullPath;
    }

    public final boolean isSelectable() {
        int i = this.state;
        // States 1, 2 and 4 and the ".." entry can be neither checked nor opened; isOpenable
        // repeats this test.
        return (i == 1 || i == 2 || i == 4 || this.label.equals("..")) ? false : true;
    }

    public final boolean isOpenable() {
        int i = this.state;
        return (i == 1 || i == 2 || i == 4 || this.label.equals("..")) ? false : true;
    }

    public final String getStem() {
        String folded = this.label.replace("Ё", "Е").replace("ё", "е");
        try {
            // Cuts at the first dot: "report.tar.gz" gives "report", while ".bashrc" and "README"
            // stay whole.
            return (folded.startsWith(".") || !folded.contains(".")) ? folded : folded.substring(0, folded.indexOf("."));
        } catch (NumberFormatException unused) {
            return folded;
        }
    }

    /**
     * Parent link: a directory of size 0, dated at the moment of creation.
     */
    public FileEntry(String fullPath) {
        this.directory = true;
        this.name = "..";
        this.label = "..";
        this.size = 0L;
        this.modified = new Date();
        this.fullPath = fullPath;
    }

    public FileEntry(String label, String path, boolean locked) {
        // For a path that does not exist, File reports no directory, size 0 and date 0.
        File file = new File(path);
        this.label = label;
        this.directory = file.isDirectory();
        this.fullPath = file.getAbsolutePath();
        this.name = file.getName();
        this.modified = new Date(file.lastModified());
        this.size = file.length();
        this.locked = locked;
    }

    public FileEntry(String name, String size, String date, String attributes, String fullPath) {
        this.name = name;
        this.label = name;
        long parsedSize = 0;
        try {
            parsedSize = Long.parseLong(size);
        } catch (NumberFormatException unused) {
            // an unparsable size is kept as 0
        }
        this.size = parsedSize;
        Date parsedDate;
        // An empty or "0" date becomes the epoch, as does one that fails to parse.
        if (!date.isEmpty() && !date.equals("0")) {
            // The date's length picks the pattern: 8 characters such as "15032024" use ddMMyyyy, 9
            // to 12 add hours and minutes, and more than 12 add seconds.
            String pattern = date.length() > 8 ? "ddMMyyyyHHmm" : "ddMMyyyy";
            if (date.length() > 12) {
                pattern = pattern.concat("ss");
            }
            try {
                parsedDate = new SimpleDateFormat(pattern).parse(date);
            } catch (ParseException e) {
                AstUtils.log("D", "idDateToDateTime error: " + e.getMessage());
                parsedDate = new Date(0L);
            }
        } else {
            parsedDate = new Date(0L);
        }
        this.modified = parsedDate;
        // Any D in the attribute text, in either case, marks a directory.
        this.directory = attributes.toUpperCase().contains("D");
        this.fullPath = fullPath;
    }
}
