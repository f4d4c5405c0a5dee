package im.happening.android;

/**
 * Empty class with no members.
 */
public final class Manifest$permission {
}
