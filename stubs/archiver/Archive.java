// Stand-in for the unserved EncFS volume library: an EncFS volume seen as plain files. Plain paths
// below the root are mapped to coded names on the underlying file system, contents are coded on
// the way in and out. Locked (no key) until ArchiveJob.apply or setPasswordBytes gives its key.
package archiver;

import android.text.TextUtils;

import archiver.codec.CompressionMethod;

import com.android.cloud.ProgressListener;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.archive.FileSystemApi;
import com.android.mixplorer.archive.ItemCallback;
import com.android.mixplorer.archive.SearchMode;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

public class Archive {
	private final String rootPath;
	private FileProvider provider;
	private CompressionMethod settings;
	private VolumeKey key;
	private FileCoder coder;

	/** A volume whose root folder is archivePath; attach gives the file system holding it. */
	public Archive(String archivePath) {
		rootPath = archivePath.endsWith("/") && archivePath.length() > 1 ? archivePath.substring(0, archivePath.length() - 1) : archivePath;
	}

	Archive(FileProvider provider, CompressionMethod settings) {
		this(provider.rootPath);
		this.provider = provider;
		this.settings = settings;
	}

	public void attach(FileSystemApi fs) {
		provider = new FileProvider(fs, rootPath);
	}

	public FileProvider getProvider() {
		return provider;
	}

	public String getRootPath() {
		return rootPath;
	}

	/** The volume's settings from its ".encfs6.xml", or null when the folder has none. */
	public CompressionMethod getSettings() throws IOException {
		if (settings == null) {
			FileItem item = provider.fs.findItem(rootPath + "/" + CompressionMethod.CONFIG_NAME);
			if (item == null) {
				return null;
			}
			InputStream in = provider.fs.openStream(item, 0);
			if (in == null) {
				throw new IOException("Cannot read " + CompressionMethod.CONFIG_NAME);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			try {
				settings = CompressionMethod.parse(out.toByteArray());
			} catch (RuntimeException e) {
				throw new IOException(e);
			}
		}
		return settings;
	}

	void writeSettings() throws IOException {
		byte[] xml = settings.toXml();
		try {
			provider.fs.uploadStream(new ByteArrayInputStream(xml), xml.length, rootPath + "/" + CompressionMethod.CONFIG_NAME, null, null);
		} catch (Exception e) {
			throw io(e);
		}
	}

	/** Whether the folder is a volume this implementation can open. */
	public boolean supportsEncryption() throws IOException {
		return getSettings() != null && settings.isSupported();
	}

	/** The volume key (AES key and IV base), or null while locked. */
	public byte[] getKey() {
		return key != null ? key.data : null;
	}

	/** Sets the volume key; null locks the volume. */
	public void setPasswordBytes(byte[] volumeKey) {
		if (volumeKey == null) {
			key = null;
			coder = null;
		} else {
			key = new VolumeKey(volumeKey, settings);
			coder = new FileCoder(key, settings);
		}
	}

	// ---- paths

	private static IOException io(Exception e) {
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		if (e instanceof IOException) {
			return (IOException) e;
		}
		if (e instanceof InterruptedException) {
			Thread.currentThread().interrupt();
			return new InterruptedIOException(e.getMessage());
		}
		return new IOException(e);
	}

	private VolumeKey key() throws IOException {
		if (key == null) {
			throw new IOException("EncFS volume is locked");
		}
		return key;
	}

	private long[] newChain() {
		return settings.chainedNameIV ? new long[1] : null;
	}

	private static long[] copy(long[] chain) {
		return chain == null ? null : new long[] {chain[0]};
	}

	/** The coded form of a plain path below the root; chain ends as the IV for its children. */
	private String encode(String plainPath, long[] chain) throws IOException {
		if (plainPath.endsWith("/") && plainPath.length() > 1) {
			plainPath = plainPath.substring(0, plainPath.length() - 1);
		}
		if (plainPath.equals(rootPath)) {
			return rootPath;
		}
		if (!plainPath.startsWith(rootPath + "/")) {
			throw new IOException("Not inside the volume: " + plainPath);
		}
		StringBuilder sb = new StringBuilder(rootPath);
		for (String part : plainPath.substring(rootPath.length() + 1).split("/")) {
			if (part.length() > 0) {
				sb.append('/').append(key().encodeName(part, chain));
			}
		}
		return sb.toString();
	}

	private String encode(String plainPath) throws IOException {
		return encode(plainPath, newChain());
	}

	private static String parentOf(String path) {
		int i = path.lastIndexOf('/');
		return i > 0 ? path.substring(0, i) : "/";
	}

	private static String nameOf(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private FileItem coded(FileItem item) throws IOException {
		FileItem c = item.copyItem();
		c.setPath(encode(item.getPath()));
		if (!item.isDirectory()) {
			c.setSize(coder.codedSize(item.getSize()));
		}
		return c;
	}

	private FileItem plain(FileItem coded, String plainPath) {
		if (coded == null) {
			return null;
		}
		FileItem p = coded.copyItem();
		p.setPath(plainPath);
		if (!p.isDirectory()) {
			p.setSize(coder.plainSize(coded.getSize()));
		}
		return p;
	}

	/**
	 * With chained name IVs a folder's children are coded with its path; after the folder moved,
	 * its children are coded anew, all the way down.
	 */
	private void recode(String codedDir, long[] oldChain, long[] newChain) throws Exception {
		if (oldChain == null || oldChain[0] == newChain[0]) {
			return;
		}
		for (Object o : provider.fs.listFolder(codedDir)) {
			FileItem child = (FileItem) o;
			long[] oldC = copy(oldChain);
			long[] newC = copy(newChain);
			String name;
			try {
				name = key.decodeName(child.getFileName(), oldC);
			} catch (IOException e) {
				continue;
			}
			String newName = key.encodeName(name, newC);
			provider.fs.createFolder(child, newName);
			if (child.isDirectory()) {
				recode(codedDir + "/" + newName, oldC, newC);
			}
		}
	}

	// ---- file operations

	/** Renames the item to newName in its folder. */
	public FileItem makeFolder(FileItem item, String newName) throws IOException {
		String parent = parentOf(item.getPath());
		return move(item, parent + "/" + newName, null, true);
	}

	/** Moves the item to destPath. */
	public FileItem makeFolderWithProgress(FileItem item, String destPath, ProgressListener listener) throws IOException {
		return move(item, destPath, listener, false);
	}

	private FileItem move(FileItem item, String destPath, ProgressListener listener, boolean rename) throws IOException {
		try {
			long[] oldChain = newChain();
			FileItem codedItem = item.copyItem();
			codedItem.setPath(encode(item.getPath(), oldChain));
			long[] newChain = newChain();
			String codedDest = encode(destPath, newChain);
			FileItem result = rename ? provider.fs.createFolder(codedItem, nameOf(codedDest))
					: provider.fs.createFolderWithProgress(codedItem, codedDest, listener);
			if (item.isDirectory()) {
				recode(codedDest, oldChain, newChain);
			}
			if (result == null) {
				return null;
			}
			FileItem p = item.copyItem();
			p.setPath(destPath);
			return p;
		} catch (Exception e) {
			throw io(e);
		}
	}

	/** Copies the item to destPath inside the volume; a folder is copied with its contents. */
	public FileItem writeFileWithProperties(FileItem item, String destPath, ProgressListener listener, Properties options) throws IOException {
		try {
			if (item.isDirectory()) {
				FileItem dir = resolveEntry(destPath);
				for (Object o : listEntries(item.getPath())) {
					FileItem child = (FileItem) o;
					writeFileWithProperties(child, destPath + "/" + child.getFileName(), listener, options);
				}
				return dir;
			}
			return plain(provider.fs.createFileWithProperties(coded(item), encode(destPath), listener, options), destPath);
		} catch (Exception e) {
			throw io(e);
		}
	}

	/** Writes the plain stream (length bytes, or unknown when negative) to path, coded. */
	public FileItem writeStream(InputStream in, long length, String path, ProgressListener listener, Properties properties) throws IOException {
		key();
		try {
			return plain(provider.fs.uploadStream(coder.encode(in), coder.codedSize(length), encode(path), listener, properties), path);
		} catch (Exception e) {
			throw io(e);
		}
	}

	/** The plain contents of the item from offset on. */
	public InputStream readStream(FileItem item, long offset) throws IOException {
		key();
		InputStream in = provider.fs.openStream(coded(item), 0);
		if (in == null) {
			throw new IOException("Cannot open " + item.getPath());
		}
		return coder.decode(in, offset);
	}

	/** The plain items of a folder; the volume config and names that do not decode are left out. */
	public List<FileItem> listEntries(String path) throws IOException {
		try {
			long[] chain = newChain();
			String coded = encode(path, chain);
			List<FileItem> result = new ArrayList<>();
			for (Object o : provider.fs.listFolder(coded)) {
				FileItem child = (FileItem) o;
				String name;
				try {
					name = key.decodeName(child.getFileName(), copy(chain));
				} catch (IOException e) {
					continue;
				}
				result.add(plain(child, (path.endsWith("/") ? path : path + "/") + name));
			}
			return result;
		} catch (Exception e) {
			throw io(e);
		}
	}

	/** Folder details are not gathered inside a volume. */
	public void fetchEntriesInto(FileItem item, Object view, Object listener) {
	}

	/**
	 * Searches path by name (per mode), modification time and size bounds (0 maximum: none) and
	 * extensions (kept or left out per includeExtensions); each match goes to callback.
	 */
	public void transferEntries(String path, String query, boolean recursive, SearchMode mode, List extensions, boolean includeExtensions,
			long maxModified, long minModified, long minSize, long maxSize, ItemCallback callback) throws IOException {
		if (TextUtils.isEmpty(query)) {
			return;
		}
		String lower = query.toLowerCase();
		Pattern pattern = mode == SearchMode.REGEX ? Pattern.compile(query) : null;
		LinkedList<String> dirs = new LinkedList<>();
		dirs.add(path);
		Thread thread = Thread.currentThread();
		while (!dirs.isEmpty() && !thread.isInterrupted()) {
			for (Object o : listEntries(dirs.removeFirst())) {
				FileItem item = (FileItem) o;
				if (item.isDirectory() && recursive) {
					dirs.addFirst(item.getPath());
				}
				String name = item.getFileName();
				String lowerName = name.toLowerCase();
				boolean match;
				switch (mode) {
					case PREFIX:
						match = lowerName.startsWith(lower);
						break;
					case SUFFIX:
						match = lowerName.endsWith(lower);
						break;
					case WHOLE:
						match = name.equalsIgnoreCase(query);
						break;
					case REGEX:
						match = pattern.matcher(name).find();
						break;
					default:
						match = lowerName.contains(lower);
				}
				long modified = item.getModifiedTime();
				match = match && (maxModified <= 0 || modified <= maxModified) && modified >= minModified
						&& (maxSize <= 0 || item.getSize() <= maxSize) && item.getSize() >= minSize;
				if (match && extensions != null) {
					int dot = name.lastIndexOf('.');
					match = extensions.contains(dot >= 0 ? name.substring(dot + 1).toLowerCase() : "") == includeExtensions;
				}
				if (match && callback != null) {
					callback.onItemReceived(item);
				}
			}
		}
	}

	/** Deletes the item in the given mode; a folder with its contents. */
	public boolean applyAttributes(FileItem item, DeleteMode mode, ProgressListener listener) throws IOException {
		if (item.isDirectory()) {
			for (FileItem child : listEntries(item.getPath())) {
				applyAttributes(child, mode, listener);
			}
		}
		return provider.fs.setItemAttributes(coded(item), mode, listener);
	}

	/** Creates the folder path. */
	public FileItem resolveEntry(String path) throws IOException {
		try {
			return plain(provider.fs.resolveItem(encode(path)), path);
		} catch (Exception e) {
			throw io(e);
		}
	}

	/** The plain item at path, or null. */
	public FileItem findEntry(String path) throws IOException {
		return plain(provider.fs.findItem(encode(path)), path);
	}

	/** path, or the first numbered variant of it that no item uses. */
	public String getEntryUrl(String path) throws IOException {
		String result = path;
		for (int i = 1; findEntry(result) != null; i++) {
			result = FileUtils.numberedName(path, i);
		}
		return result;
	}
}
