/*
 * Holds string key constants whose values match their own names.
 */
package cn.com.galvevio.audiobooks.client;

public class Constants {
	public static final String BookID = "BookID";
	public static final String SinaBookJson = "SinaBookJson";
	public static final String Title = "Title";
}
