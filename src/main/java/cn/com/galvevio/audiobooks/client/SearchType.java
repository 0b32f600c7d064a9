/*
 * Lists the search kinds, with all as a fourth value beside the three fields.
 */
package cn.com.galvevio.audiobooks.client;

//搜索类型(书名/作者/出版社)
public enum SearchType {
	title,
	penname,
	publisher,
	all
}
