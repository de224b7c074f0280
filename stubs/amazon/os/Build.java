/*
 * Stand-in for the device platform's build information (not available here): Android's own.
 */
package amazon.os;

public final class Build {

    private Build() {}

    public static final class VERSION {
        public static final int SDK_INT = android.os.Build.VERSION.SDK_INT;

        private VERSION() {}
    }
}
