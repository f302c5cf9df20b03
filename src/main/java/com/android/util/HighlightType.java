/*
 * Enumerates the editor's highlighting modes, each holding a display label and the lower-case
 * extensions it claims. toString shows the label, and fromString maps a saved setting back to a
 * constant. fromFileName resolves a name by scanning the constants in declaration order, so if two
 * constants ever list one extension, the earlier one wins.
 */
package com.android.util;

import java.util.Locale;

/**
 * The syntax highlighting the text editor offers; the menu lists them in this order, EXTENSION
 * picking one from the file's extension.
 */
public enum HighlightType {
	/**
	 * NONE and EXTENSION list no extensions, so fromFileName can return EXTENSION by no path and
	 * reaches NONE only through its fallbacks.
	 */
	NONE("None"),
	EXTENSION("Auto"),
	MARKUP("HTML/XML", "htm", "html", "xhtml", "xml", "svg", "tex", "jsp", "asp", "aspx"),
	CSS("CSS", "css", "less", "scss"),
	JAVA("Java", "java", "js", "json5", "cs", "kt", "ssjs", "as"),
	C("C/C++", "c", "h", "cpp", "cc", "cxx", "hpp", "m", "mm"),
	PHP("PHP", "php", "php3", "php4", "php5", "phtml"),
	PY("Python", "py", "pyw", "rb", "rbw", "pl", "pm"),
	SQL("SQL", "sql"),
	PROP("Properties", "prop", "properties", "ini", "cfg", "conf", "rc", "inf", "fstab"),
	SHELL("Shell", "sh", "bash", "ksh", "zsh", "bat", "cmd"),
	JSON("JSON", "json");

	private final String label;
	private final String[] extensions;

	HighlightType(String label, String... extensions) {
		this.label = label;
		this.extensions = extensions;
	}

	@Override
	public String toString() {
		return label;
	}

	/** The type a saved setting names (its label or constant name); EXTENSION when unknown. */
	public static HighlightType fromString(String value) {
		for (HighlightType type : values()) {
			// Either the label or the constant name matches, ignoring case, so "auto" and
			// "extension" both give EXTENSION. A null value matches nothing and falls through to
			// EXTENSION.
			if (type.label.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return EXTENSION;
	}

	/** The type for a file name by its extension; NONE when no type claims it. */
	public static HighlightType fromFileName(String fileName) {
		if (fileName == null) {
			return NONE;
		}
		int dot = fileName.lastIndexOf('.');
		// The extension is taken after the last dot and lower-cased, so "Main.JAVA" gives "java"
		// and resolves to JAVA. A name with no dot gives an empty extension, which no constant
		// lists, so it resolves to NONE.
		String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US);
		for (HighlightType type : values()) {
			for (String e : type.extensions) {
				if (e.equals(ext)) {
					return type;
				}
			}
		}
		return NONE;
	}
}
