package jp.co.belvatia.mushroomDX;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
