// Stand-in for the unserved EncFS volume library: the settings of a volume as kept in its
// ".encfs6.xml" file (cipher, name coding, key size, block size, IV options, encoded volume key,
// PBKDF2 salt and iterations), read and written as that XML.
package archiver.codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompressionMethod {
	public static final String CONFIG_NAME = ".encfs6.xml";

	public String cipherName = "ssl/aes";
	public int cipherMajor = 3;
	public int cipherMinor;
	public String nameName = "nameio/block";
	public int nameMajor = 3;
	public int nameMinor;
	/** In bits. */
	public int keySize = 192;
	public int blockSize = 1024;
	public boolean uniqueIV = true;
	public boolean chainedNameIV = true;
	public boolean externalIVChaining;
	public int blockMACBytes;
	public int blockMACRandBytes;
	public boolean allowHoles = true;
	/** Checksum and encrypted volume key; null until the volume is created. */
	public byte[] encodedKey;
	public byte[] salt;
	public int iterations = 20000;

	/** A new volume's settings: AES-192, block name coding with chained IVs, unique file IVs. */
	public static CompressionMethod defaultMethod() {
		return new CompressionMethod();
	}

	/** Whether this implementation can read and write a volume with these settings. */
	public boolean isSupported() {
		// This method refuses volumes that have block MAC headers or external IV chaining, though
		// EncFS itself can open them.
		return cipherName.equals("ssl/aes") && cipherMajor >= 3
				&& (nameName.equals("nameio/block") ? nameMajor >= 3 : nameName.equals("nameio/stream") && nameMajor >= 2)
				&& (keySize == 128 || keySize == 192 || keySize == 256)
				&& blockSize % 16 == 0 && blockMACBytes == 0 && blockMACRandBytes == 0 && !externalIVChaining;
	}

	public static CompressionMethod parse(byte[] xml) {
		String s = new String(xml, StandardCharsets.UTF_8);
		CompressionMethod m = new CompressionMethod();
		String cipher = section(s, "cipherAlg");
		m.cipherName = text(cipher, "name");
		m.cipherMajor = Integer.parseInt(text(cipher, "major"));
		m.cipherMinor = Integer.parseInt(text(cipher, "minor"));
		String names = section(s, "nameAlg");
		m.nameName = text(names, "name");
		m.nameMajor = Integer.parseInt(text(names, "major"));
		m.nameMinor = Integer.parseInt(text(names, "minor"));
		m.keySize = Integer.parseInt(text(s, "keySize"));
		m.blockSize = Integer.parseInt(text(s, "blockSize"));
		m.uniqueIV = !"0".equals(text(s, "uniqueIV"));
		m.chainedNameIV = !"0".equals(text(s, "chainedNameIV"));
		m.externalIVChaining = !"0".equals(text(s, "externalIVChaining"));
		m.blockMACBytes = Integer.parseInt(text(s, "blockMACBytes"));
		m.blockMACRandBytes = Integer.parseInt(text(s, "blockMACRandBytes"));
		m.allowHoles = !"0".equals(text(s, "allowHoles"));
		m.encodedKey = Base64.getMimeDecoder().decode(text(s, "encodedKeyData"));
		m.salt = Base64.getMimeDecoder().decode(text(s, "saltData"));
		m.iterations = Integer.parseInt(text(s, "kdfIterations"));
		return m;
	}

	public byte[] toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n<!DOCTYPE boost_serialization>\n");
		sb.append("<boost_serialization signature=\"serialization::archive\" version=\"9\">\n");
		sb.append("<cfg class_id=\"0\" tracking_level=\"0\" version=\"20\">\n");
		// The format version, the creator and desiredKDFDuration are always written as fixed
		// values, and parse never reads them back, whereas EncFS keeps them as settings of the
		// volume.
		tag(sb, "version", "20100713");
		tag(sb, "creator", "EncFS 1.7.4");
		sb.append("\t<cipherAlg class_id=\"1\" tracking_level=\"0\" version=\"0\">\n");
		sb.append("\t\t<name>").append(cipherName).append("</name>\n\t\t<major>").append(cipherMajor)
				.append("</major>\n\t\t<minor>").append(cipherMinor).append("</minor>\n\t</cipherAlg>\n");
		sb.append("\t<nameAlg>\n\t\t<name>").append(nameName).append("</name>\n\t\t<major>").append(nameMajor)
				.append("</major>\n\t\t<minor>").append(nameMinor).append("</minor>\n\t</nameAlg>\n");
		tag(sb, "keySize", keySize);
		tag(sb, "blockSize", blockSize);
		tag(sb, "uniqueIV", uniqueIV ? 1 : 0);
		tag(sb, "chainedNameIV", chainedNameIV ? 1 : 0);
		tag(sb, "externalIVChaining", externalIVChaining ? 1 : 0);
		tag(sb, "blockMACBytes", blockMACBytes);
		tag(sb, "blockMACRandBytes", blockMACRandBytes);
		tag(sb, "allowHoles", allowHoles ? 1 : 0);
		tag(sb, "encodedKeySize", encodedKey.length);
		tag(sb, "encodedKeyData", Base64.getEncoder().encodeToString(encodedKey));
		tag(sb, "saltLen", salt.length);
		tag(sb, "saltData", Base64.getEncoder().encodeToString(salt));
		tag(sb, "kdfIterations", iterations);
		tag(sb, "desiredKDFDuration", 500);
		sb.append("</cfg>\n</boost_serialization>\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void tag(StringBuilder sb, String name, Object value) {
		sb.append('\t').append('<').append(name).append('>').append(value).append("</").append(name).append(">\n");
	}

	private static String section(String s, String name) {
		Matcher m = Pattern.compile("<" + name + "[^>]*>(.*?)</" + name + ">", Pattern.DOTALL).matcher(s);
		if (!m.find()) {
			throw new IllegalArgumentException("No " + name + " in " + CONFIG_NAME);
		}
		return m.group(1);
	}

	private static String text(String s, String name) {
		return section(s, name).trim();
	}
}
