/*
 * Immutable outcome of one program run: whether the goal was reached, a message, and how many
 * commands ran before the run ended.
 */
package com.rentanix.classhelper.emulator.blockly.runtime;

public class ProgramRuntimeResult {
    private final boolean success;
    private final String message;
    private final int executedCommandCount;

    public ProgramRuntimeResult(boolean success, String message, int executedCommandCount) {
        this.success = success;
        // A null message is stored as an empty string, so getMessage never returns null.
        this.message = message == null ? "" : message;
        this.executedCommandCount = executedCommandCount;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getExecutedCommandCount() {
        return executedCommandCount;
    }
}
