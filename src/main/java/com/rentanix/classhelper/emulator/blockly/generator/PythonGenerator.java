/*
 * Renders a block program as Python-like source text. Each top-level block is written at indent
 * level zero. A repeat block emits a for-loop header and then recurses into its children one level
 * deeper, at four spaces per level, so nesting in the tree becomes nesting in the text. Block
 * types without a case become a comment line naming the type rather than being dropped.
 */
package com.rentanix.classhelper.emulator.blockly.generator;

import com.rentanix.classhelper.emulator.blockly.model.BlockNode;
import com.rentanix.classhelper.emulator.blockly.model.BlockType;
import com.rentanix.classhelper.emulator.blockly.model.ProgramModel;

public class PythonGenerator {
    public String generate(ProgramModel program) {
        StringBuilder builder = new StringBuilder();
        if (program == null) {
            return "";
        }
        for (BlockNode node : program.getBlocks()) {
            appendNode(builder, node, 0);
        }
        // Trimming removes the final newline; leading spaces would also go, but top-level lines
        // are never indented.
        return builder.toString().trim();
    }

    private void appendNode(StringBuilder builder, BlockNode node, int indentLevel) {
        if (node == null) {
            return;
        }
        String indent = repeat("    ", indentLevel);
        switch (node.getType()) {
            case MOVE_FORWARD:
                builder.append(indent).append("move_forward()\n");
                break;
            case TURN_LEFT:
                builder.append(indent).append("turn_left()\n");
                break;
            case TURN_RIGHT:
                builder.append(indent).append("turn_right()\n");
                break;
            case SHOW_ICON:
                builder.append(indent).append("show_icon(\"").append(node.getStringArg("name", "smile")).append("\")\n");
                break;
            case SCROLL_TEXT:
                builder.append(indent).append("scroll_text(\"").append(node.getStringArg("text", "")).append("\")\n");
                break;
            case REPEAT:
                // Same rule as the command generator: a missing count becomes 2 and anything below
                // 1 becomes 1, so a count of 0 prints range(1).
                int count = Math.max(1, node.getIntArg("count", 2));
                builder.append(indent).append("for _ in range(").append(count).append("):\n");
                for (BlockNode child : node.getChildren()) {
                    appendNode(builder, child, indentLevel + 1);
                }
                break;
            default:
                builder.append(indent).append("# unsupported: ").append(node.getType().getValue()).append("\n");
                break;
        }
    }

    /**
     * Concatenates value the given number of times; zero or a negative count gives an empty
     * string.
     */
    private String repeat(String value, int times) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < times; i++) {
            builder.append(value);
        }
        return builder.toString();
    }
}
