/*
 * Holds one queue entry: a poem's id and title, plus the audio source the controller finds later.
 * Setting the source path also sets the remote flag. Equality uses the poem id alone, which the
 * queue's lookups depend on.
 */
package com.kk.poem.media;

import android.text.TextUtils;

public class PoemPlayItem {
	private int poemId;
	private String title;
	private String sourcePath;
	private String creatorNickname;
	private boolean remote;
	private int position = -1;
	private boolean cached;

	public PoemPlayItem(int poemId, String title, String sourcePath, boolean cached) {
		super();
		this.poemId = poemId;
		this.title = title;
		this.sourcePath = sourcePath;
		this.cached = cached;
		setSourcePath(sourcePath);
	}

	public int getPoemId() {
		return poemId;
	}

	public void setPoemId(int poemId) {
		this.poemId = poemId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	/**
	 * Remote is true only for a non-empty path that starts with http; null, empty or file paths
	 * give false.
	 */
	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
		if (!TextUtils.isEmpty(sourcePath) && sourcePath.startsWith("http")) {
			setRemote(true);
		} else {
			setRemote(false);
		}
	}

	public String getCreatorNickname() {
		return creatorNickname;
	}

	public void setCreatorNickname(String creatorNickname) {
		this.creatorNickname = creatorNickname;
	}

	public boolean isRemote() {
		return remote;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	/**
	 * Two items with the same poemId are equal even if their titles or paths differ, so a rebuilt
	 * item still finds its place in the queue.
	 */
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o != null && o instanceof PoemPlayItem) {
			PoemPlayItem that = (PoemPlayItem) o;
			isEqual = poemId == that.poemId;
		}
		return isEqual;
	}
}
