/*
 * Caches Drawables decoded from local image files, keyed by file path, in two tiers: a hard map of
 * up to 20 entries ordered by access, and a map of soft references that receives the entries
 * pushed out of it. Lookups check the hard map first, then promote a still-live soft entry back
 * into it. loadImage decodes from disk, bounded by maxWidth and maxHeigh, only on a cache miss or
 * when the cached drawable has no width.
 */
package com.jalnebex.quanminkuaidi.common;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 小图片管理类
 */
public class SmallImageManager {

	private static SmallImageManager sInstance;

	private final static int HARD_CACHE_CAPACITY = 20;

	/**
	 * Drawables here can be reclaimed by the garbage collector, so a key may be present with a
	 * cleared reference.
	 */
	private HashMap<String, SoftReference<Drawable>> mImageCache = new HashMap<String, SoftReference<Drawable>>();

	/**
	 * The third constructor argument true makes iteration order follow access, so the eldest entry
	 * is the least recently used one.
	 */
	private final HashMap<String, Drawable> mChacheController = new LinkedHashMap<String, Drawable>(
			10, 0.75f, true) {
		private static final long serialVersionUID = -5902177382060742709L;

		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, Drawable> eldest) {
			// At the 21st entry the least recently used drawable moves to the soft map instead of
			// being dropped outright.
			if (size() > HARD_CACHE_CAPACITY) {
				mImageCache.put(eldest.getKey(),
						new SoftReference<Drawable>(eldest.getValue()));
				return true;
			} else {
				return false;
			}
		}
	};
	private final int maxWidth;
	private final int maxHeigh;

	public SmallImageManager() {
		this(200, 200);
	}

	public SmallImageManager(int maxWidth, int maxHeigh) {
		this.maxWidth = maxWidth;
		this.maxHeigh = maxHeigh;
	}

	public static SmallImageManager getInstance() {
		if (sInstance == null) {
			sInstance = new SmallImageManager();
		}
		return sInstance;
	}

	private void putImageDrawableInCache(String imageId, Drawable drawable) {
		synchronized (mChacheController) {
			mChacheController.put(imageId, drawable);
		}
	}

	/**
	 * A hard hit is re-inserted to mark it most recently used; a soft hit is copied back into the
	 * hard map, which can push another entry out.
	 */
	public Drawable getImageDrawableInCache(String imageId) {
		synchronized (mChacheController) {
			Drawable drawable = mChacheController.get(imageId);
			if (drawable != null) {
				mChacheController.remove(imageId);
				mChacheController.put(imageId, drawable);
				return drawable;
			}
		}
		if (mImageCache.get(imageId) == null
				|| mImageCache.get(imageId).get() == null) {
			return null;
		}
		putImageDrawableInCache(imageId, mImageCache.get(imageId).get());
		return mImageCache.get(imageId).get();
	}

	public Drawable loadImage(String imageId) {
		Drawable drawable = getImageDrawableInCache(imageId);
		// A drawable with width 0 or less is treated as unusable and decoded again; a missing file
		// yields null and nothing is cached.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
			File f = new File(imageId);
			if (!f.exists()) {
				drawable = null;
			} else {
				drawable = Utils
						.createDrawable(imageId, maxWidth, maxHeigh);
				putImageDrawableInCache(imageId, drawable);
			}
		}
		return drawable;
	}
}
