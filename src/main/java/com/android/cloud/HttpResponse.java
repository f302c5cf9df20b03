/*
 * Holds one HTTP response for the cloud code: status code, headers, body stream, and the request
 * that produced it, so the connection can be aborted. The body stream is read once by only one
 * reader: getBodyString, getBodyXml, readBytes or openStream. After it has been consumed, the
 * other readers get nothing from it. Failing reads drain the stream so the pooled connection can
 * be reused. checkFailure and statusToException turn non-2xx codes into aborts and exceptions.
 */
package com.android.cloud;

import android.util.Log;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;
import com.android.util.IoUtils;
import com.android.util.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HttpResponse {

    private InputStream inputStream;
    /**
     * Stays -1 until setStatusCode is called.
     */
    private int statusCode = -1;
    private org.apache.http.client.methods.HttpRequestBase handler;
    public org.apache.http.Header[] headers;

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns null when no body was attached. Each call wraps the same underlying stream, and the
     * request is attached so the stream can abort it.
     */
    public ProgressInputStream openStream(ProgressListener progressListener) {
	ProgressInputStream ret = null;
	if (inputStream != null) {
	    ret = new ProgressInputStream(inputStream, progressListener);
	    ret.setHandle(handler);
	}

	return ret;
    }

    public HttpResponse setStatusCode(int code) {
	statusCode = code;
	return this;
    }

    public JSONObject getJsonObject(String key) throws JSONException {
	return getJsonObject().getJSONObject(key);
    }

    public void setHandler(org.apache.http.client.methods.HttpRequestBase handler) {
	this.handler = handler;
    }

    public void copyContent(org.apache.http.HttpEntity res) {
	try {
	    if (res != null) {
		inputStream = res.getContent();
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    public void setInputStream(InputStream inputStream) {
	this.inputStream = inputStream;
    }

    public int getResponseCode() {
	return statusCode;
    }

    /**
     * Maps a status code to an exception with a short message. Only 401 yields an AuthException.
     * 503 uses a localized retry text. Codes without a case get "Response failure (n)." with US
     * number formatting, for example "Response failure (502).".
     */
    public Exception statusToException(int errorCode) {
	String message;
	switch (errorCode) {
	case 503:
	    message = errorCode + ": "
		    + StringResources.getPlainString(R.string.try_again);
	    break;
	case 204:
	    message = errorCode + ": No content.";
	    break;
	case 500:
	    message = errorCode + ": Problem on the server.";
	    break;
	case 406:
	    message = errorCode + ": No acceptable.";
	    break;
	case 401:
	    return new AuthException(errorCode
		    + ": Unauthorized. Please log in again.");
	case 403:
	    message = errorCode + ": Forbidden. Please log in again.";
	    break;
	case 404:
	    message = errorCode + ": Resource not found.";
	    break;
	case 307:
	    message = errorCode + ": Not following redirect.";
	    break;
	case 400:
	    message = errorCode + ": Bad request. You can't do that.";
	    break;
	case 408:
	    message = errorCode + ": Request timeout.";
	    break;
	default:
	    message = String.format(Locale.US, "Response failure (%d).",
		    errorCode);
	    break;
	}
	return new Exception(message);
    }

    /**
     * Returns the value of the first header whose name matches regardless of case, or "" if none
     * does. headers must be assigned before calling.
     */
    public String getHeader(String key) {
	String ret = "";
	for (org.apache.http.Header header : headers) {
	    if (key.equalsIgnoreCase(header.getName())) {
		ret = header.getValue();
		break;
	    }
	}

	return ret;
    }

    public boolean checkFailure() {
	// Any status outside 200..299 counts as failure and aborts the request, for example 304 or
	// 401. The initial -1 also counts as failure.
	boolean bad = statusCode / 100 != 2;
	if (bad)
	    handler.abort();
	return bad;
    }

    /**
     * Copies the whole body into memory in 16 KB reads and always closes the stream. Returns null
     * when there is no body.
     */
    public byte[] readBytes() throws IOException {
	InputStream is = getStream();
	if (is == null)
	    return null;

	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	byte buffer[] = new byte[16384];
	try {
	    int read;
	    while ((read = is.read(buffer, 0, buffer.length)) != -1) {
		bos.write(buffer, 0, read);
	    }
	    bos.flush();
	} finally {
	    IoUtils.closeQuietly(is);
	}

	return bos.toByteArray();
    }

    public ProgressInputStream getStream() {
	return openStream(null);
    }

    public JSONObject getJsonObject() throws JSONException {
	return new JSONObject(getBodyString());
    }

    public JSONArray getJsonArray() throws JSONException {
	return new JSONArray(getBodyString());
    }

    /**
     * If reading fails, the rest of the stream is drained and "" is returned. getJsonObject and
     * getJsonArray then fail to parse that empty string.
     */
    public String getBodyString() {
	if (inputStream != null) {
	    try {
		return IoUtils.readString(inputStream, 8 * 1024).trim();
	    } catch (Exception e) {
		IoUtils.drainStream(inputStream);
	    }
	}

	return "";
    }

    public Element getBodyXml() {
	if (inputStream != null) {
	    try {
		Document doc = XmlUtils.parseDocument(inputStream);
		if (doc != null)
		    return doc.getDocumentElement();
	    } catch (Exception e) {
		// end drain for reuse connection.
		IoUtils.drainStream(inputStream);
	    }
	}

	return null;
    }

    /**
     * Reads the body to log it, so the body is no longer available to later readers.
     */
    public Exception logAndGetException() {
	int respCode = getStatusCode();

	try {
	    Log.e("Response", respCode + ": "
		    + FileUtils.toLogString(getBodyString()));
	} catch (Exception e) {
	    //ignore
	}

	return statusToException(respCode);
    }

    public void close() {
	IoUtils.drainStream(inputStream);
    }
}
