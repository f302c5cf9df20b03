/*
 * Derives archive keys with PBKDF2 over HMAC-SHA1, encoding the password as ISO-8859-1. It returns
 * passOffset + dkLen bytes rather than dkLen alone.
 */
package com.android.mixplorer.archive;

import archiver.KeyDeriver;

import net.lingala.zip4j.crypto.PBKDF2.PBKDF2Engine;
import net.lingala.zip4j.crypto.PBKDF2.PBKDF2Parameters;

class ArchiveKeyDeriver extends KeyDeriver {
	final EncryptedArchiveFs owner;

	ArchiveKeyDeriver(EncryptedArchiveFs owner) {
		this.owner = owner;
	}

	@Override
	public byte[] derive(String pass, int passOffset, byte[] salt, int count, int dkLen) {
		PBKDF2Parameters f = new PBKDF2Parameters("HmacSHA1", "ISO-8859-1", salt, count);
		PBKDF2Engine pg;
		pg = new PBKDF2Engine(f);
		char[] pass_chars = pass.toCharArray();
		return pg.deriveKey(pass_chars, passOffset + dkLen);
	}

}
