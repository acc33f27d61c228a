/*
 * Represents one robot command, reduced at construction to one of three canonical types and
 * rendered as a display label, a Python call line, a step-list text or JSON. Any input not
 * recognised as a left or right turn, null included, becomes a forward move, so each renderer's
 * final return covers the forward case.
 */
package com.rentanix.classhelper.emulator.workspace;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkspaceCommand {

    public static final String MOVE_FORWARD = "move_forward";
    public static final String TURN_LEFT = "turn_left";
    public static final String TURN_RIGHT = "turn_right";

    private final String type;

    public WorkspaceCommand(String type) {
        // The type is normalised once here and is final, so the renderers only compare against the
        // three constants.
        this.type = normalize(type);
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        if (TURN_LEFT.equals(type)) {
            return "왼쪽 회전";
        }
        if (TURN_RIGHT.equals(type)) {
            return "오른쪽 회전";
        }
        return "앞으로 가기";
    }

    public String toPythonLine() {
        if (TURN_LEFT.equals(type)) {
            return "turn_left()";
        }
        if (TURN_RIGHT.equals(type)) {
            return "turn_right()";
        }
        return "move_forward()";
    }

    public String toEntryText() {
        if (TURN_LEFT.equals(type)) {
            return "왼쪽으로 돌기";
        }
        if (TURN_RIGHT.equals(type)) {
            return "오른쪽으로 돌기";
        }
        return "앞으로 1칸 이동";
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
        } catch (JSONException ignore) {
        }
        return obj;
    }

    public static WorkspaceCommand fromJson(JSONObject obj) {
        if (obj == null) {
            return new WorkspaceCommand(MOVE_FORWARD);
        }
        // A missing "type" key, like any unrecognised value, yields a forward move.
        return new WorkspaceCommand(obj.optString("type", MOVE_FORWARD));
    }

    private static String normalize(String type) {
        if (type == null) {
            return MOVE_FORWARD;
        }
        // Trimming and lowercasing accept inputs such as " Left " or "TURN_RIGHT", and the short
        // forms "left" and "right" are mapped to the canonical names.
        String key = type.trim().toLowerCase();
        if (TURN_LEFT.equals(key) || "left".equals(key)) {
            return TURN_LEFT;
        }
        if (TURN_RIGHT.equals(key) || "right".equals(key)) {
            return TURN_RIGHT;
        }
        return MOVE_FORWARD;
    }
}
