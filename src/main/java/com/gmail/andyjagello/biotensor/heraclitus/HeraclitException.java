/*
 * An unchecked error tied to a source line, which is prefixed to its message and also kept as a
 * field.
 */
package com.gmail.andyjagello.biotensor.heraclitus;

public class HeraclitException extends RuntimeException {
    public final int line;
    public HeraclitException(int line, String message) {
        super("строка " + line + ": " + message);
        this.line = line;
    }
}
