/*
 * Gives the Y/N flag names that SinaBook compares, ignoring case, with is_vip and is_publish.
 */
package cn.com.galvevio.audiobooks.client;

//Y、N
public enum YN {
	Y, 
	N
}
