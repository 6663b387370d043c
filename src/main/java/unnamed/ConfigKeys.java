/*
 * Returns a fixed string literal through a public static getter that delegates to a private
 * builder.
 */
package unnamed;

public class ConfigKeys {
    public static String getKey() {
        return buildKey();
    }

    private static final String buildKey() {
        return "53556242616f397742783258496c72";
    }
}
