// Stand-in for the unserved mp3 tag wrapper library: the editable ID3 fields of one file, plus
// the stream facts shown read-only (channel mode, bitrate, length).
package lib.mp3;

import android.graphics.Bitmap;

public class AudioTags {
	public Bitmap cover;
	public String channel;
	/** kbps */
	public int bitrate;
	/** Playing time as "m:ss" or "h:mm:ss". */
	public String length;
	public String title;
	public String artist;
	public String track;
	public String comment;
	public String lyrics;
	public String album;
	public String albumArtist;
	public String year;
	public String genre;
	public String composer;
	public String publisher;
	public String encoder;
	public String authorUrl;
	public String copyright;
}
