// Stand-in for the unserved EncFS volume library: derives the user key of a volume from its
// password (PBKDF2 with HmacSHA1, javax.crypto). Subclasses may derive it another way.
package archiver;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class KeyDeriver {
	/**
	 * Returns at least dkLen bytes of PBKDF2-HmacSHA1(pass, salt, count); saltLen is the length of
	 * salt. Only the first dkLen bytes are used.
	 */
	public byte[] derive(String pass, int saltLen, byte[] salt, int count, int dkLen) {
		try {
			PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt, count, dkLen * 8);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
