/*
 * Tests LoggingUtil's trace logging and PII redaction against a logger that records each call
 * instead of printing it. The traceLog checks cover the UTC timestamp prefix, positional
 * placeholder filling, and a throwable argument being passed to the logger apart from the message.
 */
package com.itextpdf.licensing.remote;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggingUtilTest {

    @Test
    void traceLogPrefixesUtcTimeStamp() {
        RecordingLogger logger = new RecordingLogger();
        IllegalStateException exception = new IllegalStateException("failed");

        // Placeholders use the indexed {0} form and are filled by position; the int argument 2 is
        // printed as 2.
        LoggingUtil.traceLog(logger, "first {0}, second {1}", "a", 2);
        // The exception comes before "it" in the arguments, yet {0} becomes "it", so traceLog
        // removes the Throwable from the arguments before filling placeholders and hands it to the
        // logger separately.
        LoggingUtil.traceLog(logger, "caught {0}", exception, "it");

        // The text arrives already formatted, with the timestamp in basic ISO form (eight date
        // digits, T, six time digits, Z) in quotes, so traceLog does the formatting before calling
        // the logger.
        assertTrue(logger.messages.get(0).matches("UTC Time = \"\\d{8}T\\d{6}Z\": first a, second 2"),
                logger.messages.get(0));
        assertNull(logger.throwables.get(0));
        assertTrue(logger.messages.get(1).matches("UTC Time = \"\\d{8}T\\d{6}Z\": caught it"), logger.messages.get(1));
        assertSame(exception, logger.throwables.get(1));
    }

    @Test
    void redactPiiKeepsPrefixAndLength() {
        // "abcdefghijkl" has 12 characters: the first five are kept and the other seven become
        // asterisks, so the length is preserved. Strings of five characters or fewer come back
        // unchanged, and null stays null.
        assertEquals("abcde*******", LoggingUtil.redactPii("abcdefghijkl"));
        assertEquals("abcde", LoggingUtil.redactPii("abcde"));
        assertEquals("abc", LoggingUtil.redactPii("abc"));
        assertNull(LoggingUtil.redactPii(null));
        // The second argument sets how many characters are kept: "Authorization: AWS4-HMA" has 23
        // characters, so 20 are kept and the last 3 are masked.
        assertEquals("Authorization: AWS4-***", LoggingUtil.redactPii("Authorization: AWS4-HMA", 20));
    }

    /**
     * Logger with tracing on that keeps what it is given.
     */
    private static final class RecordingLogger extends LegacyAbstractLogger {
        /**
         * The two lists grow together, one entry per logging call, so the same index in each
         * refers to the same call.
         */
        private final List<String> messages = new ArrayList<>();
        private final List<Throwable> throwables = new ArrayList<>();

        /**
         * LegacyAbstractLogger requires this method, and null is enough because the recorder never
         * uses caller location.
         */
        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern,
                Object[] arguments, Throwable throwable) {
            // The recorder stores the pattern as it is given and never formats it, so the
            // assertions above see exactly the text LoggingUtil produced.
            messages.add(messagePattern);
            throwables.add(throwable);
        }

        /**
         * Every level reports itself enabled, so LoggingUtil's calls are never filtered out before
         * they reach handleNormalizedLoggingCall.
         */
        @Override
        public boolean isTraceEnabled() {
            return true;
        }

        @Override
        public boolean isDebugEnabled() {
            return true;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }
    }
}
