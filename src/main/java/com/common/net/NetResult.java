package com.common.net;

/**
 * Result of a BaseTask's background step; a null result means it failed.
 */
public class NetResult {
}
