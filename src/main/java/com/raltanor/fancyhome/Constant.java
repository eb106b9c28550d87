package com.raltanor.fancyhome;

/**
 * Holds app-wide string constants as static finals.
 */
public class Constant {
	/**
	 * App name, readable from any class without an instance.
	 */
	public static final String APP_NAME = "fancyhome";

	/**
	 * Where the device search is broadcast; the JVM property fancyhome.broadcast (or a test,
	 * by setting this field) points it elsewhere, e.g. 127.0.0.1.
	 */
	public static String BROADCAST_ADDRESS = System.getProperty("fancyhome.broadcast", "255.255.255.255");
}
