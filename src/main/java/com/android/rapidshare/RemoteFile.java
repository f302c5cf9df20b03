/*
 * Describes one remote entry parsed from a comma-separated line of id, folder and name, plus size,
 * upload seconds and md5 hex for files. The no-argument constructor makes the root entry with id
 * "0".
 */
package com.android.rapidshare;

import android.text.TextUtils;

import com.android.mixplorer.FileInfoBase;

public class RemoteFile extends FileInfoBase
{
    private String fileId, folder, fileName;
    private long size, modifiedTime;
    private String md5;
    private boolean directory;
    
    public RemoteFile() {
        fileId = "0";
    }
    
    public RemoteFile(final String desc, final boolean dir) {
        directory = dir;
        // For example, "5,0,a.txt,1024,60,ab12cd" gives size 1024, modifiedTime 60000 ms and md5
        // ab12cd. Missing columns throw ArrayIndexOutOfBoundsException.
        final String[] bits = desc.trim().split(",");
        fileId = bits[0];
        folder = bits[1];
        fileName = bits[2];
        if (!dir) {
            size = Long.parseLong(bits[3]);
            modifiedTime = Long.parseLong(bits[4]) * 1000;
            md5 = bits[5];
        }
    }
    
    @Override
    public String getSortKey() {
        return TextUtils.isEmpty(fileId) ? "0" : fileId;
    }
    
    @Override
    public String getFileName() {
        return fileName;
    }
    
    @Override
    public boolean isDirectory() {
        return directory;
    }
    
    @Override
    public long getModifiedTime() {
        return modifiedTime;
    }
    
    @Override
    public long getSize() {
        return size;
    }
    
    @Override
    public String getInfo() {
        // Splits the hash after three characters, so ab12cd gives ab1/2cd.
        return TextUtils.isEmpty(md5) ? "" : md5.substring(0, 3) + "/" + md5.substring(3);
    }
    
    @Override
    public String getExtension() {
        return md5;
    }
    
    @Override
    public String getMimeType() {
        return "";
    }
    
    public String getFolder() {
        return folder;
    }
    
}
