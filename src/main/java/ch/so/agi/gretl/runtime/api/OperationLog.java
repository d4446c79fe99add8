/*
 * Takes one log entry: level, event name, message, text fields and an error.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.Map;

public interface OperationLog {
    void log(LogLevel level, String event, String message, Map<String, String> fields,
            Throwable error);
}
