/*
 * Pairs a charset name with the byte-order mark its files use. ALL lists the supported encodings,
 * forName and withBom build new entries, and the static helpers detect, skip and write a mark on
 * streams. A read goes detectBom on the path, then withBom to let the mark choose the charset,
 * then skipBom before decoding. A write calls writeBom before the text.
 */
package com.android.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A text encoding the editor and the archive settings offer: a charset, and the byte-order mark
 * a file in it starts with.
 */
public class EncodingList {

	/**
	 * Candidates in menu order; a name is kept in ALL only when Charset supports it, so ALL may be
	 * shorter than this array.
	 */
	private static final String[] NAMES = { "UTF-8", "UTF-16", "UTF-16LE", "UTF-16BE", "UTF-32", "UTF-32LE", "UTF-32BE",
			"US-ASCII", "ISO-8859-1", "ISO-8859-2", "ISO-8859-5", "ISO-8859-7", "ISO-8859-9", "ISO-8859-15", "windows-1250",
			"windows-1251", "windows-1252", "windows-1253", "windows-1254", "windows-1255", "windows-1256", "windows-1257",
			"windows-1258", "KOI8-R", "KOI8-U", "IBM437", "IBM850", "IBM866", "GBK", "GB18030", "Big5", "Big5-HKSCS",
			"Shift_JIS", "EUC-JP", "ISO-2022-JP", "EUC-KR", "TIS-620" };

	/** The encodings this platform supports, UTF-8 first, in the order the menus list them. */
	public static final EncodingList[] ALL;

	static {
		List<EncodingList> list = new ArrayList<EncodingList>();
		for (String name : NAMES) {
			try {
				// An exception for one name skips only that name, so one bad entry cannot empty
				// the list.
				if (Charset.isSupported(name)) {
					list.add(new EncodingList(Charset.forName(name).name()));
				}
			} catch (Exception e) {
			}
		}
		ALL = list.toArray(new EncodingList[list.size()]);
	}

	private final String charset;
	/**
	 * Every entry starts without a mark; only setBom, copy and withBom give it one.
	 */
	private Bom bom = Bom.NONE;

	private EncodingList(String charset) {
		this.charset = charset;
	}

	/** The charset name Java readers and writers take. */
	public String getCharset() {
		return charset;
	}

	public Bom getBom() {
		return bom;
	}

	public void setBom(Bom bom) {
		// null is stored as NONE, so getBom, equals and getDisplayName never see null.
		this.bom = bom == null ? Bom.NONE : bom;
	}

	/** A separate entry with the same charset and mark, so later setBom calls leave this one. */
	public EncodingList copy() {
		EncodingList result = new EncodingList(charset);
		result.bom = bom;
		return result;
	}

	/** The name with "+BOM" when files are written with a byte-order mark. */
	public String getDisplayName() {
		return bom == Bom.NONE ? charset : charset + "+BOM";
	}

	@Override
	public String toString() {
		return charset;
	}

	@Override
	public boolean equals(Object o) {
		// Charset and mark must both match, so UTF-8 and UTF-8+BOM are different entries; hashCode
		// uses the charset alone, which still agrees because equal entries share a charset.
		return o instanceof EncodingList && ((EncodingList) o).charset.equals(charset) && ((EncodingList) o).bom == bom;
	}

	@Override
	public int hashCode() {
		return charset.hashCode();
	}

	/** A new entry for the charset name (any alias); UTF-8 for an unknown or empty name. */
	public static EncodingList forName(String name) {
		try {
			// Charset.forName resolves aliases and name() keeps the canonical form, so "utf8"
			// becomes "UTF-8"; a null name fails at trim and also lands in the catch.
			return new EncodingList(Charset.forName(name.trim()).name());
		} catch (Exception e) {
			return new EncodingList("UTF-8");
		}
	}

	/** The byte-order mark the file starts with, or NONE (also when it cannot be read). */
	public static Bom detectBom(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] head = new byte[4];
			int n = 0;
			int r;
			// read may return fewer bytes than asked, so the loop continues until four bytes or
			// the end; a two-byte file leaves n at 2, and Bom.of then tests only marks of at most
			// two bytes.
			while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
				n += r;
			}
			return Bom.of(head, n);
		} catch (IOException e) {
			return Bom.NONE;
		} finally {
			closeQuietly(in);
		}
	}

	/** Reads the mark's bytes off the start of the stream. */
	public static void skipBom(InputStream in, Bom bom) throws IOException {
		int left = bom.bytes.length;
		while (left > 0) {
			// skip may return 0 before the end, so one byte is read to make progress; a read of -1
			// means the stream ended inside the mark, and the method returns without error.
			long skipped = in.skip(left);
			if (skipped <= 0) {
				if (in.read() < 0) {
					return;
				}
				skipped = 1;
			}
			left -= skipped;
		}
	}

	/**
	 * The encoding a file with this mark is in: the mark decides the charset (a UTF-16LE mark
	 * gives UTF-16LE), the given encoding stays when the file has none.
	 */
	public static EncodingList withBom(EncodingList encoding, Bom bom) {
		if (bom == null || bom == Bom.NONE) {
			return encoding;
		}
		// The enum name gives the charset name, for example UTF_16LE becomes UTF-16LE and UTF_8
		// becomes UTF-8; the result is a new entry, so the passed encoding is left unchanged.
		EncodingList result = forName(bom.name().replace('_', '-').toUpperCase(Locale.US));
		result.setBom(bom);
		return result;
	}

	public static void writeBom(OutputStream out, Bom bom) throws IOException {
		// NONE writes nothing, because its byte array is empty.
		out.write(bom.bytes);
	}

	private static void closeQuietly(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
	}
}
