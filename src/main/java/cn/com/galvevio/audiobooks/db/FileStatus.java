/*
 * Integer download states for a chapter, stored in the chapter table's status column; a new
 * TableChapterItem starts at Normal (0), and Error is 5 although it is listed first.
 */
package cn.com.galvevio.audiobooks.db;

public class FileStatus {

    /**
     * 失败
     */
    public final static int Error = 5;
    /**
     * 普通
     */
    public final static int Normal = 0;
    /**
     * 等待下载
     */
    public final static int WaitingDownLoad = 1;
    /**
     * 下载中
     */
    public final static int DownLoading = 2;
    /**
     * 暂停
     */
    public final static int Pause = 3;
    /**
     * 完成
     */
    public final static int Finished = 4;
}
