/*
 * Runs a small subset of Python-style calls against an EmulatorApi by matching each line's text,
 * not by parsing Python. executeSnippet walks the snippet line by line and picks a command by
 * prefix or exact text. It then uses extractStringArg or extractIntArgs to pull arguments out of
 * the parentheses. Lines that match nothing, or calls with too few numeric arguments, are skipped
 * without an error. Robot movement and mission loading act only when the api is an
 * EmulatorCommandDispatcher.
 */
package com.rentanix.classhelper.emulator.bridge;

import com.rentanix.classhelper.emulator.api.EmulatorApi;
import com.rentanix.classhelper.emulator.controller.EmulatorCommandDispatcher;

public class PythonEmulatorBridge {
    private PythonEmulatorBridge() {}

    public static void executeSnippet(String code, EmulatorApi api) {
        if (code == null || api == null) return;
        String[] lines = code.split("\r?\n");
        for (String line : lines) {
            String trimmed = line.trim();
            // Blank lines and lines beginning with # are skipped; a # later in a line is not
            // stripped.
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            if (trimmed.startsWith("show_icon(")) {
                api.showIcon(extractStringArg(trimmed));
            } else if (trimmed.startsWith("scroll_text(")) {
                api.scrollText(extractStringArg(trimmed));
            } else if (trimmed.startsWith("set_led(")) {
                int[] args = extractIntArgs(trimmed);
                // The third argument is the on/off flag, and any nonzero value lights the LED. For
                // example, set_led(2, 3, 1) calls setLed(2, 3, true).
                if (args.length >= 3) api.setLed(args[0], args[1], args[2] != 0);
            } else if (trimmed.startsWith("set_rgb(")) {
                int[] args = extractIntArgs(trimmed);
                if (args.length >= 4) api.setRgb(args[0], args[1], args[2], args[3]);
            } else if (trimmed.startsWith("set_temperature(")) {
                int[] args = extractIntArgs(trimmed);
                if (args.length >= 1) api.setTemperature(args[0]);
            } else if (trimmed.startsWith("set_light_level(")) {
                int[] args = extractIntArgs(trimmed);
                if (args.length >= 1) api.setLightLevel(args[0]);
            } else if (trimmed.startsWith("play_tone(")) {
                int[] args = extractIntArgs(trimmed);
                if (args.length >= 2) api.playTone(args[0], args[1]);
            } else if (trimmed.equals("move_forward()") || trimmed.equals("forward()")) {
                if (api instanceof EmulatorCommandDispatcher) ((EmulatorCommandDispatcher) api).moveForward();
            } else if (trimmed.equals("turn_left()") || trimmed.equals("left()")) {
                if (api instanceof EmulatorCommandDispatcher) ((EmulatorCommandDispatcher) api).turnLeft();
            } else if (trimmed.equals("turn_right()") || trimmed.equals("right()")) {
                if (api instanceof EmulatorCommandDispatcher) ((EmulatorCommandDispatcher) api).turnRight();
            } else if (trimmed.startsWith("load_mission(")) {
                if (api instanceof EmulatorCommandDispatcher) ((EmulatorCommandDispatcher) api).loadMission(extractStringArg(trimmed));
            } else if (trimmed.equals("shake()") || trimmed.equals("trigger_shake()")) {
                api.triggerShake();
            } else if (trimmed.equals("clear()")) {
                api.clear();
            } else if (trimmed.equals("reset()")) {
                api.reset();
            }
        }
    }

    /**
     * Returns the text between the first and last double quote, falling back to single quotes. So
     * show_icon("heart") and show_icon('heart') both give heart, and with no quoted text the
     * result is empty.
     */
    private static String extractStringArg(String call) {
        int first = call.indexOf('"');
        int last = call.lastIndexOf('"');
        if (first >= 0 && last > first) return call.substring(first + 1, last);
        first = call.indexOf('\'');
        last = call.lastIndexOf('\'');
        if (first >= 0 && last > first) return call.substring(first + 1, last);
        return "";
    }

    /**
     * Splits the text between the first ( and the last ) on commas and parses each piece as an
     * int. A piece that is not a plain integer, such as 24.5 or a variable name, becomes 0, so
     * set_rgb(0, 255, x, 0) yields [0, 255, 0, 0]. Empty or missing parentheses yield an empty
     * array, which the length checks in executeSnippet turn into a skipped call.
     */
    private static int[] extractIntArgs(String call) {
        int open = call.indexOf('(');
        int close = call.lastIndexOf(')');
        if (open < 0 || close <= open) return new int[0];
        String body = call.substring(open + 1, close).trim();
        if (body.isEmpty()) return new int[0];
        String[] pieces = body.split(",");
        int[] result = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            try { result[i] = Integer.parseInt(pieces[i].trim()); } catch (Exception ignored) { result[i] = 0; }
        }
        return result;
    }
}
