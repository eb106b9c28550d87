package com.raltanor.fancyhome;

/**
 * Holds app-wide string constants as static finals.
 */
public class Constant {
	/**
	 * App name, readable from any class without an instance.
	 */
	public static final String APP_NAME = "fancyhome";
}
