package cn.com.galvevio.audiobooks;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
