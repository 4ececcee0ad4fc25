package com.jalnebex.huilinwj;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The transport encoding that every password gets before it is sent.
 */
public class HuiLinCore {

	public static String encodePassword(String password) {
		return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
