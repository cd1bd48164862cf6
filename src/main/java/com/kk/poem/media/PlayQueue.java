/*
 * Holds the play order for the whole process in one static list that every caller shares. Lookups
 * such as contains and indexOf go through PoemPlayItem.equals, which compares poemId only.
 */
package com.kk.poem.media;

import android.content.Context;

import com.kk.poem.data.entity.poem.PoemItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PlayQueue {
	private static ArrayList<PoemPlayItem> queue = new ArrayList<PoemPlayItem>();

	/**
	 * Adds without checking for duplicates; queuePoem calls contains first.
	 */
	public static void enqueue(PoemPlayItem item) {
		queue.add(item);
	}

	public static void enqueueAll(List<PoemPlayItem> list) {
		queue.addAll(list);
	}

	public static boolean contains(PoemPlayItem item) {
		return queue.contains(item);
	}

	public static PoemPlayItem get(int index) {
		return queue.get(index);
	}

	public static int indexOf(PoemPlayItem item) {
		return queue.indexOf(item);
	}

	public static int size() {
		return queue.size();
	}

	public static void clear() {
		queue.clear();
	}

	/**
	 * Items start with no source path. The controller passes the item's title to the
	 * notification. A cacheFlag of 1 marks the item cached.
	 */
	public static LinkedList<PoemPlayItem> buildPlayItems(Context context, List<PoemItem> list) {
		// Builds a separate list and leaves the shared queue unchanged; the controller's
		// setPlayList is what replaces the queue.
		LinkedList<PoemPlayItem> playList = new LinkedList<PoemPlayItem>();
		for (PoemItem poem : list) {
			PoemPlayItem playItem = new PoemPlayItem(poem.id, poem.title, null, poem.cacheFlag == 1);
			playList.add(playItem);
		}
		return playList;
	}
}
