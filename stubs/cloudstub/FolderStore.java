package cloudstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The files of a cloud replacement, in a local folder: each item gets an id (the folder's is "0")
 * that stays its own through renames and moves, as the clouds' ids do.
 */
public class FolderStore {
	private final Map<String, File> ids = new LinkedHashMap<String, File>();
	final File root;

	public FolderStore(File root) {
		this.root = root;
		ids.put("0", root);
	}

	/** The item with this id, or null when there is none. */
	public synchronized File get(String id) {
		File file = ids.get(id);
		return file != null && file.exists() ? file : null;
	}

	public long used() {
		long used = 0;
		for (File each : walk(root, new ArrayList<File>())) {
			used += each.length();
		}
		return used;
	}

	public void write(File target, InputStream in) throws IOException {
		try (OutputStream out = new FileOutputStream(target)) {
			in.transferTo(out);
		}
	}

	public boolean delete(File file) {
		for (File each : walk(file, new ArrayList<File>())) {
			each.delete();
		}
		return file.delete();
	}

	public static List<File> list(File folder) {
		List<File> files = new ArrayList<File>();
		File[] children = folder.listFiles();
		if (children != null) {
			Arrays.sort(children);
			files.addAll(Arrays.asList(children));
		}
		return files;
	}

	/** Every file and folder below folder, children after their parent. */
	public static List<File> walk(File folder, List<File> found) {
		for (File each : list(folder)) {
			found.add(each);
			walk(each, found);
		}
		return found;
	}

	public synchronized String idOf(File file) {
		for (Map.Entry<String, File> entry : ids.entrySet()) {
			if (entry.getValue().equals(file)) {
				return entry.getKey();
			}
		}
		String id = String.valueOf(ids.size());
		ids.put(id, file);
		return id;
	}

	/** The item's modification time as the clouds write it (ISO 8601, UTC). */
	public static String date(File file) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(file.lastModified()));
	}

	/** Renames or moves file; the ids of it and of everything below it follow. */
	public synchronized boolean move(File file, File target) {
		if (target.exists() || !file.renameTo(target)) {
			return false;
		}
		String from = file.getPath();
		for (Map.Entry<String, File> entry : ids.entrySet()) {
			String path = entry.getValue().getPath();
			if (path.equals(from) || path.startsWith(from + File.separator)) {
				entry.setValue(new File(target.getPath() + path.substring(from.length())));
			}
		}
		return true;
	}

	public static boolean copy(File file, File target) throws IOException {
		if (target.exists()) {
			return false;
		}
		if (file.isDirectory()) {
			target.mkdir();
			for (File each : list(file)) {
				copy(each, new File(target, each.getName()));
			}
		} else {
			Files.copy(file.toPath(), target.toPath());
		}
		return true;
	}

	/** The file's bytes, or the part that a Range header asks for. */
	public static void content(HttpExchange exchange, File file) throws IOException {
		long start = 0;
		long end = file.length() - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", -1);
			start = Long.parseLong(bounds[0]);
			end = bounds[1].isEmpty() ? end : Math.min(end, Long.parseLong(bounds[1]));
		}
		byte[] data = new byte[(int) Math.max(0, end - start + 1)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			in.readFully(data);
		}
		if (range != null) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length());
		}
		CloudServer.reply(exchange, range != null ? 206 : 200, "application/octet-stream", data);
	}
}
