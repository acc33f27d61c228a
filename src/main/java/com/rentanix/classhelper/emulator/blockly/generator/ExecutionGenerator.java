/*
 * Flattens a block program into a flat list of plain command strings. A recursive walk visits each
 * top-level block in order. Movement blocks become bare names, and icon and text blocks become a
 * "name:argument" string. A repeat block is unrolled by emitting its children's commands count
 * times. Unknown blocks and null nodes add nothing.
 */
package com.rentanix.classhelper.emulator.blockly.generator;

import com.rentanix.classhelper.emulator.blockly.model.BlockNode;
import com.rentanix.classhelper.emulator.blockly.model.BlockType;
import com.rentanix.classhelper.emulator.blockly.model.ProgramModel;

import java.util.ArrayList;
import java.util.List;

public class ExecutionGenerator {
    public List<String> generateCommands(ProgramModel program) {
        List<String> commands = new ArrayList<>();
        // A null program gives an empty, mutable list rather than null.
        if (program == null) {
            return commands;
        }
        for (BlockNode node : program.getBlocks()) {
            appendNode(node, commands);
        }
        return commands;
    }

    private void appendNode(BlockNode node, List<String> commands) {
        if (node == null) {
            return;
        }
        switch (node.getType()) {
            case MOVE_FORWARD:
                commands.add("move_forward");
                break;
            case TURN_LEFT:
                commands.add("turn_left");
                break;
            case TURN_RIGHT:
                commands.add("turn_right");
                break;
            case SHOW_ICON:
                commands.add("show_icon:" + node.getStringArg("name", "smile"));
                break;
            case SCROLL_TEXT:
                commands.add("scroll_text:" + node.getStringArg("text", ""));
                break;
            case REPEAT:
                // Count defaults to 2 when absent or unparsable and is clamped to at least 1, so 0
                // or -3 still runs the body once; a count of 3 over two children adds six
                // commands.
                int count = Math.max(1, node.getIntArg("count", 2));
                for (int i = 0; i < count; i++) {
                    for (BlockNode child : node.getChildren()) {
                        appendNode(child, commands);
                    }
                }
                break;
            default:
                break;
        }
    }
}
