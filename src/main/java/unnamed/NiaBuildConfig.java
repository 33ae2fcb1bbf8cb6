package unnamed;

/**
 * Build constants of these libraries, like Android's generated BuildConfig. This is the release
 * build.
 */
public final class NiaBuildConfig {
    public static final boolean DEBUG = false;

    private NiaBuildConfig() {
    }

    public static boolean isDebugBuild() {
        return DEBUG;
    }
}
