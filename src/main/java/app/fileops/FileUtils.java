package app.fileops;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Objects;

import app.compat.SystemServices;
import app.core.FileManagerSettings;
import app.result.HashDiff;
import app.json.JsonBuilder;
import prefs.PreferencesUtils;
import app.text.Texts;

import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.R;
import ru.sylenix.assistant.messages.FilenameJsonMessage;

public abstract class FileUtils {
   public static boolean cancelled;
   public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyyHHmmss");

   // MD5 of every chunk of the file, 16 bytes per chunk
   public static int[] computeFileHashes(FileFragment fragment) {
      try {
         File file = new File(fragment.path);
         RandomAccessFile input = new RandomAccessFile(file, "r");
         int chunkSize = (int) fragment.chunkSize;
         fragment.chunkCount = (int) Math.ceil((double) file.length() / chunkSize);
         byte[] hashes = new byte[fragment.chunkCount * 16];
         MessageDigest digest = MessageDigest.getInstance("MD5");
         fragment.offset = 0L;
         byte[] chunk = new byte[chunkSize];
         digest.reset();
         long position = 0L;
         int hashOffset = 0;
         for (int i = 0; i < fragment.chunkCount; i++) {
            input.seek(position);
            input.read(chunk);
            digest.reset();
            digest.update(chunk);
            System.arraycopy(digest.digest(), 0, hashes, hashOffset, 16);
            hashOffset += 16;
            position += chunkSize;
         }
         return AstUtils.toUnsignedIntArray(hashes);
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return new int[0];
      }
   }

   public static HashDiff compareHashes(int[] hashes, int[] otherHashes, long blockSize, int blockCount, int otherBlockCount) {
      HashDiff diff = new HashDiff(3);
      diff.offsets = new long[Math.max(blockCount, otherBlockCount)];
      int length = hashes.length;
      int otherLength = otherHashes.length;
      long blockOffset = 0L;
      // afterwards hashes is the shorter list and otherHashes the longer one
      if (length >= otherLength) {
         int[] swap = otherHashes;
         otherHashes = hashes;
         hashes = swap;
      }

      int position = 0;
      int block = 0;
      while (position < hashes.length) {
         ((long[]) diff.offsets)[block] = -1L;
         for (int i = 0; i < 16; i++) {
            int index = position + i;
            if (otherHashes[index] != hashes[index]) {
               ((long[]) diff.offsets)[block] = blockOffset;
               diff.diffs = true;
               break;
            }
         }
         position += 16;
         blockOffset += blockSize;
         block++;
      }

      // blocks present only in the longer list always differ
      while (position < otherHashes.length) {
         ((long[]) diff.offsets)[block] = blockOffset;
         diff.diffs = true;
         position += 16;
         blockOffset += blockSize;
         block++;
      }

      return diff;
   }

   public static String deleteFile(String path) {
      String fullPath = AstUtils.ensureTrailingSeparator(path);
      File file = new File(fullPath);
      if (!file.exists()) {
         return "";
      }
      try {
         deleteRecursively(file);
         return "";
      } catch (Exception e) {
         return e.getMessage();
      }
   }

   public static void deleteRecursively(File file) throws Exception {
      File[] children = file.listFiles();
      if (children != null) {
         for (File child : children) {
            deleteRecursively(child);
         }
      }

      if (!file.delete()) {
         throw new Exception(AstUtils.getResString(R.string.fm_delete_failed));
      }
   }

   public static String collectCopyEntries(MessageBatch batch) {
      FilenameJsonMessage[] messages = batch.messages;
      if (messages.length == 0) {
         return "";
      }
      JsonBuilder builder = new JsonBuilder(10);
      batch.totalSize = 0L;
      for (FilenameJsonMessage message : messages) {
         File file = new File(message.Filename);
         if (file.exists()) {
            if (!file.isDirectory() && AstUtils.matchesPattern(file.getName(), batch.fileMask)) {
               builder.append(describeFileStat(file, false));
               batch.totalSize = file.length() + batch.totalSize;
               builder.append(describeCopyEntry(file));
            } else {
               if (file.listFiles() != null) {
                  File[] children = file.listFiles();
                  Objects.requireNonNull(children);
                  if (children.length != 0) {
                     ArrayList list = listFilesRecursive(new File(message.Filename), true);
                     int size = list.size();
                     for (int i = 0; i < size; i++) {
                        File child = (File) list.get(i);
                        if (!child.isDirectory() && AstUtils.matchesPattern(child.getName(), batch.fileMask)) {
                           builder.append(describeFileStat(child, false));
                           batch.totalSize = child.length() + batch.totalSize;
                        }
                        if (child.isDirectory() && !hasFiles(child)) {
                           builder.append(describeFileStat(child, true));
                        }
                     }
                  } else {
                     builder.append(describeFileStat(file, true));
                  }
               } else {
                  builder.append(describeFileStat(file, true));
               }
               builder.append(describeCopyEntry(file));
            }
         }
      }
      builder.build(batch.ansi);
      return (String) builder.content;
   }

   public static String renameToBadCopy(String path) {
      try {
         File file = new File(path);
         String parent = file.getParent() + File.separator;
         String name = file.getName();
         String badName = (name.length() > 248 ? name.substring(0, 246) : name) + ".badcopy";
         String badPath = parent + badName;
         boolean exists;
         try {
            exists = new File(badPath).exists();
         } catch (Exception e) {
            Log.w(e.getMessage(), e);
            exists = false;
         }
         if (!exists) {
            return renameFile(path, parent + badName);
         }
         for (int i = 1; badName.length() + String.valueOf(i).length() <= 256; i++) {
            String numberedPath = parent + badName + i;
            boolean numberedExists;
            try {
               numberedExists = new File(numberedPath).exists();
            } catch (Exception e) {
               Log.w(e.getMessage(), e);
               numberedExists = false;
            }
            if (!numberedExists) {
               return renameFile(path, parent + badName + i);
            }
         }
         return "Превышена максимальная длина имени файла";
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return e.getMessage();
      }
   }

   // true if the tree contains a file or a non-empty directory
   public static boolean hasFiles(File directory) {
      File[] children = directory.listFiles();
      if (children != null) {
         for (File child : children) {
            if (!child.isDirectory() || hasFiles(child)) {
               return true;
            }
         }
      }
      return false;
   }

   public static boolean ensureDirectory(String path) {
      File file = new File(path);
      if (file.exists()) {
         return true;
      }
      return file.mkdirs();
   }

   public static CopySettings loadCopySettings() {
      CopySettings settings = new CopySettings();
      settings.compareFiles = false;
      settings.checkFiles = false;
      long limit = 0L;
      settings.checkSizeLimit = 0L;
      SharedPreferences preferences = PreferencesUtils.getPreferences(AstUtils.appContext);
      settings.compareFiles = preferences.getBoolean("pref_fmDontCompareFiles", false);
      settings.checkFiles = preferences.getBoolean("pref_fmDontCheckFiles", false);
      String fileSize = preferences.getString("pref_fmFileSize", "5");
      Objects.requireNonNull(fileSize);
      int fileSizeIndex = Integer.parseInt(fileSize);
      if (settings.checkFiles) {
         switch (fileSizeIndex) {
            case 0:
               limit = 2147483647L;
               break;
            case 1:
               limit = 104857600L;
               break;
            case 2:
               limit = 524288000L;
               break;
            case 3:
               limit = 1073741824L;
               break;
            case 4:
               limit = 2147483648L;
               break;
            case 5:
               limit = 3221225472L;
               break;
            default:
               break;
         }
      }
      settings.checkSizeLimit = limit;
      FileManagerSettings.fileSizeInBytes = preferences.getBoolean("fileSizeInBytes", false);
      return settings;
   }

   public static String[] describeCopyEntry(File file) {
      return new String[]{"=" + file.getAbsolutePath(), "0", "0", "0"};
   }

   public static int[] newZeroHashes() {
      return new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   }

   public static String getExternalStoragePath(Context context) {
      if (Build.VERSION.SDK_INT < 30) {
         StorageManager storageManager = (StorageManager) context.getSystemService("storage");

         try {
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getPath = volumeClass.getMethod("getPath");
            Method isRemovable = volumeClass.getMethod("isRemovable");
            Object volumes = getVolumeList.invoke(storageManager);
            int length = Array.getLength(volumes);

            for (int i = 0; i < length; i++) {
               Object volume = Array.get(volumes, i);
               String volumePath = (String) getPath.invoke(volume);
               Object removable = isRemovable.invoke(volume);
               if (removable == null) {
                  return "";
               }
               if ((Boolean) removable) {
                  return volumePath;
               }
            }

            return "";
         } catch (Exception e) {
            Log.w(e.getMessage(), e);
            AstUtils.log("E", "Exception in getExternalStoragePath");
            return "";
         }
      }
      try {
         for (StorageVolume volume : ((StorageManager) SystemServices.getStorageManager(AstUtils.appContext)).getStorageVolumes()) {
            if (volume.isRemovable() && volume.getDirectory() != null && volume.getDirectory().canRead()) {
               return volume.getDirectory().getAbsolutePath();
            }
         }
         return "";
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return "";
      }
   }

   public static byte[] buildListingBytes(File directory, boolean ansi, boolean recursive) {
      JsonBuilder builder = new JsonBuilder(10);
      ArrayList list = listFilesRecursive(directory, recursive);
      int size = list.size();
      for (int i = 0; i < size; i++) {
         builder.put("", describeFile((File) list.get(i)));
      }

      builder.put("", "..", "", "0", "0", "-d", "0", "0", "..", "0");
      builder.build(ansi);
      return ((String) builder.content).getBytes();
   }

   public static String[] describeFile(File file) {
      String[] row = new String[9];
      String name = file.getName();
      int attributes = 0;
      row[0] = name;
      int dotIndex = name.lastIndexOf(".");
      String flags = "";
      row[1] = -1 == dotIndex || dotIndex == 1 ? "" : name.substring(dotIndex + 1);
      row[2] = String.valueOf(file.length());
      row[3] = DATE_FORMAT.format(file.lastModified());
      if (file.isDirectory()) {
         flags = "-d";
         attributes = 16;
      }

      if (file.isHidden()) {
         flags = Texts.concat(flags, "-h");
         attributes += 2;
      }

      row[4] = flags;
      row[5] = "0";
      row[6] = "0";
      row[7] = file.getAbsolutePath();
      row[8] = String.valueOf(attributes);
      return row;
   }

   public static String[] describePath(String path) {
      return describeFile(new File(path));
   }

   public static String[] describeFileStat(File file, boolean appendSeparator) {
      String[] row = new String[4];
      row[0] = file.getAbsolutePath();
      if (appendSeparator) {
         row[0] = row[0] + File.separator;
      }
      if (!file.isDirectory()) {
         row[1] = String.valueOf(file.length());
      } else {
         row[1] = "0";
      }

      row[2] = DATE_FORMAT.format(file.lastModified());
      // Unix mode bits for a directory or a regular file
      if (file.isDirectory()) {
         row[3] = "16895";
         return row;
      }
      row[3] = "33188";
      return row;
   }

   public static ArrayList listFilesRecursive(File directory, boolean recursive) {
      ArrayList list = new ArrayList<>();
      File[] children = directory.listFiles();
      if (children != null) {
         for (File child : children) {
            if (child.isDirectory()) {
               if (recursive) {
                  list.add(child);
                  list.addAll(listFilesRecursive(child, true));
               } else {
                  list.add(child);
               }
            } else {
               list.add(child);
            }
         }
      }

      return list;
   }

   public static void readFileFragment(FileFragment fragment) {
      try {
         RandomAccessFile input = new RandomAccessFile(new File(fragment.path), "r");
         long size = Math.min(fragment.totalSize, fragment.chunkSize);
         int length = (int) size;
         byte[] bytes = new byte[length];
         input.seek(fragment.offset);
         int read = input.read(bytes);
         if (read >= 0 && size > read) {
            fragment.data = new byte[read];
            System.arraycopy(bytes, 0, fragment.data, 0, read);
            return;
         }
         fragment.data = new byte[length];
         System.arraycopy(bytes, 0, fragment.data, 0, length);
      } catch (Exception e) {
         AstUtils.log("E", "readFileFrag() error: " + e.getMessage());
         Log.w(e.getMessage(), e);
         fragment.error = e.getMessage();
      }
   }

   public static String renameFile(String source, String target) {
      try {
         if (!new File(source).renameTo(new File(target))) {
            return "При переименовании файла произошла ошибка, возможно отсутствуют права записи";
         }
         return "";
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return e.getMessage();
      }
   }

   public static String parentPath(String path, boolean windowsPath) {
      if (windowsPath) {
         return path.substring(0, path.lastIndexOf("\\"));
      }
      int index = path.lastIndexOf("/");
      return index == 0 ? "/" : path.substring(0, index);
   }

   public static boolean writeFileFragment(FileFragment fragment) {
      try {
         File file = new File(fragment.path);
         File parentFile = file.getParentFile();
         boolean complete = true;
         boolean created;
         if (parentFile != null && !file.getParentFile().exists()) {
            created = file.getParentFile().mkdirs();
         } else {
            created = true;
         }
         if (!created) {
            throw new Exception("Не удалось создать папку " + file.getParent());
         }
         RandomAccessFile output = new RandomAccessFile(fragment.path, "rw");
         output.seek(fragment.offset);
         output.write(fragment.data);
         if (fragment.totalSize > fragment.offset + fragment.data.length) {
            complete = false;
         }
         fragment.complete = complete;
         // the last fragment cuts off anything left from an older, longer file
         if (complete) {
            output.getChannel().truncate(fragment.offset + fragment.data.length);
         }
         return created;
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         fragment.error = e.getMessage();
         return false;
      }
   }
}
