/*
 * Translates a JSON command object from a block-coding front end into calls on an EmulatorApi,
 * keyed on the payload's "type" string. Buttons, LEDs, RGB, icons, text and shake go through the
 * interface directly. Movement and mission loading act only when the api is an
 * EmulatorCommandDispatcher and are dropped silently otherwise. Any other type is handed, as the
 * whole payload, to dispatchJson.
 */
package com.rentanix.classhelper.emulator.bridge;

import com.rentanix.classhelper.emulator.api.EmulatorApi;
import com.rentanix.classhelper.emulator.controller.EmulatorCommandDispatcher;

import org.json.JSONObject;

public class EntryEmulatorBridge {
    private EntryEmulatorBridge() {}

    public static void dispatch(JSONObject payload, EmulatorApi api) {
        // A null payload or api makes the call a no-op rather than an exception.
        if (payload == null || api == null) return;
        switch (payload.optString("type", "")) {
            case "pressA":
            case "buttonA":
                // Press and release are sent back to back, so the stored button ends up released.
                // What remains visible is the display text written by the press step.
                api.setButtonState("A", true);
                api.setButtonState("A", false);
                break;
            case "pressB":
            case "buttonB":
                api.setButtonState("B", true);
                api.setButtonState("B", false);
                break;
            case "button":
                // The button name comes from "name", then "button", else empty. setButtonState
                // ignores an empty name, and a missing "pressed" counts as a press.
                api.setButtonState(payload.optString("name", payload.optString("button", "")),
                        payload.optBoolean("pressed", true));
                break;
            case "setLed":
                api.setLed(payload.optInt("x"), payload.optInt("y"), payload.optBoolean("on", true));
                break;
            case "setRgb":
                api.setRgb(payload.optInt("index", 0), payload.optInt("r"),
                        payload.optInt("g"), payload.optInt("b"));
                break;
            case "showIcon":
                api.showIcon(payload.optString("name"));
                break;
            case "scrollText":
                api.scrollText(payload.optString("text"));
                break;
            case "shake":
                api.triggerShake();
                break;
            case "forward":
            case "moveForward":
                if (api instanceof EmulatorCommandDispatcher) {
                    ((EmulatorCommandDispatcher) api).moveForward();
                }
                break;
            case "left":
            case "turnLeft":
                if (api instanceof EmulatorCommandDispatcher) {
                    ((EmulatorCommandDispatcher) api).turnLeft();
                }
                break;
            case "right":
            case "turnRight":
                if (api instanceof EmulatorCommandDispatcher) {
                    ((EmulatorCommandDispatcher) api).turnRight();
                }
                break;
            case "loadMission":
                if (api instanceof EmulatorCommandDispatcher) {
                    ((EmulatorCommandDispatcher) api).loadMission(payload.optString("name", "maze_001"));
                }
                break;
            default:
                // Unmatched types fall through here, including snake_case ones such as
                // "show_icon". In EmulatorCommandDispatcher, dispatchJson reads "cmd", then
                // "action", then "type".
                api.dispatchJson(payload.toString());
                break;
        }
    }
}
