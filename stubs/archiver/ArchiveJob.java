// Stand-in for the unserved EncFS volume library: opens a volume with a password, or creates one
// (writing its ".encfs6.xml") when the settings hold no volume key yet.
package archiver;

import archiver.codec.CompressionMethod;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

public class ArchiveJob {
	private final FileProvider provider;
	private CompressionMethod settings;
	private KeyDeriver keyDeriver = new KeyDeriver();
	private String password;
	private Archive target;

	ArchiveJob(FileProvider provider, CompressionMethod settings) {
		this.provider = provider;
		this.settings = settings;
	}

	/** Replaces the settings with new ones; apply then creates a new volume. */
	public ArchiveJob method(CompressionMethod method) {
		settings = method;
		target = null;
		return this;
	}

	public ArchiveJob keyDeriver(KeyDeriver deriver) {
		keyDeriver = deriver;
		return this;
	}

	public ArchiveJob password(String password) {
		this.password = password;
		return this;
	}

	/** The volume apply opens or creates; locked until apply succeeds. */
	public Archive target() {
		if (target == null) {
			target = new Archive(provider, settings);
		}
		return target;
	}

	/** Opens (or creates) the volume and returns it unlocked; a wrong password throws. */
	public Archive apply() throws IOException {
		if (settings == null || !settings.isSupported()) {
			throw new IOException("Not a supported EncFS volume");
		}
		Archive archive = target();
		int keyLen = settings.keySize / 8 + VolumeKey.IV_LEN;
		if (settings.encodedKey == null) {
			SecureRandom random = new SecureRandom();
			settings.salt = new byte[20];
			random.nextBytes(settings.salt);
			byte[] volumeKey = new byte[keyLen];
			random.nextBytes(volumeKey);
			settings.encodedKey = userKey(keyLen).encodeVolumeKey(volumeKey);
			archive.writeSettings();
			archive.setPasswordBytes(volumeKey);
		} else {
			archive.setPasswordBytes(userKey(keyLen).decodeVolumeKey(settings.encodedKey));
		}
		return archive;
	}

	private VolumeKey userKey(int keyLen) {
		byte[] derived = keyDeriver.derive(password, settings.salt.length, settings.salt, settings.iterations, keyLen);
		return new VolumeKey(Arrays.copyOf(derived, keyLen), settings);
	}
}
