package com.itextpdf.licensing.remote;

import com.itextpdf.commons.utils.MessageFormatUtil;

import org.slf4j.Logger;

/**
 * Static helpers for trace logging with a UTC time stamp, and for masking personal data before it
 * is logged.
 */
public class LoggingUtil {

    /**
     * Logs information prefixed with a UTC time stamp.
     *
     * @param log    slf4j Logger.
     * @param format a message pattern with {0}-style placeholders.
     * @param args   Arguments referenced by the placeholders in the message pattern.
     */
    public static void traceLog(Logger log, String format, Object... args) {
        // A null exception makes the overload below use the plain trace call.
        traceLog(log, format, null, args);
    }

    /**
     * Logs information prefixed with a UTC time stamp.
     *
     * @param log       slf4j Logger.
     * @param format    a message pattern with {0}-style placeholders.
     * @param exception Exception which needs to be logged.
     * @param args      Arguments referenced by the placeholders in the message pattern.
     */
    public static void traceLog(Logger log, String format, Exception exception, Object... args) {
        // Returns before building the time stamp or formatting, so disabled tracing costs no
        // string work.
        if (!log.isTraceEnabled()) {
            return;
        }

        // The time stamp becomes the last argument, so its placeholder index equals the caller's
        // argument count.
        args = appendTimeStamp(args);
        if (exception == null) {
            log.trace(MessageFormatUtil.format(getTimeStampLog(args.length) + format, args));
        } else {
            log.trace(MessageFormatUtil.format(getTimeStampLog(args.length) + format, args), exception);
        }
    }

    /**
     * Redacts data that might contain personally identifiable information.
     * <p>
     * In our current logging we can include personally identifiable information, like emails.
     * This util is to hide sensitive information before logging.
     * Personally identifiable information has an unknown length so we hide it with asterisks.
     * To limit the amount of information we hide we <strong>keep first 5 symbols</strong>.
     * If the string is less than 5 symbols, it returns a string without change.
     *
     * @param data Data potentially containing PII
     *
     * @return redacted version of data parameter
     */
    public static String redactPii(String data) {
        return redactPii(data, 5);
    }

    /**
     * Redacts data that might contain personally identifiable information.
     * <p>
     * In some places in our current logging we can include personally identifiable information, like emails,
     * so this util is to hide sensitive information before logging.
     * Personally identifiable information has an unknown length so we hide it with asterisks.
     * To limit the amount of information we hide we keep the first {@code prefixLength} symbols, not in percent.
     * If the string is less than {@code prefixLength} symbols,
     * or {@code prefixLength} is greater than data length,
     * it returns a string unchanged.
     *
     * @param data Data potentially containing PII
     * @param prefixLength Not in percent, number of symbols of the data string
     *                     the redaction process should skip from the beginning of the string
     *
     * @return redacted version of data parameter
     */
    public static String redactPii(String data, int prefixLength) {
        // Null is returned as is. A length equal to prefixLength yields the whole string with no
        // asterisks.
        if (data == null || data.length() < prefixLength) {
            return data;
        }
        StringBuilder masked = new StringBuilder(data.length());
        // Example: 12 characters with prefix 5 give the first 5 characters and 7 asterisks,
        // keeping the original length.
        masked.append(data.substring(0, prefixLength));
        for (int charToAdd = prefixLength; charToAdd < data.length(); charToAdd++) {
            masked.append('*');
        }
        return masked.toString();
    }

    /**
     * argsLength is counted after the time stamp was appended. For example, two caller arguments
     * give length 3 and the placeholder {2}.
     */
    static String getTimeStampLog(int argsLength) {
        // Example for a single argument input:
        // UTC Time = "{1}": <ACTUAL MESSAGE>
        // In above example "1" is the index of the time stamp argument
        return "UTC Time = \"{" + (argsLength - 1) + "}\": ";
    }

    static Object[] appendTimeStamp(Object[] args) {
        // A null array yields just the time stamp, at index 0.
        if (args == null) {
            return new Object[] {PortingUtil.getAwsCurrentUtcTimestamp()};
        }

        Object[] newArgs = new Object[args.length + 1];
        System.arraycopy(args, 0, newArgs, 0, args.length);
        newArgs[args.length] = PortingUtil.getAwsCurrentUtcTimestamp();
        return newArgs;
    }
}
