/*
 * Builds a ProgramModel from the JSON text of a block program. The root supplies lesson and
 * mission ids, with defaults, plus a blocks array. Each object in that array becomes a BlockNode
 * through a recursive walk. The walk copies every arg value as-is and parses a children array the
 * same way. Array entries that are not objects are skipped silently.
 */
package com.rentanix.classhelper.emulator.blockly.io;

import com.rentanix.classhelper.emulator.blockly.model.BlockNode;
import com.rentanix.classhelper.emulator.blockly.model.BlockType;
import com.rentanix.classhelper.emulator.blockly.model.ProgramModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProgramModelParser {
    private ProgramModelParser() {
    }

    /**
     * Null input is parsed as an empty object, giving a model with default ids and no blocks;
     * malformed text still throws JSONException.
     */
    public static ProgramModel parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json == null ? "{}" : json);
        String lessonId = root.optString("lessonId", "robot_lesson");
        String missionId = root.optString("missionId", "maze_001");
        JSONArray blocks = root.optJSONArray("blocks");
        List<BlockNode> parsedBlocks = new ArrayList<>();
        if (blocks != null) {
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject item = blocks.optJSONObject(i);
                if (item != null) {
                    parsedBlocks.add(parseNode(item));
                }
            }
        }
        return new ProgramModel(lessonId, missionId, parsedBlocks);
    }

    private static BlockNode parseNode(JSONObject json) {
        // A missing id gets one generated from the nanosecond clock, so it differs between parses;
        // a missing or unrecognised type becomes UNKNOWN through BlockType.from.
        BlockNode node = new BlockNode(json.optString("id", "block_" + System.nanoTime()), BlockType.from(json.optString("type")));
        JSONObject args = json.optJSONObject("args");
        if (args != null) {
            Iterator<String> keys = args.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are kept as the JSON library returns them, so a count may arrive as a
                // Number or a String and is coerced only later by getIntArg.
                node.putArg(key, args.opt(key));
            }
        }
        JSONArray children = json.optJSONArray("children");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject childJson = children.optJSONObject(i);
                if (childJson != null) {
                    node.addChild(parseNode(childJson));
                }
            }
        }
        return node;
    }
}
