package app.util;

/**
 * String building helpers that the compiler's string concatenation was written out to.
 */
public final class JsStrings {
    private JsStrings() {
    }

    public static StringBuilder start(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder builder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder a(String s) {
        return new StringBuilder(s);
    }

    public static String appendPart(StringBuilder sb, Object part, String tail) {
        return sb.append(part).append(tail).toString();
    }

    public static String concat(StringBuilder sb, Object part, String tail) {
        return sb.append(part).append(tail).toString();
    }

    public static String concat(String head, Object tail) {
        return head + tail;
    }

    public static String a(String head, String tail) {
        return head + tail;
    }

    public static String b(String head, String tail) {
        return head + tail;
    }

    public static String log(String head, Object tail) {
        return head + tail;
    }

    public static String format(String head, Object tail) {
        return head + tail;
    }
}
