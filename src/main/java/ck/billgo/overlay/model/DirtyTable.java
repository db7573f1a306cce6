/*
 * Keeps objects in a synchronized map under random UUID keys. put returns the key to pass along,
 * and getAndRemove hands the object back and drops it, so a second read or an unknown key gives
 * null.
 */
package ck.billgo.overlay.model;

import java.util.HashMap;
import java.util.UUID;

/**
 * Process-wide table that hands objects between screens by key. A key gives its object once.
 */
public class DirtyTable {
	private static DirtyTable sInstance = null;
	private final HashMap<String, Object> mObjects = new HashMap<String, Object>();

	public static synchronized DirtyTable getInstance() {
		if (sInstance == null) {
			sInstance = new DirtyTable();
		}
		return sInstance;
	}

	public synchronized String put(Object object) {
		String key = UUID.randomUUID().toString();
		mObjects.put(key, object);
		return key;
	}

	public synchronized Object getAndRemove(String key) {
		return mObjects.remove(key);
	}
}
