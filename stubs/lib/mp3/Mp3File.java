// Stand-in for the unserved mp3 tag wrapper library: reads and writes the ID3 tags of an mp3 file
// through mp3agic (com.mpatric.mp3agic), writing ID3v2.3.
package lib.mp3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v23Tag;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class Mp3File {
	private final com.mpatric.mp3agic.Mp3File file;

	public Mp3File(String path) throws Exception {
		file = new com.mpatric.mp3agic.Mp3File(path);
	}

	/** The file's tags, ID3v2 fields first and ID3v1 where there is no ID3v2 tag. */
	public AudioTags readTags() {
		AudioTags tags = new AudioTags();
		tags.channel = file.getChannelMode();
		tags.bitrate = file.getBitrate();
		long secs = file.getLengthInSeconds();
		tags.length = secs >= 3600 ? String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60) : String.format("%d:%02d", secs / 60, secs % 60);
		ID3v1 tag = getTag();
		if (tag == null) {
			return tags;
		}
		tags.title = tag.getTitle();
		tags.artist = tag.getArtist();
		tags.track = tag.getTrack();
		tags.comment = tag.getComment();
		tags.album = tag.getAlbum();
		tags.year = tag.getYear();
		tags.genre = tag.getGenreDescription();
		if (tag instanceof ID3v2) {
			ID3v2 v2 = (ID3v2) tag;
			tags.lyrics = v2.getLyrics();
			tags.albumArtist = v2.getAlbumArtist();
			tags.composer = v2.getComposer();
			tags.publisher = v2.getPublisher();
			tags.encoder = v2.getEncoder();
			tags.authorUrl = v2.getUrl();
			tags.copyright = v2.getCopyright();
			byte[] image = v2.getAlbumImage();
			if (image != null) {
				tags.cover = BitmapFactory.decodeByteArray(image, 0, image.length);
			}
		}
		return tags;
	}

	/**
	 * Writes tags into the ID3v2 tag (made if missing). With whole set, every field is taken as
	 * given and empty ones are cleared; otherwise (one edit for several files) only filled fields
	 * and a set cover change the file.
	 */
	public void applyTags(AudioTags tags, boolean whole) {
		ID3v2 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : new ID3v23Tag();
		if (whole || filled(tags.title)) tag.setTitle(tags.title);
		if (whole || filled(tags.artist)) tag.setArtist(tags.artist);
		if (whole || filled(tags.track)) tag.setTrack(tags.track);
		if (whole || filled(tags.comment)) tag.setComment(tags.comment);
		if (whole || filled(tags.lyrics)) tag.setLyrics(tags.lyrics);
		if (whole || filled(tags.album)) tag.setAlbum(tags.album);
		if (whole || filled(tags.albumArtist)) tag.setAlbumArtist(tags.albumArtist);
		if (whole || filled(tags.year)) tag.setYear(tags.year);
		if (filled(tags.genre)) {
			tag.setGenreDescription(tags.genre);
		} else if (whole) {
			tag.setGenre(-1);
		}
		if (whole || filled(tags.composer)) tag.setComposer(tags.composer);
		if (whole || filled(tags.publisher)) tag.setPublisher(tags.publisher);
		if (whole || filled(tags.encoder)) tag.setEncoder(tags.encoder);
		if (whole || filled(tags.authorUrl)) tag.setUrl(tags.authorUrl);
		if (whole || filled(tags.copyright)) tag.setCopyright(tags.copyright);
		if (tags.cover != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			tags.cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
			tag.setAlbumImage(out.toByteArray(), "image/jpeg");
		} else if (whole) {
			tag.clearAlbumImage();
		}
		file.setId3v2Tag(tag);
	}

	private static boolean filled(String s) {
		return s != null && s.length() > 0;
	}

	public boolean hasTag() {
		return file.hasId3v2Tag() || file.hasId3v1Tag();
	}

	/** The ID3v2 tag, or the ID3v1 tag when there is none; null without tags. */
	public ID3v1 getTag() {
		return file.hasId3v2Tag() ? file.getId3v2Tag() : file.hasId3v1Tag() ? file.getId3v1Tag() : null;
	}

	public boolean hasCustomTags() {
		return file.hasCustomTag();
	}

	public void removeCustomTags() {
		file.removeCustomTag();
	}

	public void removeId3v1Tag() {
		file.removeId3v1Tag();
	}

	public void removeId3v2Tag() {
		file.removeId3v2Tag();
	}

	/** Writes the audio with the current tags to target, which must differ from the source. */
	public void save(File target) throws Exception {
		file.save(target.getPath());
	}
}
