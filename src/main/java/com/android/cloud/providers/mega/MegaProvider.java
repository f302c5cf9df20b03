/*
 * Implements CloudClient over the storage service's JSON command API. Each command is a JSON array
 * POSTed by apiRequest with an increasing request id and the session id, and checkResponse turns
 * short negative numeric replies into exceptions. copyEntry signs in by decrypting the master key
 * and then the session id from the login reply, and later calls need that state. Nodes are
 * addressed by "handle:key" strings. loadNodeKeys fetches the whole tree once and caches node keys
 * and nodeList; listing and search filter that cache by parent handle, and each method that
 * changes nodes clears nodeList so the next listing refetches it.
 */
package com.android.cloud.providers.mega;

import android.text.TextUtils;

import com.android.cloud.CloudClient;
import com.android.cloud.HttpResponse;
import com.android.cloud.OAuthToken;
import com.android.cloud.AuthException;
import com.android.cloud.ProgressEntity;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;
import com.android.util.IoUtils;
import com.android.util.StreamWrapper;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MegaProvider extends CloudClient {
    public static long INT_RANGE = 1L << 32;
    public static long CHUNK_BOUNDARIES[] = { 128, 384, 768, 1280, 1920, 2688, 3584, 4608 };

    /**
     * Cached by getTokenSource after its first successful request and kept for the life of this
     * client.
     */
    private TokenSource storageInfo;
    /**
     * Starts at a random value and is incremented by each request that apiRequest or copyEntry
     * sends.
     */
    private int requestId;
    /**
     * Set by copyEntry on sign-in and cleared by checkResponse when the server answers -15, which
     * makes the next copyEntry sign in again.
     */
    private String sessionId;
    /**
     * Learned from the ROOT node while listFolder or searchEntries walk nodeList; uploads, new
     * folders and moves into an empty parent handle use it, so it is null until a listing has run.
     */
    private String rootHandle;
    private byte[] masterKey;
    /**
     * Maps node handle to decrypted node key, filled by loadNodeKeys and passed to each MegaNode
     * built here.
     */
    private Map nodeKeys = new HashMap();
    /**
     * Holds the "f" array of the last tree fetch; null means the next listing or search must fetch
     * the tree again.
     */
    private JSONArray nodeList;

    /**
     * Upload state: the handle and key of the last data upload and the parent-plus-name it was
     * for. If node creation fails, a retry of doPutFile for the same target reuses them and only
     * creates the node.
     */
    private String uploadHandle = null;
    private byte[] uploadKey = null;
    private String uploadTarget = null;

    /**
     * The root path starts as an empty MegaNode, and nextInt with a bound of 0x7FFFFFFF makes the
     * first request id non-negative.
     */
    public MegaProvider(Charset defaultCharset, boolean isIA) {
        super(defaultCharset, isIA);
        entries.put("/", new MegaNode());

        requestId = new Random().nextInt(0x7FFFFFFF);
    }

    /**
     * HTTP failures throw first. A body of five characters or fewer is treated as a possible error
     * code: "-9" throws with its message, and "-15" clears the session and throws AuthException. A
     * non-numeric short reply, or a non-negative number such as "0", is returned unchanged.
     */
    @SneakyThrows
    private String checkResponse(HttpResponse hr) {
        if (hr.checkFailure())
            throw hr.logAndGetException();

        String str = hr.getBodyString().trim();

        if (str.length() <= 5) {
            int error = 0;
            try {
                error = Integer.parseInt(str);
            } catch (Exception e) {
            }
            if (error < 0) {
                if(error == -15){
                    sessionId = null;
                    throw new AuthException();
                }
                throw new Exception(errorMessage(error));
            }
        }

        return str;
    }


    /**
     * Gives the text for the service's numeric error codes; any code outside 0 to -22 gives
     * "unknown".
     */
    private String errorMessage(int i) {
        String msg;
        switch (i) {
            case 0: msg = "Success"; break;
            case -1: msg = "An internal error has occurred. Please submit a bug report, detailing the exact circumstances in which this error occurred."; break;
            case -2: msg = "You have passed invalid arguments to this command."; break;
            case -3: msg = "(always at the request level): A temporary congestion or server malfunction prevented your request from being processed. No data was altered. Retry. Retries must be spaced with exponential backoff."; break;
            case -4: msg = "You have exceeded your command weight per time quota. Please wait a few seconds, then try again (this should never happen in sane real-life applications)."; break;
            case -5: msg = "The upload failed. Please restart it from scratch."; break;
            case -6: msg = "Too many concurrent IP addresses are accessing this upload target URL."; break;
            case -7: msg = "The upload file packet is out of range or not starting and ending on a chunk boundary."; break;
            case -8: msg = "The upload target URL you are trying to access has expired. Please request a fresh one."; break;
            case -9: msg = "Object (typically, node or user) not found"; break;
            case -10: msg = "Circular linkage attempted"; break;
            case -11: msg = "Access violation (e.g., trying to write to a read-only share)"; break;
            case -12: msg = "Trying to create an object that already exists"; break;
            case -13: msg = "Trying to access an incomplete resource"; break;
            case -14: msg = "A decryption operation failed (never returned by the API)"; break;
            case -15: msg = "Invalid or expired user session, please relogin"; break;
            case -16: msg = "User blocked"; break;
            case -17: msg = "Request over quota"; break;
            case -18: msg = "Resource temporarily not available, please try again later"; break;
            case -19: msg = "Too many connections on this resource"; break;
            case -20: msg = "Write failed"; break;
            case -21: msg = "Read failed"; break;
            case -22: msg = "Invalid application key; request not processed"; break;
            default: msg = "unknown"; break;
        }

        return msg;
    }

    /**
     * Each call uses and then increments requestId, so ids never repeat within one client. The
     * reply body is parsed as a JSON array with one result per command sent.
     */
    @SneakyThrows
    private JSONArray apiRequest(byte[] payload) {
        String url = String.format("https://g.api.mega.co.nz/cs?id=%s%s", requestId++, "&sid=" + sessionId);

        HttpPost hpp = new HttpPost(toLocalPath(url));
        hpp.setHeader("Content-Type", jsonType.toString());
        hpp.setHeader("Accept", jsonType.toString());
        hpp.setEntity(new org.apache.http.entity.ByteArrayEntity(payload));

        HttpResponse hr = executeSimple(hpp);

        return new JSONArray(checkResponse(hr));
    }

    @Override
    @SneakyThrows
    public HttpResponse readRange(String id, long offset, long end) {
        // Split with limit 2, so a ':' among the key's characters stays part of the key.
        String fields[] = id.split(":", 2);
        String handle = fields[0];
        String key = fields[1];

        // Obtain URL.
        String payload = String.format("[{\"a\":\"g\",\"n\":\"%s\",\"g\":1,\"ssl\":0}]", handle);
        JSONArray response = apiRequest(payload.getBytes("ISO-8859-1"));

        // ISO-8859-1 maps each char of the key string to exactly one byte, so the key bytes
        // survive the round trip through a String.
        byte[] ks = key.getBytes("ISO-8859-1");
        JSONObject fileJson = response.optJSONObject(0);
        String url = fileJson.optString("g");
        // s is the file size, used as the end of the Range header.
        long sz = fileJson.optLong("s");

        HttpGet hgp = new HttpGet(url);
        hgp.setHeader("Accept", anyType.toString());
        // The range header is only sent for a non-zero offset and runs to the file size, not to
        // end; end is never used. It starts at the offset's cipher block.
        long skip = offset % 16;
        if (offset > 0) {
            hgp.setHeader("Range", "bytes=" + (offset - skip) + "-" + (sz > 0 ? sz : ""));
        }
        HttpResponse hr = executeSimple(hgp);

        if (hr.checkFailure())
            throw hr.logAndGetException();

        // The body is decrypted while it is read, with a cipher built from the node key and
        // counting from the block it starts at; the bytes before the offset in that block go.
        InputStream in = new CipherInputStream(new StreamWrapper(hr.getStream()), MegaCrypto.createCipher(ks, Cipher.DECRYPT_MODE, offset / 16));
        for (long i = 0; i < skip; i++) {
            in.read();
        }
        hr.setInputStream(in);

        return hr;
    }

    @Override
    @SneakyThrows
    public FileInfoBase getEntry(String path, String remote, boolean partial) {
        throw new Exception("Not Implemented!");
    }

    @Override
    @SneakyThrows
    public String buildUrl(String path, boolean isDirectory, boolean editable) {
        String fields[] = path.split(":", 2);
        String handle = fields[0];
        String key = fields[1];

        String payload = String.format("[{\"a\":\"l\",\"n\":\"%s\"}]", handle);
        return String.format("https://mega.co.nz/#F!%s!%s",
                apiRequest(payload.getBytes("ISO-8859-1")).optString(0),
                MegaCrypto.toBase64(key.getBytes("ISO-8859-1")));
    }

    @Override
    @SneakyThrows
    public void copyEntry(String host, String username, String secret) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(secret)) {
            throw new AuthException();
        }
        if (TextUtils.isEmpty(sessionId)) {
            nodeList = null;
            // secret is "<password hash>#<user hash>" as built by resolveAuth; the hash's bytes may
            // hold a '#' too, the user hash's Base64 never.
            String fields[] = { secret.substring(0, secret.lastIndexOf('#')), secret.substring(secret.lastIndexOf('#') + 1) };
            String passwordKey = fields[0];
            byte[] payload = String.format("[{\"a\":\"us\",\"user\":\"%s\",\"uh\":\"%s\"}]", username, fields[1]).getBytes(charsetName);

            // The login request carries no sid parameter, as no session exists yet.
            HttpPost hpp = new HttpPost(toLocalPath(String.format("https://g.api.mega.co.nz/cs?id=%s%s", requestId++, "")));
            hpp.setHeader("Content-Type", jsonType.toString());
            hpp.setHeader("Accept", jsonType.toString());
            hpp.setEntity(new org.apache.http.entity.ByteArrayEntity(payload));

            HttpResponse hr = executeSimple(hpp);
            JSONObject loginJson = new JSONArray(checkResponse(hr)).optJSONObject(0);

            // The order matters: the password hash decrypts the master key, the master key
            // decrypts the private key, and that key recovers the session id from csid. Clearing
            // nodeList above makes the next listing refetch under the new session.
            masterKey = MegaCrypto.decryptKey(loginJson.optString("k"), passwordKey.getBytes("ISO-8859-1"));
            sessionId = MegaCrypto.decryptSessionId(MegaCrypto.decryptKey(loginJson.optString("privk"), masterKey), MegaCrypto.fromBase64(loginJson.optString("csid")));
        }
    }

    @Override
    public OAuthToken resolveAuth(String username, String password) {
        String hash = MegaCrypto.passwordHash(password);
        String token = MegaCrypto.userHash(username, hash);

        return new OAuthToken(username, hash + "#" + token);
    }

    @SneakyThrows
    private byte[] buildNodePayload(String parentHandle, byte[] key, String name, String handle, NodeType nodeType) {
        byte[] origKey = key;
        if (nodeType == NodeType.FILE)
            key = MegaCrypto.encryptKey(key);

        String attrs = String.format("MEGA{\"n\":\"%s\"}", encodeUrl(name));
        String ai = MegaCrypto.encryptAttributes(attrs, key);

        String payload = String.format("[{\"a\":\"p\",\"t\":\"%s\",\"n\":[{\"h\":\"%s\",\"t\":%d,\"a\":\"%s\",\"k\":\"%s\"}]}]", parentHandle, handle, nodeType.ordinal(), ai, MegaCrypto.toBase64(MegaCrypto.aesEncrypt(origKey, masterKey)));

        return payload.getBytes("ISO-8859-1");
    }

    @Override
    @SneakyThrows
    public FileInfoBase doPutFile(String path, String remote, long length, InputStream in, ProgressListener pl) {
        String fields[] = path.split(":", 2);
        String parentHandle = fields[0];
        if (TextUtils.isEmpty(parentHandle)) {
            parentHandle = rootHandle;
        }
        String uploadFeatures = parentHandle + remote;

        InputStream uploadStream = null;
        HttpResponse hr;
        MegaNode node;
        try {
            if (uploadHandle == null || uploadKey == null || !uploadTarget.equals(uploadFeatures)) {
                uploadTarget = uploadFeatures;
                // length is declared to the server here and also bounds the request entity below,
                // so it must equal the stream's byte count.
                JSONArray upResponse = apiRequest(String.format("[{\"a\":\"u\",\"s\":%d}]", length).getBytes("ISO-8859-1"));
                String uploadUrl = upResponse.optJSONObject(0).getString("p") + "/0";

                // A random 32-byte key encrypts the data with counter 0 as it is sent; the same
                // key is later given to buildNodePayload.
                uploadKey = MegaCrypto.randomBytes(32);
                uploadStream = new CipherInputStream(new StreamWrapper(in), MegaCrypto.createCipher(uploadKey, Cipher.ENCRYPT_MODE, 0));

                HttpPost hpp = new HttpPost(uploadUrl);
                hpp.setEntity(new ProgressEntity(new InputStreamEntity(uploadStream, length), pl));

                // Up to six attempts, with a one-second sleep after each HTTP failure. A
                // successful reply of five characters or fewer is rejected, since it cannot be an
                // upload handle.
                int i = 0;
                hr = null;
                while (i < 6) {
                    hr = executeSimple(hpp);
                    if (hr.checkFailure())
                        FileUtils.sleep(1 * 1 * 1000);
                    else {
                        uploadHandle = checkResponse(hr);
                        if (uploadHandle.length() <= 5)
                            throw new Exception("Id length <= 5 >> " + uploadHandle);
                        break;
                    }
                    i++;

                }
                assert hr != null;
                // Reached after six failed attempts; the last failure is thrown.
                if (hr.checkFailure())
                    throw hr.logAndGetException();

            }
            nodeList = null;

            JSONArray response = apiRequest(buildNodePayload(parentHandle, uploadKey, remote, uploadHandle, NodeType.FILE));
            node = new MegaNode(response.optJSONObject(0).optJSONArray("f").optJSONObject(0), NodeType.FILE, masterKey, charsetName, nodeKeys);

            // Clearing the handle and key once the node exists forces the next upload to send its
            // data again.
            uploadHandle = null;
            uploadKey = null;
            return node;
        } finally {
            // to close CipherInputStream and upload failed
            IoUtils.closeQuietly(uploadStream);
            IoUtils.closeQuietly(in);
        }
    }

    @Override
    @SneakyThrows
    public void setReadOnly(String path, boolean readonly) {
        String fields[] = path.split(":", 2);
        String handle = fields[0];

        String payload = String.format("[{\"a\":\"d\",\"n\":\"%s\"}]", handle);
        JSONArray response = apiRequest(payload.getBytes("ISO-8859-1"));
        nodeList = null;
    }

    @Override
    public boolean requiresAuth(String url) {
        return false;
    }

    @Override
    public final FileInfoBase makeDirectory(String remoteDir, String newFolder) {
        String fields[] = remoteDir.split(":", 2);
        String parentHandle = fields[0];

        byte[] payload = buildNodePayload(!TextUtils.isEmpty(parentHandle) ? parentHandle : rootHandle, MegaCrypto.randomBytes(16), newFolder, "xxxxxx", NodeType.DIRECTORY);
        JSONArray response = apiRequest(payload);
        nodeList = null;

        return new MegaNode(response.optJSONObject(0).optJSONArray("f").optJSONObject(0), NodeType.DIRECTORY, masterKey, charsetName, nodeKeys);

    }

    @Override
    @SneakyThrows
    public FileInfoBase createFolder(String newFolderId, String parentFolderId, boolean createMultiLevel) {
        String fields[] = newFolderId.split(":", 2);
        String nodeHandle = fields[0];

        fields = parentFolderId.split(":", 2);
        String parentHandle = fields[0];

        String payload = String.format("[{\"a\":\"m\",\"n\":\"%s\",\"t\":\"%s\"}]", nodeHandle, TextUtils.isEmpty(parentHandle) ? rootHandle : parentHandle);
        JSONArray response = apiRequest(payload.getBytes("ISO-8859-1"));
        nodeList = null;

        return null;
    }

    @Override
    public String getBaseUrl() {
        return "Mega";
    }

    @Override
    @SneakyThrows
    public List listFolder(String remoteDir) {

        String fields[] = remoteDir.split(":", 2);
        String handle = fields[0];

        // Fetches the tree only on the first call or after a change has cleared nodeList.
        loadNodeKeys();

        if (nodeList == null)
            return new ArrayList();
        else {
            List nodes = new ArrayList();
            int i = 0, len = nodeList.length();
            while (i < len) {

                JSONObject nodeJson = nodeList.getJSONObject(i);

                String parentHandle = nodeJson.optString("p");
                NodeType nodeType = NodeType.fromCode(nodeJson.optInt("t"));
                if (nodeType == NodeType.ROOT) {
                    rootHandle = nodeJson.optString("h");
                    if (TextUtils.isEmpty(handle))
                        handle = rootHandle;
                }
                if (nodeType == NodeType.FILE || nodeType == NodeType.DIRECTORY // Should ignor locals?
                        ) {
                    if (parentHandle.equals(handle))
                        nodes.add(new MegaNode(nodeJson, nodeType, masterKey, charsetName, nodeKeys));
                }
                i++;

            }

            return nodes;
        }
    }

    @Override
    @SneakyThrows
    public FileInfoBase moveEntry(String sourceId, String targetId, boolean sourceIsFolder) {
        String fields[] = sourceId.split(":", 2);
        String handle = fields[0];
        byte[] key = fields[1].getBytes("ISO-8859-1");
        if (!sourceIsFolder)
            key = MegaCrypto.encryptKey(key);

        String nodeFlags = MegaCrypto.encryptAttributes(String.format("MEGA{\"n\":\"%s\"}", encodeUrl(targetId)), key);
        String payload = String.format("[{\"a\":\"a\",\"attr\":\"%s\",\"key\":\"%s\",\"n\":\"%s\"}]", nodeFlags, MegaCrypto.toBase64(MegaCrypto.aesEncrypt(fields[1].getBytes("ISO-8859-1"), masterKey)), handle);
        JSONArray response = apiRequest(payload.getBytes("ISO-8859-1"));
        nodeList = null;


        return null;
    }

    @Override
    public InputStream openFile(String file) {
        String fields[] = file.split(":", 2);
        String handle = fields[0];
        String key = fields[1];
        InputStream rs = null;
        if (!handle.equals("")) {
            try {
                String payload = String.format("[{\"a\":\"ufa\",\"fah\":\"%s\",\"ssl\":0}]", handle);
                JSONArray response = apiRequest(payload.getBytes("ISO-8859-1"));

                String rawurl = response.optJSONObject(0).optString("p");
                String url = rawurl + "/0";
                HttpPost hpp = new HttpPost(url);
                hpp.setHeader("Content-Type", octetType.toString());
                byte[] fa = MegaCrypto.fromBase64(handle);
                hpp.setEntity(new org.apache.http.entity.ByteArrayEntity(fa));
                HttpResponse hr = executeSimple(hpp);
                if (hr.checkFailure())
                    throw hr.logAndGetException();

                byte data[] = hr.readBytes();
                rs = null;
                if (Arrays.equals(fa, com.android.mixplorer.util.ByteUtils.copyRange(data, 0, 8))) {
                    // The int at byte 8 gives the start of the encrypted part. The length is
                    // data.length minus that start, for example 28 for 40 bytes with the start at
                    // 12, and ostart itself when the difference is negative.
                    int ostart = MegaCrypto.readInt(data, 8);
                    int end = data.length - ostart;
                    if (end < 0)
                        end = ostart;
                    // When fewer than 12 bytes are counted, the length is instead read from the
                    // int at byte 20, minus ostart.
                    if (end - 12 < 0)
                        // not enough for next chunk header with proper length count size minimum of 12 bytes long
                        end = MegaCrypto.readInt(data, 8 + 12) - ostart;

                    byte subdata[] = com.android.mixplorer.util.ByteUtils.copyRange(data, ostart, ostart + end);
                    rs = new ByteArrayInputStream(MegaCrypto.decryptBlock(MegaCrypto.encryptKey(key.getBytes("ISO-8859-1")), subdata, Cipher.DECRYPT_MODE));
                }
            } catch (Exception e) {

            }
        }

        return rs;
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public String getAccountId() {
        return "https://mega.co.nz/#register";
    }

    @Override
    @SneakyThrows
    public List searchEntries(String folderId, String query) {
        String fields[] = folderId.split(":", 2);
        String handle = fields[0];

        loadNodeKeys();

        if (nodeList == null)
            return new ArrayList();
        else {
            List nodes = new ArrayList();

            int i = 0, len = nodeList.length();
            while (i < len) {
                JSONObject nodeJson = nodeList.getJSONObject(i);

                String parentHandle = nodeJson.optString("p");
                NodeType nodeType = NodeType.fromCode(nodeJson.optInt("t"));
                if (nodeType == NodeType.ROOT) {
                    rootHandle = nodeJson.optString("h");

                    if (TextUtils.isEmpty(handle))
                        handle = rootHandle;
                }
                if (nodeType == NodeType.FILE || nodeType == NodeType.DIRECTORY) {
                    MegaNode ei = new MegaNode(nodeJson, nodeType, masterKey, charsetName, nodeKeys);
                    if (parentHandle.equals(handle) && ei.getFileName().contains(query))
                        nodes.add(ei);
                }
                i++;

            }

            return nodes;
        }
    }

    @Override
    @SneakyThrows
    public String getVersion() {
        throw new Exception();
    }

    @Override
    @SneakyThrows
    public TokenSource getTokenSource() {
        // Fetched once and cached for the life of this client. Before sign-in there is no session
        // to ask with: a refused request would clear the session that a sign-in running beside it sets.
        if (TextUtils.isEmpty(sessionId)) {
            throw new AuthException();
        }
        if (storageInfo == null) {
            // The "uq" command's first result object is wrapped in MegaStorageInfo.
            JSONArray response = apiRequest("[{\"a\":\"uq\",\"strg\":1,\"xfer\":1,\"pro\":1}]".getBytes("ISO-8859-1"));
            storageInfo = new MegaStorageInfo(response.optJSONObject(0));
        }
        return storageInfo;
    }

    /**
     * One "f" command returns the whole tree. Each entry of "ok" pairs a handle with an encrypted
     * key, which masterKey decrypts into nodeKeys, so sign-in must come first; "f" then becomes
     * nodeList. Nothing is requested while nodeList is set.
     */
    private void loadNodeKeys() throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException, JSONException {
        if (nodeList == null) {

            String payload = String.format("[{\"a\":\"f\",\"c\":%d,\"r\":%d}]", 1, 1);
            JSONObject response = apiRequest(payload.getBytes("ISO-8859-1")).optJSONObject(0);

            JSONArray keyList = response.optJSONArray("ok");
            for (int i = 0, len = keyList.length(); i < len; i++) {
                JSONObject n = keyList.getJSONObject(i);
                nodeKeys.put(n.getString("h"), MegaCrypto.decryptKey(n.getString("k"), masterKey));
            }

            nodeList = response.optJSONArray("f");
        }
    }


}
