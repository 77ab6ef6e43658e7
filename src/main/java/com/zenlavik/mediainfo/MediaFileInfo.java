/*
 * Describes one media file: its name, type, size, time, dimensions and duration, plus the local,
 * cache and thumbnail files derived from its path and timestamp. One constructor reads a local
 * File; the other takes a bare path, size and time, and maps the name into local storage. Type is
 * chosen from the name alone: ignored prefixes first, then video, then image extensions,
 * case-insensitive. Read metadata is stored in SharedPreferences as a two-space-separated line
 * under the thumbnail path, and a "thumbInfo" index lists those keys; loadInfo and isCacheUpToDate
 * read it back.
 */
package com.zenlavik.mediainfo;

import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import com.zenlavik.MyApplication;
import com.zenlavik.util.DebugFlags;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

// 媒體檔案資訊管理（大小、比例、長度、時間顯示）
public class MediaFileInfo {

	public static final int VIDEO = 0;
	public static final int IMAGE = 1;
	public static final int OTHER = 2;
	public static final int HIDDEN_OR_SYSTEM = 3;
	private static final String[] VIDEO_EXTENSIONS = { ".mp4", ".mov" };
	private static final String[] IMAGE_EXTENSIONS = { ".jpg" };
	private static final String[] IGNORED_PREFIXES = { ".", "misc/", "system volume information/" };

	public int mediaType; // file type: video, image or other file
	public String dimensions; // 比例(1920x1080)
	public int duration; // seconds 影片長度
	public boolean directory;
	public long size; // bytes 檔案大小
	public long timestamp; // 檔案時間
	public long downloadedSize;
	public String path; // /storage/sdcard/file1.mp4
	public String name; // file1.mp4
	private File file; // file
	private File cacheFile; // cache file
	private File thumbFile;
	public boolean selected;
	public boolean locked;
	public int orientation; // 影片／照片選取方向
	public int downloadState; // 下載狀態

	public File getFile() {
		return file;
	}

	public File getCacheFile() {
		return cacheFile;
	}

	public File getThumbFile() {
		return thumbFile;
	}

	public MediaFileInfo(File file) {
		path = file.getAbsolutePath();
		size = file.length();
		timestamp = file.lastModified();
		name = path.substring(path.lastIndexOf("/") + 1, path.length());
		dimensions = null;
		duration = -1;
		downloadState = 0;
		downloadedSize = 0;
		selected = false;
		directory = file.isDirectory();
		// Cache key: path with "/", "." and "_" removed, then "_" and the timestamp;
		// "/DCIM/a_b.mp4" at time 5 gives "DCIMabmp4_5". The same file with a new timestamp gets a
		// new key.
		this.thumbFile = new File(MyApplication.thumbsFolder + "/"
				+ path.replace("/", "").replace(".", "").replace("_", "") + "_"
				+ timestamp);
		this.file = file;
		cacheFile = new File(MyApplication.getFilesPath() + "/"
				+ path.replace("/", "").replace(".", "").replace("_", "") + "_"
				+ timestamp);
		// A name such as ".x.mp4" becomes HIDDEN_OR_SYSTEM, not VIDEO, because prefixes are
		// checked first.
		for (String prefix : IGNORED_PREFIXES) {
			if (name.toLowerCase().startsWith(prefix)) {
				this.mediaType = HIDDEN_OR_SYSTEM;
				return;
			}
		}
		for (String ext : VIDEO_EXTENSIONS) {
			if (name.toLowerCase().endsWith(ext)) {
				this.mediaType = VIDEO;
				return;
			}
		}
		for (String ext : IMAGE_EXTENSIONS) {
			if (name.toLowerCase().endsWith(ext)) {
				this.mediaType = IMAGE;
				return;
			}
		}
		this.mediaType = OTHER;
	}

	// 以路徑、大小、時間建立（path, size, timestamp）
	public MediaFileInfo(String path, long size, long timestamp) {
		this.path = path;
		this.size = size;
		this.timestamp = timestamp;
		this.directory = path.endsWith("/");
		String parseName = this.directory ? path.substring(0, path.length() - 1) : path;
		// A directory keeps its trailing slash in name: "/x/misc/" gives "misc/", which is how the
		// "misc/" prefix can match.
		this.name = path.substring(parseName.lastIndexOf("/") + 1, path.length());
		this.dimensions = null;
		this.duration = -1;
		this.orientation = -1;
		downloadState = 0;
		downloadedSize = 0;
		selected = false;
		locked = false;
		this.thumbFile = new File(MyApplication.thumbsFolder + "/"
				+ path.replace("/", "").replace(".", "").replace("_", "") + "_" + timestamp);
		// Only the name is kept, so the same name from two directories maps to one local file.
		this.file = new File(MyApplication.getStoragePath() + "/" + name);
		this.cacheFile = new File(MyApplication.getFilesPath() + "/"
				+ path.replace("/", "").replace(".", "").replace("_", "") + "_"
				+ timestamp);
		for (String prefix : IGNORED_PREFIXES) {
			if (name.toLowerCase().startsWith(prefix)) {
				this.mediaType = HIDDEN_OR_SYSTEM;
				return;
			}
		}
		for (String ext : VIDEO_EXTENSIONS) {
			if (name.toLowerCase().endsWith(ext)) {
				this.mediaType = VIDEO;
				return;
			}
		}
		for (String ext : IMAGE_EXTENSIONS) {
			if (name.toLowerCase().endsWith(ext)) {
				this.mediaType = IMAGE;
				return;
			}
		}
		this.mediaType = OTHER;
	}

	public static MediaFileInfo parse(String fileInfo) {
		// Field 0 (name) is ignored; the name is rebuilt from the path. Unparsable numbers throw
		// NumberFormatException.
		String[] parts = fileInfo.split("  ");
		if (parts.length >= 6) {
			String path = parts[1].equals("null") ? null : parts[1];
			String dim = parts[2].equals("null") ? null : parts[2];
			long size = Long.parseLong(parts[3]);
			long timestamp = Long.parseLong(parts[4]);
			int duration = Integer.parseInt(parts[5]);
			MediaFileInfo mediaFileInfo = new MediaFileInfo(path, size, timestamp);
			mediaFileInfo.dimensions = dim;
			mediaFileInfo.duration = duration;
			// Orientation is optional so lines with only six fields still load, leaving
			// orientation at -1.
			if (parts.length >= 7) {
				mediaFileInfo.orientation = Integer.parseInt(parts[6]);
			}
			return mediaFileInfo;
		}
		return null;
	}

	public static void removeDuplicates(ArrayList<MediaFileInfo> list,
			MediaFileInfo mediaFileInfo) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).isSameFile(mediaFileInfo)) {
				// Stepping i back rechecks the element that shifted into the removed slot, so
				// adjacent duplicates are all removed.
				list.remove(i--);
			}
		}
	}

	public static String serialize(MediaFileInfo fileInfo) {
		// The trailing separator is dropped by split in parse, so a serialized line yields seven
		// parts.
		return ""
			+ (fileInfo.name != null ? fileInfo.name : "null")
			+ "  " + (fileInfo.path != null ? fileInfo.path : "null")
			+ "  " + (fileInfo.dimensions != null ? fileInfo.dimensions : "null")
			+ "  " + fileInfo.size
			+ "  " + fileInfo.timestamp
			+ "  " + fileInfo.duration
			+ "  " + fileInfo.orientation
			+ "  ";

	}

	public boolean isSameFile(MediaFileInfo f) {
		return path.equals(f.path) && timestamp == f.timestamp;
	}

	/**
	 * Returns true only after metadata is read and saved. Returns false for other types or on any
	 * failure. The timestamp is replaced only when useMetadataDate is set.
	 */
	public boolean loadMetadata(boolean useMetadataDate) { // 1920x1080
		if (mediaType == VIDEO) {
			MediaMetadataRetriever retriever = null;
			try {
				retriever = new MediaMetadataRetriever();
				retriever.setDataSource(path);
				String dateTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
				String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
				String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				// Example: "20200101T120000.000Z" becomes "20200101 120000.000" and is read as
				// UTC.
				if (useMetadataDate && dateTime != null) {
					// "T" and "Z" are removed so the date fits the pattern. The date is in UTC.
					SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd HHmmss.SSS");
					utc.setTimeZone(TimeZone.getTimeZone("UTC"));
					timestamp = utc.parse(dateTime.replace("T", " ").replace("Z", "")).getTime();
				}
				if (width != null && height != null) {
					dimensions = width + "x" + height;
				}
				if (duration != null) {
					// Milliseconds are truncated to whole seconds: 61500 gives 61.
					this.duration = Integer.parseInt(duration) / 1000; // seconds
				}
				// Saved even when size or duration were missing, so a stored entry may hold null
				// dimensions or -1.
				saveInfo();
				return true;
			} catch (Exception ex) {
				DebugFlags.log("FileInfo", "error file: " + path);
				ex.printStackTrace();
			} finally {
				if (retriever != null) {
					try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); } // release throws since API 29
				}
			}
		} else if (mediaType == IMAGE) {
			try {
				ExifInterface exif = new ExifInterface(path);
				String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
				String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
				String height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
				if (useMetadataDate && dateTime != null) {
					// EXIF time has no zone, so it is read in the device's default time zone.
					timestamp = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(dateTime).getTime();
				}
				if (width != null && height != null) {
					dimensions = width + "x" + height;
				}
				saveInfo();
				return true;
			} catch (Exception ex) {
				DebugFlags.log("FileInfo", "error file: " + path);
				ex.printStackTrace();
			}
		}
		return false;
	}

	public MediaFileInfo saveInfo() {
		SharedPreferences preferences = MyApplication.getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		String filePath = thumbFile.getAbsolutePath();
		String fileInfo = MediaFileInfo.serialize(this);
		String filePaths = preferences.getString("thumbInfo", "");
		// The index gets each key once; the contains check includes the separator so one key being
		// a prefix of another is not mistaken for a match.
		if (!filePaths.contains(filePath + "  ")) {
			editor.putString("thumbInfo", filePaths + filePath + "  ");
		}
		editor.putString(filePath, fileInfo);
		// commit writes synchronously, so the entry can be read back at once, but this blocks the
		// calling thread.
		editor.commit();
		return this;
	}

	public boolean loadInfo() {
		SharedPreferences preferences = MyApplication.getPreferences();
		String filePath = thumbFile.getAbsolutePath();
		String fileInfo = preferences.getString(filePath, null);
		if (fileInfo != null) {
			MediaFileInfo newInfo = MediaFileInfo.parse(fileInfo);
			if (newInfo != null) {
				// Only the metadata fields are copied; path, size and name stay as built.
				this.timestamp = newInfo.timestamp;
				this.dimensions = newInfo.dimensions;
				this.duration = newInfo.duration;
				this.orientation = newInfo.orientation;
				return true;
			}
		}
		return false;
	}

	public MediaFileInfo removeInfo() {
		SharedPreferences preferences = MyApplication.getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		String filePath = thumbFile.getAbsolutePath();
		String filePaths = preferences.getString("thumbInfo", "");
		// Removes every occurrence of this key from the index, then its entry.
		editor.putString("thumbInfo", filePaths.replace(filePath + "  ", ""));
		editor.remove(filePath);
		editor.commit();
		return this;
	}

	public boolean isCacheUpToDate() {
		if (file.exists()) {
			// The fresh object's key comes from the local file's path and modification time, so
			// true needs a saved entry under that key whose stored timestamp equals this object's
			// timestamp.
			MediaFileInfo mediaInfo = new MediaFileInfo(file);
			if (mediaInfo.loadInfo() && mediaInfo.timestamp == timestamp) {
				return true;
			}
		}
		return false;
	}
}
