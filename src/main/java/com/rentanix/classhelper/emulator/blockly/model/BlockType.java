/*
 * Lists the block kinds the generators handle, each paired with the lowercase string used in
 * program JSON, with UNKNOWN as the catch-all.
 */
package com.rentanix.classhelper.emulator.blockly.model;

public enum BlockType {
    MOVE_FORWARD("move_forward"),
    TURN_LEFT("turn_left"),
    TURN_RIGHT("turn_right"),
    REPEAT("repeat"),
    SHOW_ICON("show_icon"),
    SCROLL_TEXT("scroll_text"),
    UNKNOWN("unknown");

    private final String value;

    BlockType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching trims the input and ignores case: " Repeat " gives REPEAT, while null, "" or "jump"
     * give UNKNOWN.
     */
    public static BlockType from(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        for (BlockType type : values()) {
            if (type.value.equalsIgnoreCase(value.trim())) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
