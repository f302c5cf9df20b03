/*
 * Wraps one item element of an XML listing as a file entry. Name, type code, modification time and
 * size come from the resname, restype, lmd and size attributes, while sort key, extension, info
 * and MIME type are empty strings.
 */
package com.android.idrive;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

import org.w3c.dom.Element;

public class IDriveFile extends FileInfoBase
{
	private String name;
	private String type;
	private long lastModified;
	private long size;

	/**
	 * Root entry: empty name, null type, and zero time and size.
	 */
	public IDriveFile()
	{
		name = "";
	}

	public IDriveFile(Element element)
	{
		name = element.getAttribute("resname");
		type = element.getAttribute("restype");
		lastModified = FileUtils.parseDate(element.getAttribute("lmd"), DateFormats.dateFormat);

		try
		{
			// An absent size attribute reads as an empty string, which fails to parse and leaves
			// size at 0.
			size = Long.parseLong(element.getAttribute("size"));
		}
		catch(Exception e)
		{					
		}
	}

	@Override
	public String getSortKey()
	{
		return "";
	}

	@Override
	public String getFileName()
	{
		return name;
	}

	/**
	 * Only a restype of "0" counts as a folder; the root entry has no type and is not one.
	 */
	@Override
	public boolean isDirectory()
	{
		return "0".equals(type);
	}

	@Override
	public long getModifiedTime()
	{
		return lastModified;
	}

	@Override
	public long getSize()
	{
		return size;
	}

	@Override
	public String getExtension()
	{
		return "";
	}

	@Override
	public String getInfo()
	{
		return "";
	}
	
	@Override
	public String getMimeType()
	{
		return "";
	}
}
