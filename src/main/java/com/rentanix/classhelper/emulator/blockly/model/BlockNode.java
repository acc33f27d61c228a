/*
 * Holds one node of a block program tree: an id, a block type, a named argument map and an ordered
 * list of child nodes. Constructors copy incoming collections and replace nulls with defaults, and
 * accessors hand out read-only views. The only mutators are putArg and addChild, which the parser
 * uses while building the tree. Typed getters coerce stored values with fallbacks, and toJson
 * writes the node and its subtree back to JSON.
 */
package com.rentanix.classhelper.emulator.blockly.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockNode {
    private final String id;
    private final BlockType type;
    private final Map<String, Object> args;
    private final List<BlockNode> children;

    public BlockNode(String id, BlockType type) {
        this(id, type, new LinkedHashMap<String, Object>(), new ArrayList<BlockNode>());
    }

    /**
     * The map and list are copied, so later changes to the caller's collections do not reach this
     * node; the LinkedHashMap keeps arguments in insertion order.
     */
    public BlockNode(String id, BlockType type, Map<String, Object> args, List<BlockNode> children) {
        this.id = id == null ? "" : id;
        this.type = type == null ? BlockType.UNKNOWN : type;
        this.args = args == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(args);
        this.children = children == null ? new ArrayList<BlockNode>() : new ArrayList<>(children);
    }

    public String getId() {
        return id;
    }

    public BlockType getType() {
        return type;
    }

    public Map<String, Object> getArgs() {
        return Collections.unmodifiableMap(args);
    }

    public List<BlockNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Returns this so argument and child additions can be chained while building a node.
     */
    public BlockNode putArg(String key, Object value) {
        args.put(key, value);
        return this;
    }

    public BlockNode addChild(BlockNode child) {
        if (child != null) {
            children.add(child);
        }
        return this;
    }

    /**
     * Numbers are truncated and strings are trimmed then parsed: 2.7 gives 2 and " 3 " gives 3,
     * while "abc" or a missing key gives the fallback.
     */
    public int getIntArg(String key, int fallback) {
        Object value = args.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (Exception ignored) {
            }
        }
        return fallback;
    }

    /**
     * Both Java null and the JSON null marker count as absent; any other value, such as the number
     * 5, becomes its string form "5".
     */
    public String getStringArg(String key, String fallback) {
        Object value = args.get(key);
        return value == null || value == JSONObject.NULL ? fallback : String.valueOf(value);
    }

    /**
     * Any exception while building is swallowed, so a failure leaves a partly filled object
     * instead of propagating.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("type", type.getValue());
            JSONObject argsJson = new JSONObject();
            for (Map.Entry<String, Object> entry : args.entrySet()) {
                argsJson.put(entry.getKey(), entry.getValue());
            }
            object.put("args", argsJson);
            JSONArray childrenJson = new JSONArray();
            for (BlockNode child : children) {
                childrenJson.put(child.toJson());
            }
            object.put("children", childrenJson);
        } catch (Exception ignored) {
        }
        return object;
    }
}
