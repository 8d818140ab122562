/*
 * Holds one row of the videos table, with fields mapping one-to-one onto DatabaseHandler's
 * columns. In AppTest, name is a file such as "harbour.3gp" for a video story or the view url for
 * a photo story, type is "videostory" or "photostory", and status starts as "unviewed".
 */
package com.elnevik.android.db;

/**
 * One stored story: a downloaded video story or a photo story.
 */
public class AndroidVideoId {

	private String name;
	private String date;
	private String title;
	private String thumbnail;
	private String type;
	private String status;

	/**
	 * Leaves every other field null, which is enough for deleteVideo because it matches by name
	 * only.
	 */
	public AndroidVideoId(String name) {
		this.name = name;
	}

	public AndroidVideoId(String name, String date, String title, String thumbnail, String type, String status) {
		this.name = name;
		this.date = date;
		this.title = title;
		this.thumbnail = thumbnail;
		this.type = type;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getType() {
		return type;
	}

	public String getStatus() {
		return status;
	}
}
