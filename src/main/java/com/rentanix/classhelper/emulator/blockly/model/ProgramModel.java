/*
 * Represents a whole block program: lesson and mission ids plus an ordered list of top-level
 * blocks. Null arguments fall back to the same default ids the parser uses. toJson writes the same
 * keys the parser reads, delegating each block's subtree to BlockNode.toJson.
 */
package com.rentanix.classhelper.emulator.blockly.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramModel {
    private final String lessonId;
    private final String missionId;
    private final List<BlockNode> blocks;

    public ProgramModel(String lessonId, String missionId, List<BlockNode> blocks) {
        this.lessonId = lessonId == null ? "robot_lesson" : lessonId;
        this.missionId = missionId == null ? "maze_001" : missionId;
        // The block list is copied and then exposed read-only, so the model's top-level list
        // cannot change after construction.
        this.blocks = blocks == null ? new ArrayList<BlockNode>() : new ArrayList<>(blocks);
    }

    public String getLessonId() {
        return lessonId;
    }

    public String getMissionId() {
        return missionId;
    }

    public List<BlockNode> getBlocks() {
        return Collections.unmodifiableList(blocks);
    }

    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("lessonId", lessonId);
            root.put("missionId", missionId);
            JSONArray blocksJson = new JSONArray();
            for (BlockNode block : blocks) {
                blocksJson.put(block.toJson());
            }
            root.put("blocks", blocksJson);
        } catch (Exception ignored) {
        }
        return root;
    }

    /**
     * Indents by two spaces; if that formatting throws, it falls back to compact output.
     */
    public String toPrettyJson() {
        try {
            return toJson().toString(2);
        } catch (Exception e) {
            return toJson().toString();
        }
    }
}
