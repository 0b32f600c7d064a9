/*
 * Declares a single method giving an implementation's table id string.
 */
package cn.com.galvevio.audiobooks.db;

public interface TableInterface
{
    public String getTableId();
}
