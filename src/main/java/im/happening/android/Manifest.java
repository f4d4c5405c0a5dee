package im.happening.android;

/**
 * Holds the permission class, which is empty.
 */
public final class Manifest {

    /**
     * Empty class with no members.
     */
    public static final class permission {
    }
}
