/*
 * The whole account lives in memory: the node tree, file bytes, pending uploads and sessions;
 * signIn, run and the account's own side lock the instance while they touch them.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for MEGA's API (g.api.mega.co.nz: POST /cs with a JSON array of commands, and the
 * download and upload addresses it hands out), for one account made as a sign-up makes it: the
 * e-mail and password give the password key and user hash; a random master key, wrapped with the
 * password key, and an RSA key whose private half (p, q, d, u) is wrapped with the master key.
 * Sign-in ("us") checks the user hash and sends the session id RSA-encrypted. Like MEGA it keeps
 * only what the client encrypted (node keys, attributes, file content) and checks nothing it
 * can't read: the tree, the session and the upload handles. Commands: us, f, uq, g, u, p, a, m, d, l.
 * The account's own side (the test's files put in and read back) uses the master key, as another
 * device of the account would.
 */
public class MegaSite implements HttpHandler {
	public static final String[] HOSTS = { "g.api.mega.co.nz" };
	private static final byte[] START = { (byte) 0x93, (byte) 0xC4, 0x67, (byte) 0xE3, 0x7D, (byte) 0xB0, (byte) 0xC7, (byte) 0xA4,
			(byte) 0xD1, (byte) 0xBE, 0x3F, (byte) 0x81, 0x01, 0x52, (byte) 0xCB, 0x56 };
	private final SecureRandom random = new SecureRandom();
	private final String email;
	private final String userHash;
	private final String user = base64(bytes(8));
	private final byte[] masterKey = bytes(16);
	private final String wrappedMasterKey;
	private final String privateKey;
	private final BigInteger modulus;
	private final BigInteger exponent = BigInteger.valueOf(65537);
	/** Every session given: like MEGA, a new sign-in leaves the earlier sessions working. */
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
	/** The nodes by handle, each parent before its children; the root first. */
	private final Map<String, JSONObject> nodes = new LinkedHashMap<String, JSONObject>();
	private final Map<String, byte[]> contents = new HashMap<String, byte[]>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final String root = base64(bytes(6));

	public MegaSite(String email, String password) throws GeneralSecurityException, JSONException {
		this.email = email;
		byte[] passwordKey = passwordKey(password);
		userHash = userHash(email, passwordKey);
		wrappedMasterKey = base64(aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, passwordKey, masterKey, null));
		// Two 512-bit primes give a 1024-bit modulus, where MEGA's account RSA keys are 2048-bit.
		BigInteger p = BigInteger.probablePrime(512, random);
		BigInteger q = BigInteger.probablePrime(512, random);
		modulus = p.multiply(q);
		BigInteger d = exponent.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
		byte[] mpis = concat(mpi(p), mpi(q), mpi(d), mpi(p.modInverse(q)));
		privateKey = base64(aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, masterKey, Arrays.copyOf(mpis, (mpis.length + 15) / 16 * 16), null));
		nodes.put(root, new JSONObject().put("h", root).put("p", "").put("u", user).put("t", 2).put("a", "").put("k", "").put("ts", now()));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = CloudServer.form(exchange.getRequestURI().getRawQuery());
		try {
			if (path.startsWith("/dl/") && contents.containsKey(path.substring(4))) {
				byte[] data = contents.get(path.substring(4));
				String range = exchange.getRequestHeaders().getFirst("Range");
				int start = range == null ? 0 : Integer.parseInt(range.replaceFirst("bytes=(\\d+)-.*", "$1"));
				if (range != null) {
					exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
				}
				// Ranges come only through the Range header; MEGA's download addresses also take a
				// /start-end suffix on the path, which matches no content here.
				CloudServer.reply(exchange, range == null ? 200 : 206, "application/octet-stream", Arrays.copyOfRange(data, start, data.length));
			} else if (path.startsWith("/ul/") && uploads.containsKey(path.split("/")[2])) {
				// Each POST stores its whole body as the file and returns a completion handle at
				// once, so only a one-chunk upload works; MEGA answers every chunk but the last
				// with an empty body and gives the handle on the last.
				String handle = base64(bytes(27));
				uploads.put(handle, exchange.getRequestBody().readAllBytes());
				CloudServer.reply(exchange, 200, "text/plain", handle.getBytes(StandardCharsets.US_ASCII));
			} else if (path.equals("/cs")) {
				JSONArray commands = new JSONArray(CloudServer.body(exchange));
				// Only the first command of the batch runs, and the id= sequence number is
				// ignored, unlike MEGA, which runs every command in the array and answers with one
				// result for each.
				JSONObject command = commands.getJSONObject(0);
				Object result = command.getString("a").equals("us") ? signIn(command)
						: sessions.contains(query.get("sid")) ? run(command) : Integer.valueOf(-15);
				// An error stands alone, as MEGA answers a request it refuses.
				CloudServer.reply(exchange, 200, result instanceof Integer && (Integer) result < 0 ? result : new JSONArray().put(result));
			} else {
				CloudServer.reply(exchange, 404, "text/plain", new byte[0]);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The session for the right user hash: k, privk and csid, the session id RSA-encrypted; else -9. */
	private synchronized Object signIn(JSONObject command) throws JSONException {
		if (!email.equals(command.optString("user")) || !userHash.equals(command.optString("uh"))) {
			return Integer.valueOf(-9);
		}
		byte[] sid = bytes(43);
		sid[0] |= 1;
		sessions.add(base64(sid));
		BigInteger message = new BigInteger(1, concat(sid, bytes(modulus.bitLength() / 8 - 1 - sid.length)));
		return new JSONObject().put("k", wrappedMasterKey).put("privk", privateKey)
				.put("csid", base64(mpi(message.modPow(exponent, modulus))));
	}

	private synchronized Object run(JSONObject command) throws JSONException {
		String action = command.getString("a");
		JSONObject node = nodes.get(command.optString("n"));
		if (action.equals("f")) {
			return new JSONObject().put("f", new JSONArray(nodes.values())).put("ok", new JSONArray()).put("u", new JSONArray());
		} else if (action.equals("uq")) {
			long used = 0;
			for (byte[] data : contents.values()) {
				used += data.length;
			}
			return new JSONObject().put("mstrg", 1L << 30).put("cstrg", used);
		} else if (action.equals("u")) {
			String target = base64(bytes(12));
			uploads.put(target, new byte[0]);
			return new JSONObject().put("p", "https://" + HOSTS[0] + "/ul/" + target);
		} else if (action.equals("p")) {
			JSONObject parent = nodes.get(command.getString("t"));
			// Only the first node in n is made, while MEGA makes every node listed.
			JSONObject made = command.getJSONArray("n").getJSONObject(0);
			byte[] data = uploads.remove(made.getString("h"));
			if (parent == null || parent.getInt("t") == 0 || made.getInt("t") == 0 && data == null) {
				return Integer.valueOf(-9);
			}
			return new JSONObject().put("f", new JSONArray().put(add(parent.getString("h"), made.getInt("t"), made.getString("a"),
					made.getString("k"), data)));
		} else if (node == null || node.getInt("t") > 1) {
			return Integer.valueOf(-9);
		} else if (action.equals("g")) {
			// The reply has no at field with the node's encrypted attributes, which MEGA's g
			// includes.
			return new JSONObject().put("g", "https://" + HOSTS[0] + "/dl/" + node.getString("h")).put("s", node.getLong("s"));
		} else if (action.equals("l")) {
			// The link's public handle is the node handle itself, whereas MEGA issues a separate
			// public handle.
			return node.getString("h");
		} else if (action.equals("a")) {
			node.put("a", command.getString("attr")).put("k", user + ":" + command.getString("key"));
		} else if (action.equals("m")) {
			JSONObject target = nodes.get(command.getString("t"));
			if (target == null || target.getInt("t") == 0 || isBelow(target, node.getString("h"))) {
				return Integer.valueOf(-9);
			}
			nodes.remove(node.getString("h"));
			nodes.put(node.getString("h"), node.put("p", target.getString("h")));
			// Children after their parent again.
			for (JSONObject each : nodes.values().toArray(new JSONObject[0])) {
				if (isBelow(each, node.getString("h")) && each != node) {
					nodes.remove(each.getString("h"));
					nodes.put(each.getString("h"), each);
				}
			}
		} else if (action.equals("d")) {
			for (JSONObject each : nodes.values().toArray(new JSONObject[0])) {
				if (isBelow(each, node.getString("h"))) {
					nodes.remove(each.getString("h"));
					contents.remove(each.getString("h"));
				}
			}
		} else {
			return Integer.valueOf(-2);
		}
		return Integer.valueOf(0);
	}

	/** Whether node is the one with this handle or lies below it. */
	private boolean isBelow(JSONObject node, String handle) {
		for (JSONObject each = node; each != null; each = nodes.get(each.optString("p"))) {
			if (each.optString("h").equals(handle)) {
				return true;
			}
		}
		return false;
	}

	private JSONObject add(String parent, int type, String attributes, String key, byte[] data) throws JSONException {
		String handle = base64(bytes(6));
		JSONObject node = new JSONObject().put("h", handle).put("p", parent).put("u", user).put("t", type).put("a", attributes)
				.put("k", user + ":" + key).put("ts", now());
		if (data != null) {
			node.put("s", data.length);
			contents.put(handle, data);
		}
		nodes.put(handle, node);
		return node;
	}

	// ---------------------------------------------------------------- the account's own side

	/** Puts a file into the root as another device of the account would: content and name encrypted under a new key. */
	public synchronized void put(String name, String text) throws GeneralSecurityException, JSONException {
		byte[] key = bytes(32);
		byte[] data = aes("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, fold(key), text.getBytes(StandardCharsets.UTF_8), counter(key));
		add(root, 0, attributes(name, fold(key)), base64(aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, masterKey, key, null)), data);
	}

	/** The node at path ("a/b") by the names in its attributes, or null. */
	public synchronized JSONObject find(String path) throws GeneralSecurityException, JSONException {
		JSONObject found = nodes.get(root);
		for (String name : path.split("/")) {
			JSONObject parent = found;
			found = null;
			for (JSONObject each : nodes.values()) {
				if (each.getString("p").equals(parent.getString("h")) && name.equals(name(each))) {
					found = each;
				}
			}
			if (found == null) {
				return null;
			}
		}
		return found;
	}

	/** The content of the file at path, decrypted, or null when there is none. */
	public synchronized String read(String path) throws GeneralSecurityException, JSONException {
		JSONObject node = find(path);
		if (node == null || !contents.containsKey(node.getString("h"))) {
			return null;
		}
		byte[] key = key(node);
		return new String(aes("AES/CTR/NoPadding", Cipher.DECRYPT_MODE, fold(key), contents.get(node.getString("h")), counter(key)),
				StandardCharsets.UTF_8);
	}

	private String name(JSONObject node) throws GeneralSecurityException, JSONException {
		byte[] plain = aes("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, fold(key(node)), decode(node.getString("a")), new byte[16]);
		String text = new String(plain, StandardCharsets.UTF_8).trim();
		return !text.startsWith("MEGA{") ? null : URLDecoder.decode(new JSONObject(text.substring(4)).getString("n"), StandardCharsets.UTF_8);
	}

	private byte[] key(JSONObject node) throws GeneralSecurityException, JSONException {
		return aes("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, masterKey, decode(node.getString("k").split(":", 2)[1]), null);
	}

	private static String attributes(String name, byte[] key) throws GeneralSecurityException {
		byte[] text = ("MEGA{\"n\":\"" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20") + "\"}")
				.getBytes(StandardCharsets.UTF_8);
		return base64(aes("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, Arrays.copyOf(text, (text.length + 15) / 16 * 16), new byte[16]));
	}

	// ---------------------------------------------------------------- MEGA's crypto

	/** A 32-byte file key XORed half on half into its AES key; a folder's 16-byte key stays. */
	private static byte[] fold(byte[] key) {
		byte[] out = new byte[16];
		for (int i = 0; i < key.length; i++) {
			out[i % 16] ^= key[i];
		}
		return out;
	}

	/** The content's first counter block: the nonce in bytes 16-23 of the file key, the block number 0. */
	private static byte[] counter(byte[] key) {
		return Arrays.copyOf(Arrays.copyOfRange(key, 16, 24), 16);
	}

	/** The start value encrypted 65536 times with each 16-byte slice of the password. */
	private static byte[] passwordKey(String password) throws GeneralSecurityException {
		byte[] pw = password.getBytes(StandardCharsets.UTF_8);
		Cipher[] slices = new Cipher[Math.max(1, (pw.length + 15) / 16)];
		for (int i = 0; i < slices.length; i++) {
			slices[i] = Cipher.getInstance("AES/ECB/NoPadding");
			slices[i].init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(pw, i * 16, i * 16 + 16), "AES"));
		}
		byte[] key = START.clone();
		for (int r = 0; r < 0x10000; r++) {
			for (Cipher slice : slices) {
				key = slice.doFinal(key);
			}
		}
		return key;
	}

	/** The e-mail XORed into 16 bytes, encrypted 16384 times with the password key; words 0 and 2. */
	private static String userHash(String email, byte[] passwordKey) throws GeneralSecurityException {
		byte[] h = fold(email.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(passwordKey, "AES"));
		for (int r = 0; r < 0x4000; r++) {
			h = cipher.doFinal(h);
		}
		return base64(concat(Arrays.copyOfRange(h, 0, 4), Arrays.copyOfRange(h, 8, 12)));
	}

	private static byte[] aes(String transformation, int mode, byte[] key, byte[] data, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation);
		if (iv == null) {
			cipher.init(mode, new SecretKeySpec(key, "AES"));
		} else {
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}

	/** A multi-precision integer: its bit count in 16 bits, then its bytes. */
	private static byte[] mpi(BigInteger value) {
		byte[] data = value.toByteArray();
		if (data[0] == 0) {
			data = Arrays.copyOfRange(data, 1, data.length);
		}
		int bits = value.bitLength();
		return concat(new byte[] { (byte) (bits >> 8), (byte) bits }, data);
	}

	private static byte[] concat(byte[]... parts) {
		byte[] out = new byte[0];
		for (byte[] part : parts) {
			int at = out.length;
			out = Arrays.copyOf(out, at + part.length);
			System.arraycopy(part, 0, out, at, part.length);
		}
		return out;
	}

	private byte[] bytes(int count) {
		byte[] data = new byte[count];
		random.nextBytes(data);
		return data;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String base64(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	private static byte[] decode(String text) {
		return Base64.getUrlDecoder().decode(text);
	}
}
