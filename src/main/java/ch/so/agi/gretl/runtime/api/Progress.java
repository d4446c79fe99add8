/*
 * Reports how far an operation is: current count, optional total and unit.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.OptionalLong;

public record Progress(String operation, long current, OptionalLong total, String unit) {
}
