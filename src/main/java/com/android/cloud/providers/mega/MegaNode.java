/*
 * Builds a file-list entry from one MEGA node JSON object. It unwraps the node key from "k" with
 * the master key or a share key, decrypts the "a" attributes with the folded key to get the name,
 * and takes a thumbnail handle from "fa". The raw key is carried as ISO-8859-1 text inside
 * getSortKey and getInfo, so later calls can recover its exact bytes. Fields are set once in the
 * constructors and only read after that.
 */
package com.android.cloud.providers.mega;

import android.net.Uri;

import com.android.mixplorer.FileInfoBase;

import java.nio.charset.Charset;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * One node of a MEGA listing. Its id (getSortKey) is "handle:key", the node key kept as
 * ISO-8859-1 text; the name comes from the attributes, decrypted with that key.
 */
public class MegaNode extends FileInfoBase {
    private static final Charset ISO = Charset.forName("ISO-8859-1");

    private final String handle;
    private final NodeType type;
    /**
     * Stays empty when no key can be unwrapped. The constructor then returns early, which also
     * skips attribute and thumbnail parsing.
     */
    private byte[] key = new byte[0];
    private String name;
    private long size;
    private long modified;
    /**
     * An empty string, not null, when the node has no thumbnail.
     */
    private String thumbnail = "";

    /** The root folder: empty handle and key, so its id is ":". */
    public MegaNode() {
        handle = "";
        type = NodeType.ROOT;
        name = "";
    }

    /**
     * "k" holds one or more "owner:wrappedKey" pairs separated by '/': the owner's own key is
     * unwrapped with the master key, a shared folder's with its share key from nodeKeys. A node
     * whose key or attributes cannot be decrypted is named by its handle.
     */
    public MegaNode(JSONObject json, NodeType type, byte[] masterKey, String charset, Map nodeKeys) {
        this.type = type;
        handle = json.optString("h");
        size = json.optLong("s");
        // "ts" is in seconds, and times are kept in milliseconds.
        modified = json.optLong("ts") * 1000;
        // Default name. It is kept if the decryption below fails or the attributes have no "n".
        name = handle;

        String owner = json.optString("u");
        // The first pair that unwraps wins. Pairs without a colon, owners with no known key, and
        // unwrap failures move on to the next pair.
        for (String part : json.optString("k").split("/")) {
            int colon = part.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String id = part.substring(0, colon);
            // nodeKeys is a raw Map, so its values are cast to byte[]. An unknown id gives null,
            // and the pair is skipped.
            byte[] wrapKey = id.equals(owner) ? masterKey : (byte[]) nodeKeys.get(id);
            if (wrapKey != null) {
                try {
                    key = MegaCrypto.decryptKey(part.substring(colon + 1), wrapKey);
                    break;
                } catch (Exception e) {
                }
            }
        }
        if (key.length == 0) {
            return;
        }

        try {
            // Attributes are decrypted with the folded 16-byte key. key itself keeps the full
            // unwrapped length.
            byte[] attrs = MegaCrypto.decryptBlock(MegaCrypto.encryptKey(key), MegaCrypto.fromBase64(json.optString("a")), Cipher.DECRYPT_MODE);
            // charset comes from the caller and decides how the decrypted bytes are turned into
            // text.
            String text = new String(attrs, charset).trim();
            // Trailing zero padding goes with trim; the JSON follows the "MEGA" prefix.
            if (text.startsWith("MEGA{")) {
                // Names are written URL-encoded (see MegaProvider.buildNodePayload).
                name = Uri.decode(new JSONObject(text.substring(4)).optString("n", handle));
            }
        } catch (Exception e) {
        }

        // "fa" lists file attributes as "id:type*handle" joined by '/'; type 0 is the thumbnail.
        for (String fa : json.optString("fa").split("/")) {
            // For "123:0*AbCd/456:1*EfGh" the thumbnail handle is "AbCd", which is then joined to
            // the key text after a colon.
            int star = fa.indexOf(":0*");
            if (star >= 0) {
                thumbnail = fa.substring(star + 3) + ":" + new String(key, ISO);
                break;
            }
        }
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getModifiedTime() {
        return modified;
    }

    @Override
    public boolean isDirectory() {
        // Every type except FILE is listed as a directory, including root, inbox and trash.
        return type != NodeType.FILE;
    }

    @Override
    public String getFileName() {
        return name;
    }

    @Override
    public String getSortKey() {
        // ISO-8859-1 maps bytes to chars one to one, so the key bytes can be recovered intact from
        // this text.
        return handle + ":" + new String(key, ISO);
    }

    @Override
    public String getMimeType() {
        return "";
    }

    @Override
    public String getExtension() {
        return "";
    }

    /** "thumbnailHandle:key" for MegaProvider.openFile, or "" when the node has no thumbnail. */
    @Override
    public String getInfo() {
        return thumbnail;
    }
}
