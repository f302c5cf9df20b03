/*
 * Abstract read-only view of a listing entry: its size, modification time, directory flag, name,
 * sort key, MIME type, extension and info text.
 */
package com.android.mixplorer;

public abstract class FileInfoBase {
   public abstract long getSize();

   public abstract long getModifiedTime();

   public abstract boolean isDirectory();

   public abstract String getFileName();

   public abstract String getSortKey();

   public abstract String getMimeType();

   public abstract String getExtension();

   public abstract String getInfo();
}
