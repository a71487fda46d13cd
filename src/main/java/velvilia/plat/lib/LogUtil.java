/*
 * Builds prefixed log tags and funnels every log level into SLOG, whose three-argument form has an
 * empty body, so nothing is written. Throwables are turned into stack-trace text by
 * stackTraceMessage before that.
 */
package velvilia.plat.lib;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LogUtil {

    /**
     * Length of the prefix, 9 characters.
     */
    private static final int TAG_PREFIX_LENGTH = "mituolib_".length();

    /**
     * For example, "AdsListFragment" has 15 characters, which is no more than 21, giving
     * "mituolib_AdsListFragment"; a 25-character name keeps its first 20 characters, giving a
     * 29-character tag.
     */
    public static String makeLogTag(String str) {
        // Long names are cut so that the whole tag stays below 30 characters
        return str.length() > 30 - TAG_PREFIX_LENGTH ? "mituolib_" + str.substring(0, 30 - TAG_PREFIX_LENGTH - 1) : "mituolib_" + str;
    }

    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void LOGD(String tag, String message) {

        SLOG(tag + ":" + message);
    }

    /**
     * The message and the stack trace go out as two separate SLOG calls; the other two-argument
     * levels work the same way.
     */
    public static void LOGD(String tag, String message, Throwable cause) {

        SLOG(tag + ":" + message);
        SLOG(cause);
    }

    public static void LOGV(String tag, String message) {

        SLOG(tag + ":" + message);
    }

    public static void LOGV(String tag, String message, Throwable cause) {

        SLOG(tag + ":" + message);
        SLOG(cause);
    }

    public static void LOGI(String tag, String message) {

        SLOG(tag + ":" + message);
    }

    public static void LOGI(String tag, String message, Throwable cause) {

        SLOG(tag + ":" + message);
        SLOG(cause);
    }

    public static void LOGW(String tag, String message) {

        SLOG(tag + ":" + message);
    }

    public static void LOGW(String tag, String message, Throwable cause) {

        SLOG(tag + ":" + message);
        SLOG(cause);
    }

    public static void LOGE(String tag, String message) {

        SLOG(tag + ":" + message);
    }

    public static void LOGE(String tag, String message, Throwable cause) {

        SLOG(tag + ":" + message);
        SLOG(cause);
    }

    public static void SLOG(String message) {
        SLOG(message, true, null);
    }

    public static void SLOG(Throwable cause) {
        SLOG(stackTraceMessage(cause), true, null);
    }

    public static void SLOG(String message, boolean fromStackTrace, String customTag) {
        // Output is disabled; messages are discarded
    }

    /**
     * Prints the trace into an in-memory buffer; close flushes the PrintWriter, whose autoflush is
     * off, before the buffer is read.
     */
    public static String stackTraceMessage(Throwable throwable) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, false);
        throwable.printStackTrace(pw);
        pw.close();

        return sw.getBuffer().toString();
    }
}
