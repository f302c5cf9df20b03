/*
 * Base client for a cloud storage server. It owns an Apache HttpClient and a shared
 * HttpClientContext, sends requests through executeRequest, and keeps a cache of folder entries
 * keyed by absolute path. Many operations only throw a plain Exception here, so a subclass
 * overrides those its server supports. resolveEntry fills the cache by listing each missing parent
 * through listFolder, and the prefix methods keep the keys in step after renames, moves and
 * deletes. putFile sends large uploads through ChunkedUploader, and BoundCallbacks routes its
 * callbacks back to this client's newUploadSession, prepareRequest and createLink.
 */
package com.android.cloud;

import com.android.mixplorer.R;
import com.android.mixplorer.FileInfoBase;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CloudClient {

	/**
	 * Empty token handed to addAuthorization alongside auth on each authorized request.
	 */
	protected OAuthToken defaultAuth = new OAuthToken("", "");
	/**
	 * While null, executeRequest adds no authorization; hasAuth also needs the token to be valid.
	 */
	protected OAuthToken auth = null;

	protected final Charset charset;
	/**
	 * Context passed to every execute call; configureAuth stores credentials in it, and it
	 * survives the client rebuilds done by initHttp.
	 */
	private final org.apache.http.client.protocol.HttpClientContext httpBuilder;
	private org.apache.http.impl.client.CloseableHttpClient httpClient;
	protected final org.apache.http.entity.ContentType octetType, formType, anyType, multipartType, jsonType,
			xmlType, textType, textXmlType;

	protected final String charsetName;

	/**
	 * Cached folder entries keyed by absolute path such as /docs/a; putEntry adds only
	 * directories, a null value marks a tombstone, and clearCache keeps the / key.
	 */
	protected Map entries = new HashMap();

	protected final String verifierName = "oauth_verifier";

	/** Builds the HTTP client; trustAll (the bookmark's trust setting) accepts every certificate. */
	public void initHttp(boolean trustAll) {
		httpClient = ClientFactory.createClient(charset, trustAll);
	}

	/** Rebuilds the HTTP client so that it accepts every certificate, or checks them again. */
	public void setTrustAll(boolean trustAll) {
		initHttp(trustAll);
	}

	protected HttpResponse executeRequest(org.apache.http.client.methods.HttpRequestBase request, AuthType type) throws IOException,
			InvalidKeyException {
		try {
			// The type is passed on whenever auth is set, even the AuthType.NONE that
			// executeSimple uses.
			if (auth != null)
				com.android.cloud.ClientFactory.addAuthorization(request, defaultAuth, auth, type);

			HttpResponse response = new HttpResponse();

			org.apache.http.HttpResponse resp = null;
			int tries = 0;
			// Any exception from execute leaves this loop by throwing, so only a null result leads
			// to another of the three tries.
			while (resp == null && tries < 3) {
				try {
					resp = httpClient.execute(request, httpBuilder);
					tries++;
				} catch (javax.net.ssl.SSLException e) {
					e.printStackTrace();
					// A certificate that the trust manager rejected goes on as itself, so the user
					// is asked to trust the server; any other SSLException carries only the text.
					for (Throwable cause = e; cause != null; cause = cause.getCause()) {
						if (cause instanceof com.android.errors.CertificateRejectedException) {
							throw sneakyThrow(cause);
						}
					}
					throw new javax.net.ssl.SSLException(e.toString());
				} catch (OutOfMemoryError e) {
					// A fresh error with no message or cause replaces the original.
					throw new OutOfMemoryError();
				} catch (Exception e) {
					e.printStackTrace();
					// Any other failure, a plain IOException included, becomes an IOException
					// carrying only the localized try-again string.
					throw new IOException(com.android.mixplorer.menu.StringResources
							.getPlainString(R.string.try_again));
				}
			}

			if (resp == null)
				throw new IOException(com.android.mixplorer.menu.StringResources
						.getPlainString(R.string.try_again));

			// The response keeps the request, the entity, the status code and all headers.
			response.setHandler(request);
			response.copyContent(resp.getEntity());
			response.setStatusCode(resp.getStatusLine().getStatusCode());
			response.headers = resp.getAllHeaders();
			return response;
		} catch (Exception e) {
			// Aborting releases the request's connection before the error propagates.
			request.abort();
			throw e;
		}
	}

	/**
	 * ChunkedUploader calls this and prepareRequest for every part through BoundCallbacks, so both
	 * must be overridden before supportsChunking returns true.
	 */
	protected org.apache.http.client.methods.HttpRequestBase newUploadSession(InputStream inputStream, long length,
			ProgressListener listener, long offset, String tag) {
		throw sneakyThrow(new Exception());
	}

	/**
	 * Must give a PartResult whose size is the total the server has confirmed, since
	 * ChunkedUploader stores it as bytesDone.
	 */
	protected PartResult prepareRequest(org.apache.http.client.methods.HttpRequestBase request) {
		throw sneakyThrow(new Exception());
	}

	public boolean requiresAuth(String urlString) {
		return false;
	}

	public CloudClient(Charset encoding, boolean trustAll) {
		charset = encoding;
		charsetName = encoding.name();
		httpBuilder = org.apache.http.client.protocol.HttpClientContext.create();

		initHttp(trustAll);

		// Binary and wildcard types get no charset; the textual ones use charsetName.
		octetType = org.apache.http.entity.ContentType.create("application/octet-stream", (Charset) null);
		formType = org.apache.http.entity.ContentType.create("application/x-www-form-urlencoded", charsetName);
		anyType = org.apache.http.entity.ContentType.create("*/*", (Charset) null);
		multipartType = org.apache.http.entity.ContentType.create("multipart/form-data", charsetName);
		jsonType = org.apache.http.entity.ContentType.create("application/json", charsetName);
		xmlType = org.apache.http.entity.ContentType.create("application/xml", charsetName);
		textType = org.apache.http.entity.ContentType.create("text/plain", charsetName);
		textXmlType = org.apache.http.entity.ContentType.create("text/xml", charsetName);
	}

	public InputStream openFile(String path) {
		return null;
	}

	public HttpResponse readRange(String path, long start, long end) {
		throw sneakyThrow(new Exception());
	}

	protected HttpResponse executeSimple(org.apache.http.client.methods.HttpRequestBase request) throws IOException, InvalidKeyException {
		return executeRequest(request, AuthType.NONE);
	}

	public String buildUrl(String path, boolean withProtocol, boolean isApi) {
		throw sneakyThrow(new Exception());
	}

	protected String toServerPath(String path) {
		return com.android.mixplorer.options.FileUtils.toRelativePath(path);
	}

	/** A name, path or URL with what a URL cannot carry escaped (spaces, #, %, '); its separators :/?&=+@ stay. */
	protected String toLocalPath(String serverPath) {
		return serverPath == null ? null : com.android.mixplorer.options.FileUtils.encode(serverPath).replace("%3A", ":")
				.replace("%3F", "?").replace("%26", "&").replace("%3D", "=").replace("%2B", "+").replace("%40", "@");
	}

	protected String decodeName(String name) {
		return com.android.mixplorer.options.FileUtils.normalizeName(name);
	}

	public void removePrefix(String path) {
		// This is a plain prefix match: removing /a also drops /a/b and /ab.
		for (Iterator<String> it = entries.keySet().iterator(); it.hasNext();) {
			String eachKey = it.next();
			if (eachKey.startsWith(path))
				it.remove();
		}
	}

	public void renamePrefix(String path, String newName) {

		// Example: path /docs/old, newName new and key /docs/old/x give /docs/new/x; /docs/older
		// is untouched because only the exact path or keys under path + / match.
		Map temp = new HashMap();
		for (Iterator<String> it = entries.keySet().iterator(); it.hasNext();) {
			String eachKey = it.next();

			if (eachKey.equals(path) || eachKey.startsWith(path + "/")) {
				FileInfoBase entry = (FileInfoBase) entries.get(eachKey);
				it.remove();
				// Keys are collected first because adding to the map while iterating would fail;
				// each keeps what follows the renamed item.
				temp.put(path.substring(0, path.lastIndexOf("/") + 1) + newName + eachKey.substring(path.length()), entry);
			}
		}
		for (Iterator it = temp.keySet().iterator(); it.hasNext();) {
			String eachKey = (String) it.next();
			entries.put(eachKey, temp.get(eachKey));
		}
	}

	public void movePrefix(String path, String newPath) {
		// Example: path /a/b and newPath /c turn key /a/b/x into FileUtils.joinPath of /c and b,
		// followed by /x.
		Map temp = new HashMap();
		for (Iterator<String> it = entries.keySet().iterator(); it.hasNext();) {
			String eachKey = it.next();

			if (eachKey.equals(path) || eachKey.startsWith(path + "/")) {
				FileInfoBase entry = (FileInfoBase) entries.get(eachKey);
				it.remove();
				// Collected first, as in renamePrefix: each moves under newPath with its name.
				temp.put(com.android.mixplorer.options.FileUtils.joinPath(newPath, path.substring(path.lastIndexOf("/") + 1))
						+ eachKey.substring(path.length()), entry);
			}
		}
		entries.putAll(temp);
	}

	public void putEntry(String path, FileInfoBase tag) {
		// Files are not cached, so resolveEntry returns null for them.
		if (tag.isDirectory()) {
			entries.put(path, tag);
		}
	}

	public void putTombstone(String target) {
		// The null value keeps the key present, so resolveEntry finds it without listing and
		// returns null; clearCache removes it.
		entries.put(com.android.mixplorer.options.FileUtils.joinPath(target, "/#%fake%#"), null);
	}

	private void loadChildren(String path) {
		// path must map to a non-null entry, and that entry's sort key is what listFolder
		// receives.
		String parentKey = ((FileInfoBase) entries.get(path)).getSortKey();

		List<FileInfoBase> children = listFolder(parentKey);

		for (FileInfoBase child : children) {
			if (!child.isDirectory())
				continue;
			// Under the root no extra slash is added: / and docs give /docs, while /docs and a
			// give /docs/a.
			putEntry(((path + ((path.equals("/")) ? "" : "/")) + child.getFileName()), child);
		}
	}

	public String getAccountId() {
		return null;
	}

	public String getBaseUrl() {
		return null;
	}

	public OAuthToken resolveAuth(String key, String secret) {
		throw sneakyThrow(new Exception());
	}

	public TokenSource getTokenSource() {
		throw sneakyThrow(new Exception());
	}

	public List listFolder(String path) {
		throw sneakyThrow(new Exception());
	}

	public List searchEntries(String path, String query) {
		throw sneakyThrow(new Exception());
	}

	public String getVersion() {
		throw sneakyThrow(new Exception());
	}

	public void onDisconnect() {
	}

	public void clearCache() {
		// Keeping / lets resolveEntry rebuild everything else from the root.
		for (Iterator<String> it = entries.keySet().iterator(); it.hasNext();) {
			String path = it.next();

			if (!path.equals("/"))
				it.remove();
		}
	}

	// Loads every missing parent folder along the path into the cache
	public FileInfoBase resolveEntry(String path) {
		// Example for /a/b with only / cached: listing / may add /a, then listing /a may add /a/b.
		// A folder that isn't found stops further listing because its children's parent is absent,
		// and the result is null.
		if (!entries.containsKey(path)) {
			String[] parts = com.android.mixplorer.options.FileUtils.split(path, "/");

			String lastKey = "";
			for (String eachPart : parts) {
				if (eachPart.length() > 0) {
					String oldKey = lastKey.length() == 0 ? "/" : lastKey;
					lastKey = lastKey + "/" + eachPart;

					if (entries.containsKey(oldKey) && !entries.containsKey(lastKey)) {
						loadChildren(oldKey);
					}
				}
			}
		}
		return (FileInfoBase) entries.get(path);
	}

	protected FileInfoBase createLink(String tag, String path, String mime) {
		throw sneakyThrow(new Exception());
	}

	public FileInfoBase getEntry(String token, String oldToken, boolean fetch) {
		throw sneakyThrow(new Exception());
	}

	public FileInfoBase moveEntry(String from, String target,
			boolean overwrite) {
		throw sneakyThrow(new Exception());
	}

	public void copyEntry(String oldToken, String token, String newPath) {
		throw sneakyThrow(new Exception());
	}

	public FileInfoBase putFile(String path, String newPath, InputStream source,
			long length, ProgressListener listener) {
		// 1048576 is ChunkedUploader's buffer size, so only uploads longer than one part are
		// chunked, and an unknown length of -1 takes doPutFile. newPath goes where BoundCallbacks
		// and doPutFile take their mime argument.
		return supportsChunking() && length > 1048576L ? new ChunkedUploader(
				source, length).upload(listener, new BoundCallbacks(this, path, newPath))
				: doPutFile(path, newPath, length, source, listener);
	}

	protected FileInfoBase doPutFile(String target, String mime, long length,
			InputStream source, ProgressListener listener) {
		throw sneakyThrow(new Exception());
	}

	public FileInfoBase createFolder(String path, String newPath,
			boolean action) {
		throw sneakyThrow(new Exception());
	}

	public FileInfoBase makeDirectory(String path, String key) {
		throw sneakyThrow(new Exception());
	}

	public void setReadOnly(String readOnly, boolean tag) {
		throw sneakyThrow(new Exception());
	}

	public boolean hasAuth() {
		return auth != null && auth.isValid();
	}

	protected void configureAuth() {
		// auth must be non-null. A valid token replaces the context's credentials provider and
		// registers the same key and secret for the NTLM, Digest, Basic and Bearer schemes on any
		// host, port and realm; NTLM gets no workstation or domain. An invalid token leaves the
		// previous provider in place.
		if (auth.isValid()) {
			httpBuilder.setCredentialsProvider(new org.apache.http.impl.client.BasicCredentialsProvider());
			httpBuilder
					.getCredentialsProvider()
					.setCredentials(new org.apache.http.auth.AuthScope(org.apache.http.auth.AuthScope.ANY_HOST, -1, org.apache.http.auth.AuthScope.ANY_REALM, "NTLM"),
							new org.apache.http.auth.NTCredentials(auth.getKey(), auth.getSecret(), null, null));
			httpBuilder
					.getCredentialsProvider()
					.setCredentials(new org.apache.http.auth.AuthScope(org.apache.http.auth.AuthScope.ANY_HOST, -1, org.apache.http.auth.AuthScope.ANY_REALM, "Digest"),
							new org.apache.http.auth.UsernamePasswordCredentials(auth.getKey(), auth.getSecret()));
			httpBuilder
					.getCredentialsProvider()
					.setCredentials(new org.apache.http.auth.AuthScope(org.apache.http.auth.AuthScope.ANY_HOST, -1, org.apache.http.auth.AuthScope.ANY_REALM, "Basic"),
							new org.apache.http.auth.UsernamePasswordCredentials(auth.getKey(), auth.getSecret()));
			httpBuilder
					.getCredentialsProvider()
					.setCredentials(new org.apache.http.auth.AuthScope(org.apache.http.auth.AuthScope.ANY_HOST, -1, org.apache.http.auth.AuthScope.ANY_REALM, "Bearer"),
							new org.apache.http.auth.UsernamePasswordCredentials(auth.getKey(), auth.getSecret()));
		}
	}

	protected boolean supportsChunking() {
		// While this is false, putFile always uses doPutFile.
		return false;
	}

	protected String encodeUrl(String url) {
		return com.android.mixplorer.options.FileUtils.encode(url);
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
