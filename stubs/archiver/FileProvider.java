// Stand-in for the unserved EncFS volume library: the storage under a volume, i.e. the file
// system holding the volume's root folder, and that root's path.
package archiver;

import com.android.mixplorer.archive.FileSystemApi;

public class FileProvider {
	final FileSystemApi fs;
	final String rootPath;

	public FileProvider(FileSystemApi fs, String rootPath) {
		this.fs = fs;
		this.rootPath = rootPath;
	}

	/** The underlying file system's preferred copy buffer size. */
	public int getId() {
		return fs.getProviderId();
	}
}
