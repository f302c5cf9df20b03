package com.android.mixplorer.options;

import com.android.util.IoUtils;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ManifestReader {
	/**
	 * Get AndroidManifest.xml binary file as an input stream
	 * 
	 * @param compressedFilePath
	 *            - archive file contains AndroidManifest.xml
	 * 
	 * @return Android Manifest ByteArrayInputStream if found, null otherwise
	 */
	public static ByteArrayInputStream extractManifest(String compressedFilePath) {
		ZipInputStream zipFile = null;
		FileInputStream fileStream = null;
		byte[] data = null;
		try {
			fileStream = new FileInputStream(compressedFilePath);
			zipFile = new ZipInputStream(new BufferedInputStream(fileStream));
			ZipEntry zipEntry = null;

			while ((zipEntry = zipFile.getNextEntry()) != null) {
				// Matched case-insensitively at any depth; the first match wins.
				if (zipEntry.getName().equalsIgnoreCase("AndroidManifest.xml") && !zipEntry.isDirectory()) {
					int size;
					byte[] buffer = new byte[2048];

					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					while ((size = zipFile.read(buffer, 0, buffer.length)) != -1) {
						bos.write(buffer, 0, size);
					}

					bos.flush();
					bos.close();
					data = bos.toByteArray();
					break;
				}
			}
		} catch (Exception e) {
		} finally {
			IoUtils.closeQuietly(zipFile);
			IoUtils.closeQuietly(fileStream);
		}

		// convert to ByteArrayInputStream then return it
		return data != null ? new ByteArrayInputStream(data) : null;
	}

	/**
	 * Reads the string located in the buffer starting at the specified offset.
	 * 
	 * @param data
	 *            - input manifest bytes
	 * @param offset
	 *            - string chunk offset
	 */
	private static String readString(byte[] data, int offset) {
		// The length is a little-endian 16-bit count of UTF-16 units; only the low byte of each
		// unit is kept.
		int strLen = ((data[offset + 1] << 8) & 0xff00) | (data[offset] & 0xff);
		byte[] str = new byte[strLen];
		for (int i = 0; i < strLen; i++) {
			str[i] = data[offset + 2 + (i * 2)];
		}
		return new String(str);
	}

	/**
	 * Returns the String value identified by the specified index in the string pool.
	 * @param data - input manifest bytes
	 * @param indexOffset - offset of the string offsets table
	 * @param stringsOffset - String pool offset
	 * @param stringsIdx - String pool index
	 * @return String or null if the index is negative
	 */
	private static String getPoolString(byte[] data, int indexOffset, int stringsOffset, int stringsIdx) {
		if (stringsIdx < 0) {
			return null;
		} else {
			// Each pool index is a 4-byte entry in the offsets table.
			int idOffsetInStrings = indexOffset + (stringsIdx * 4);
			int off = readInt(data, idOffsetInStrings);
			off += stringsOffset;
			return readString(data, off);
		}
	}

	/**
	 * Reads the package name and application version, returns a HashMap with the following entries:
	 * "versionCode", "versionName", "minSdkVersion", "targetSdkVersion", "package"
	 * @param is - input manifest as a ByteArrayInputStream
	 */
	public static Map parseManifest(InputStream is) {
		try {
			// Relies on available() giving the full length, which holds for a
			// ByteArrayInputStream.
			byte[] data = new byte[is.available()];
			is.read(data);

			return parseBinaryXml(data);
		} catch (Exception e) {
			return null;
		} finally {
			IoUtils.closeQuietly(is);
		}
	}

	private static Map parseBinaryXml(byte[] data) {
		Map result = new HashMap();

		// string offsets table follows the string pool header
		final int stringsOffset = 36;
		// string count in the string pool header
		final int stringCount = readInt(data, 16);
		// string data follows the offsets table
		final int poolOffset = stringsOffset + stringCount * 4;

		// search for the start of the xml tree
		int pos = readInt(data, 12);

		// Scans on 4-byte steps for the first start-tag chunk.
		for (int i = pos; i < data.length - 4; i = i + 4) {
			if (readInt(data, i) == 0x00100102) {
				pos = i;
				break;
			}
		}

		int tag;

		while (pos < data.length) {
			tag = readInt(data, pos);
			if (tag == 0x00100102) {
				// Extract the following information from manifest:
				// - the version code of the package represented by this manifest
				//
				// - The version name of the package represented by this manifest,
				//
				// - The minimum SDK version this package requires.
				//
				// ex: android:minSdkVersion="3"
				//
				// - The SDK version this package is designed to target.
				//
				// ex: android:targetSdkVersion="14"
				//
				// - The Android package name of the application.
				//
				// ex: package="com.example.android.apis"
				//

				int attrCount = readInt(data, pos + 7 * 4);
				// The start-tag header is 9 ints; attributes follow at 5 ints each.
				pos += 9 * 4;// skip to attrExt data
				for (int i = 0; i < attrCount; i++) {
					// 5 items for each att:
					// nameNamespace, name, valueString, type, data
					int nameIdx = readInt(data, pos + 4);
					int valueIdx = readInt(data, pos + 2 * 4);
					int data_value = readInt(data, pos + 4 * 4);
					pos += 5 * 4;

					String name = getPoolString(data, stringsOffset, poolOffset, nameIdx);

					// An index of -1 means a typed value, so the raw data is shown as hex.
					String value = valueIdx != -1 ? getPoolString(data, stringsOffset, poolOffset, valueIdx)
							: "0x" + Integer.toHexString(data_value);

					//filter unwanted tags
					if (!"package".equals(name) && !"versionCode".equals(name)
							&& !"versionName".equals(name) && !"targetSdkVersion".equals(name)
							&& !"minSdkVersion".equals(name)) {
						continue;
					}

					//versionCode may be in hex format (0x1234567)
					if (value.startsWith("0x")) {
						value = value.substring(2);
						// Hex values are turned into decimal, e.g. "0x10" becomes "16".
						value = "" + Long.parseLong(value, 16);
					}

					//filter versionName > 1000
					if ("versionName".equals(name)) {
						try {
							long vName = Long.parseLong(value);
							// A plain number above 1000 as versionName is dropped to an empty
							// string.
							if (vName > 1000) {
								value = "";
							}
						} catch (Exception e) {
						}
					}

					result.put(name, value);

					//we have all we need
					if (result.size() == 5) return result;
				}
			} else if (tag == 0x00100103) {
				// An end tag is 6 ints long.
				pos += 6 * 4;// skip to the next tag
			} else {
				// Parsing stops at the first chunk that is neither a start tag nor an end tag.
				break;
			}
		}

		return result;
	}

	/**
	 * Reads a little-endian 32-bit int.
	 */
	private static int readInt(byte[] data, int offset) {
		int ch3 = (data[offset + 3] << 24) & 0xff000000;
		int ch2 = (data[offset + 2] << 16) & 0x00ff0000;
		int ch1 = (data[offset + 1] << 8) & 0x0000ff00;
		int ch0 = data[offset] & 0x000000ff;
		return ((ch3 | ch2 | ch1 | ch0));
	}

}
