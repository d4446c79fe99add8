/*
 * The two severities an operation's log entries can carry.
 */
package ch.so.agi.gretl.runtime.api;

public enum LogLevel {
    INFO, WARN
}
