/*
 * Orders strings naturally. compareStrings walks both strings in step and splits each into
 * alternating runs of digits and non-digits. An int[2] holds the current index into each string,
 * and compareChunks and compareText advance it in place. Digit runs are compared by numeric value
 * and text runs by the wrapped comparator, while a digit run sorts before a text run. The first
 * run pair that differs decides the result, and forLocale builds an instance backed by a locale
 * Collator.
 */
package com.android.mixplorer.options;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class AlphanumComparator implements Comparator {

	/**
	 * Used only for non-digit runs, and always called with two substrings.
	 */
	private Comparator comparator;

	public AlphanumComparator(Comparator comparator) {
		this.comparator = comparator;
	}

	/**
	 * Compares the digit runs at pos[0] and pos[1] and leaves pos just past them. Leading zeros
	 * are skipped and counted. After that, the run that ends first is smaller; equal lengths are
	 * decided by the first differing digit, and a full tie by zero count. For example, "007" vs
	 * "12" gives -1 and "01" vs "1" gives 1.
	 */
	private int compareChunks(String s1, String s2, int[] pos) {
		int m1 = -1, m2 = -1;
		int zeros1 = 0;

		int i = pos[0];
		while (i < s1.length()) {
			m1 = s1.codePointAt(i);
			if (!isZero(m1)) break;
			zeros1++;
			i += Character.charCount(m1);
		}
		pos[0] = i;
		if (i >= s1.length()) m1 = -1;

		int zeros2 = 0;
		i = pos[1];
		while (i < s2.length()) {
			m2 = s2.codePointAt(i);
			if (!isZero(m2)) break;
			zeros2++;
			i += Character.charCount(m2);
		}
		pos[1] = i;
		if (i >= s2.length()) m2 = -1;

		// Holds the first digit difference, but the loop goes on because a longer run wins
		// regardless of that difference.
		int result = 0;
		while (true) {
			boolean d1 = m1 < 0 || !isDigit(m1);
			boolean d2 = m2 < 0 || !isDigit(m2);
			if (d1 && d2) {
				if (result == 0) result = zeros1 - zeros2;
				return result;
			} else if (d1) {
				return -1;
			} else if (d2) {
				return 1;
			} else {
				if (result == 0 && m1 != m2) {
					result = digitValue(m1) - digitValue(m2);
				}
				if (pos[0] < s1.length()) {
					m1 = s1.codePointAt(pos[0]);
					boolean dg1 = isDigit(m1);
					if (dg1) pos[0] += Character.charCount(m1);
					else m1 = -1;
				} else {
					m1 = -1;
				}
				if (pos[1] < s2.length()) {
					m2 = s2.codePointAt(pos[1]);
					boolean dg2 = isDigit(m2);
					if (dg2) pos[1] += Character.charCount(m2);
					else m2 = -1;
				} else {
					m2 = -1;
				}
			}
		}
	}

	/**
	 * PRIMARY strength makes the Collator ignore differences weaker than the base letter, such as
	 * case in many locales.
	 */
	public static AlphanumComparator forLocale(Locale locale) {
		Collator collator = Collator.getInstance(locale);
		collator.setDecomposition(Collator.NO_DECOMPOSITION);
		collator.setStrength(Collator.PRIMARY);
		return new AlphanumComparator(collator);
	}

	/**
	 * Accepts ASCII digits plus four further Unicode decimal-digit blocks; isZero and digitValue
	 * must cover the same blocks.
	 */
	private static boolean isDigit(int m) {
		return m >= '0' && m <= '9' || m >= 0x0660 && m <= 0x0669 || m >= 0x06f0 && m <= 0x06f9
				|| m >= 0x0966 && m <= 0x096f || m >= 0xff10 && m <= 0xff19;
	}

	/**
	 * Takes the non-digit run at each position, from at least one code point up to the next digit
	 * or the end, and compares the two substrings. Both positions must therefore lie inside their
	 * strings.
	 */
	private int compareText(String s1, String s2, int[] pos) {
		int startPos1 = pos[0];
		int m1 = s1.codePointAt(pos[0]);
		pos[0] += Character.charCount(m1);
		while (pos[0] < s1.length()) {
			m1 = s1.codePointAt(pos[0]);
			if (isDigit(m1)) {
				break;
			}
			pos[0] += Character.charCount(m1);
		}

		int startPos2 = pos[1];
		int m2 = s2.codePointAt(pos[1]);
		pos[1] += Character.charCount(m2);
		while (pos[1] < s2.length()) {
			m2 = s2.codePointAt(pos[1]);
			if (isDigit(m2)) {
				break;
			}
			pos[1] += Character.charCount(m2);
		}

		String text1 = s1.substring(startPos1, pos[0]);
		String text2 = s2.substring(startPos2, pos[1]);
		return comparator.compare(text1, text2);
	}

	private static boolean isZero(int m) {
		return m == '0' || m == 0x0660 || m == 0x06f0 || m == 0x0966 || m == 0xff10;
	}

	/**
	 * Maps a digit from any block accepted by isDigit to 0 to 9 by subtracting that block's zero;
	 * callers pass only such digits.
	 */
	private static int digitValue(int m) {
		if (m <= '9') {
			return m - '0';
		} else if (m <= 0x0669) {
			return m - 0x0660;
		} else if (m <= 0x06f9) {
			return m - 0x06f0;
		} else if (m <= 0x096f) {
			return m - 0x0966;
		} else if (m <= 0xff19) {
			return m - 0xff10;
		} else {
			return m;
		}
	}

	/**
	 * Empty strings sort first. Once either position reaches its end with all runs equal, the
	 * length difference decides, so "a1" vs "a1b" gives -1.
	 */
	public int compareStrings(String s1, String s2) {
		int result = 0;
		int[] chunkPos = new int[] { 0, 0 };
		if (s1.length() == 0) {
			if (s2.length() != 0) {
				result = -1;
			}
		} else if (s2.length() == 0) {
			result = 1;
		} else {
			do {
				if (chunkPos[0] >= s1.length() || chunkPos[1] >= s2.length()) {
					return s1.length() - s2.length();
				}
				int m1 = s1.codePointAt(chunkPos[0]);
				int m2 = s2.codePointAt(chunkPos[1]);
				boolean d1 = isDigit(m1);
				boolean d2 = isDigit(m2);
				if (d1) {
					if (d2) {
						result = compareChunks(s1, s2, chunkPos);
					} else {
						result = -1;
					}
				} else {
					if (d2) {
						result = 1;
					} else {
						result = compareText(s1, s2, chunkPos);
					}
				}
			} while (result == 0);
		}
		return result;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Casts both arguments, so a non-String element throws ClassCastException.
		return compareStrings((String) o1, (String) o2);
	}
}
