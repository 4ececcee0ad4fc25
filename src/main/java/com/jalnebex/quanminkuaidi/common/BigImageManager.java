package com.jalnebex.quanminkuaidi.common;

/**
 * 大图片管理类: SmallImageManager's cache at a larger bound.
 */
public class BigImageManager extends SmallImageManager {

	private static BigImageManager sInstance;

	public BigImageManager() {
		super(720, 720);
	}

	public static BigImageManager getInstance() {
		if (sInstance == null) {
			sInstance = new BigImageManager();
		}
		return sInstance;
	}
}
