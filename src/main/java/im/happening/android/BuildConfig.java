package im.happening.android;

public final class BuildConfig {
}
