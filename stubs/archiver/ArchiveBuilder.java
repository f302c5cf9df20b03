// Stand-in for the unserved EncFS volume library: starts opening or creating a volume.
package archiver;

import archiver.codec.CompressionMethod;

public class ArchiveBuilder {
	/** A job on the volume of provider; settings are its current config (null when it has none). */
	public ArchiveJob from(FileProvider provider, CompressionMethod settings) {
		return new ArchiveJob(provider, settings);
	}
}
