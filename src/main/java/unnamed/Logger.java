/*
 * A single shared instance prints messages prefixed with "INFO :: " to standard output while its
 * level is at least 2.
 */
package unnamed;

public final class Logger {

    public static final Logger INSTANCE;

    private int level = 2;

    static {
        INSTANCE = new Logger();
    }

    private Logger() {
    }

    public final synchronized void info(final int level, final String message) {
        if (2 <= this.level) {
            System.out.println(new StringBuffer().append("INFO :: ").append(message).toString());
        }
    }

}
