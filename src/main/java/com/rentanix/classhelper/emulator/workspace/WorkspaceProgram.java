/*
 * Holds a robot program as an ordered, mutable list of commands. Callers edit it with add and
 * removeAt, and the exporters turn it into JSON, Python lines or a numbered step list. fromJson
 * rebuilds a program from text of the form {"commands":[{"type":...}]}, which is the same shape
 * toJson writes.
 */
package com.rentanix.classhelper.emulator.workspace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkspaceProgram {

    private final List<WorkspaceCommand> commands = new ArrayList<>();

    /**
     * Returns the live list rather than a copy, so changes made by the caller change the program
     * directly.
     */
    public List<WorkspaceCommand> getCommands() {
        return commands;
    }

    public void clear() {
        commands.clear();
    }

    /**
     * The string goes through WorkspaceCommand's normalisation, so an unknown string is added as a
     * forward move.
     */
    public void add(String type) {
        commands.add(new WorkspaceCommand(type));
    }

    /**
     * Nulls are dropped so the exporters can call methods on every element without checking.
     */
    public void add(WorkspaceCommand command) {
        if (command != null) {
            commands.add(command);
        }
    }

    /**
     * An out-of-range index is ignored silently instead of throwing.
     */
    public void removeAt(int index) {
        if (index < 0 || index >= commands.size()) {
            return;
        }
        commands.remove(index);
    }

    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        JSONArray array = new JSONArray();
        for (WorkspaceCommand command : commands) {
            array.put(command.toJson());
        }
        try {
            root.put("commands", array);
        } catch (JSONException ignore) {
        }
        return root;
    }

    public String toPrettyJson() {
        try {
            // Indents by two spaces; if that fails, the compact form is returned instead.
            return toJson().toString(2);
        } catch (JSONException e) {
            return toJson().toString();
        }
    }

    /**
     * Emits one call per line with no trailing newline; an empty program yields a single Python
     * comment line.
     */
    public String toPython() {
        if (commands.isEmpty()) {
            return "# 명령이 없습니다.";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < commands.size(); i++) {
            if (i > 0) {
                builder.append('\n');
            }
            builder.append(commands.get(i).toPythonLine());
        }
        return builder.toString();
    }

    /**
     * For example, a forward move followed by a left turn gives "1. 앞으로 1칸 이동\n2. 왼쪽으로 돌기".
     */
    public String toEntryScript() {
        if (commands.isEmpty()) {
            return "블록을 추가해 주세요.";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < commands.size(); i++) {
            WorkspaceCommand command = commands.get(i);
            builder.append(i + 1).append(". ").append(command.toEntryText());
            if (i < commands.size() - 1) {
                builder.append('\n');
            }
        }
        return builder.toString();
    }

    /**
     * Null or blank text, or a missing "commands" array, gives an empty program, while malformed
     * JSON throws. An entry that is not an object makes optJSONObject return null, and that entry
     * becomes a forward move.
     */
    public static WorkspaceProgram fromJson(String json) throws JSONException {
        WorkspaceProgram program = new WorkspaceProgram();
        if (json == null || json.trim().isEmpty()) {
            return program;
        }
        JSONObject root = new JSONObject(json);
        JSONArray array = root.optJSONArray("commands");
        if (array == null) {
            return program;
        }
        for (int i = 0; i < array.length(); i++) {
            program.add(WorkspaceCommand.fromJson(array.optJSONObject(i)));
        }
        return program;
    }
}
