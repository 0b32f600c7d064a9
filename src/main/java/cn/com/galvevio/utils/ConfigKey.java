/*
 * Lists the switches that ConfigUtils reads and writes.
 */
package cn.com.galvevio.utils;

/**
 * Keys of the boolean settings kept in shared preferences; the stored key is the constant's name.
 */
public enum ConfigKey {
	AutoPlay,
	SleepMode
}
