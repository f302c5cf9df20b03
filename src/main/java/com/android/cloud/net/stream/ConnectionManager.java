/*
 * Runs one NanoHTTPD server on loopback that maps numbered ids to FileItems. resolvePath stores an
 * item under a new id and returns its URL. serve reads the id from the request path, works out the
 * byte range, and opens the item's stream at the start offset through the item's file system.
 * getInstance creates and starts the single server lazily under the class lock. closeAll tears it
 * down and forgets every registered item, so URLs handed out earlier no longer resolve.
 */
package com.android.cloud.net.stream;

import android.net.Uri;
import android.text.TextUtils;

import com.android.mixplorer.FileItem;
import com.android.mixplorer.archive.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoHTTPD;

/**
 * Streams remote files to media players: resolvePath registers an item and gives a
 * http://127.0.0.1 URL for it; a request for that URL is answered from the item's file system,
 * starting at the offset of a Range header so players can seek. One server for the app, started
 * on first use on a free port; closeAll stops it.
 */
public class ConnectionManager extends NanoHTTPD {
    /**
     * Read and written only inside the two synchronized static methods, which both hold the class
     * lock.
     */
    private static ConnectionManager instance;

    /**
     * Items are added only by resolvePath and removed only by closeAll. The map is concurrent
     * because serve runs on NanoHTTPD's request threads.
     */
    private final Map<String, FileItem> items = new ConcurrentHashMap<String, FileItem>();
    /**
     * Ids start at 1 and only grow, so each URL is distinct even when the same item is resolved
     * twice.
     */
    private final AtomicInteger nextId = new AtomicInteger();

    private ConnectionManager() {
        // Port 0 lets the system choose a free port, which getListeningPort reads back when URLs
        // are built.
        super("127.0.0.1", 0);
    }

    public static synchronized ConnectionManager getInstance() throws IOException {
        if (instance == null) {
            ConnectionManager manager = new ConnectionManager();
            // The server is started before it is stored in instance. If start throws an
            // IOException, instance stays null and the next call tries again with a new server.
            manager.start(SOCKET_READ_TIMEOUT, true);
            instance = manager;
        }
        return instance;
    }

    public static synchronized void closeAll() {
        if (instance != null) {
            instance.stop();
            instance.items.clear();
            instance = null;
        }
    }

    /** The loopback URL for the item; its file name ends the URL so players can see the type. */
    public String resolvePath(FileItem item) {
        String id = String.valueOf(nextId.incrementAndGet());
        items.put(id, item);
        return "http://127.0.0.1:" + getListeningPort() + "/" + id + "/" + Uri.encode(item.getFileName());
    }

    @Override
    public Response serve(IHTTPSession session) {
        // The URI is "/<id>/<name>".
        String[] parts = session.getUri().split("/");
        // For "/7/song.mp3", parts[1] is "7". A path with no id segment finds no item and gets a
        // 404.
        FileItem item = parts.length > 1 ? items.get(parts[1]) : null;
        if (item == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }

        long size = item.getSize();
        long start = 0;
        // end is inclusive. When the size is 0 (unknown), end is -1 and any Range header is
        // ignored below.
        long end = size - 1;
        String range = session.getHeaders().get("range");
        // Only a single "bytes=start-end" range or an open-ended "bytes=start-" range is
        // understood, and only when the size is known.
        boolean partial = range != null && range.startsWith("bytes=") && size > 0;
        if (partial) {
            String[] bounds = range.substring(6).split("-", 2);
            try {
                start = Long.parseLong(bounds[0].trim());
                if (bounds.length > 1 && !TextUtils.isEmpty(bounds[1].trim())) {
                    // An end past the file is clamped. For size 1000 and "bytes=900-2000", end
                    // becomes 999 and 100 bytes are sent.
                    end = Math.min(end, Long.parseLong(bounds[1].trim()));
                }
            } catch (NumberFormatException e) {
                // Malformed numbers fall back to a full 200 response instead of an error. This
                // includes the suffix form "bytes=-500" and lists of several ranges.
                partial = false;
                start = 0;
                end = size - 1;
            }
            // For size 1000, "bytes=1200-" gives start 1200, which is past end 999. The reply is
            // 416, with a Content-Range that names the total size.
            if (start > end) {
                Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                response.addHeader("Content-Range", "bytes */" + size);
                return response;
            }
        }

        // A remote item's MIME type slot carries its SHA-1, so the type comes from the name.
        String mime = getMimeTypeForFile(item.getFileName());

        InputStream in;
        // openStream is given the start offset, so the stream begins at the first requested byte.
        // Any exception becomes a 500 carrying its message.
        try {
            in = FileSystemRegistry.findFileSystem(item.getPath()).openStream(item, start);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
        if (in == null) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "");
        }

        Response response;
        if (partial) {
            // The length is the inclusive span: start 900 and end 999 give 100 bytes.
            response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, in, end - start + 1);
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + size);
        } else if (size > 0) {
            response = newFixedLengthResponse(Response.Status.OK, mime, in, size);
        } else {
            // Unknown size: sent chunked, and without ranges.
            response = newChunkedResponse(Response.Status.OK, mime, in);
        }
        // Ranges are advertised only when the size is known, the same condition that partial uses
        // above.
        if (size > 0) {
            response.addHeader("Accept-Ranges", "bytes");
        }
        return response;
    }
}
