/*
 * Implements EmulatorApi by writing each command's effect into a shared BoardStateStore. The store
 * holds the LED grid, sensors, buttons, display and status text, and a robot on a 5x5 grid with
 * walls and a goal. Board commands update the store and set status text. Robot commands first
 * check the store's result state and do nothing while a success or fail result is pending, until
 * confirmResult clears it. dispatchJson maps a JSON command name onto these methods, and the
 * constructor loads the default maze so the store starts with a mission.
 */
package com.rentanix.classhelper.emulator.controller;

import android.text.TextUtils;

import com.rentanix.classhelper.emulator.api.EmulatorApi;
import com.rentanix.classhelper.emulator.model.BoardStateStore;

import org.json.JSONException;
import org.json.JSONObject;

public class EmulatorCommandDispatcher implements EmulatorApi {
    private final BoardStateStore stateStore;

    public EmulatorCommandDispatcher(BoardStateStore stateStore) {
        this.stateStore = stateStore;
        loadMission("maze_001");
    }

    public BoardStateStore getStateStore() {
        return stateStore;
    }

    @Override
    public void clear() {
        stateStore.clearLeds();
        stateStore.setStatusText("표시 지움");
    }

    @Override
    public void setLed(int x, int y, boolean on) {
        stateStore.setLed(x, y, on);
        stateStore.setStatusText("LED(" + x + "," + y + ")=" + (on ? "ON" : "OFF"));
        if (on) stateStore.setDisplayText("LED " + x + "," + y);
    }

    @Override
    public void showIcon(String iconName) {
        // Clearing first makes each icon replace the previous pattern rather than add to it.
        clear();
        // Names are compared lowercased, so "Heart" matches. An unknown name lights nothing and
        // only shows the name as text.
        String name = iconName == null ? "" : iconName.toLowerCase();
        if ("heart".equals(name) || "하트".equals(name)) {
            // Each pair is {x, y}, passed straight to stateStore.setLed.
            int[][] cells = {{1,0},{3,0},{0,1},{2,1},{4,1},{0,2},{4,2},{1,3},{3,3},{2,4}};
            for (int[] cell : cells) stateStore.setLed(cell[0], cell[1], true);
            stateStore.setDisplayText("하트");
        } else if ("smile".equals(name) || "happy".equals(name) || "웃음".equals(name)) {
            int[][] cells = {{1,1},{3,1},{0,3},{4,3},{1,4},{2,4},{3,4}};
            for (int[] cell : cells) stateStore.setLed(cell[0], cell[1], true);
            stateStore.setDisplayText("웃음");
        } else if ("check".equals(name) || "체크".equals(name)) {
            int[][] cells = {{0,2},{1,3},{2,4},{2,3},{3,2},{4,1}};
            for (int[] cell : cells) stateStore.setLed(cell[0], cell[1], true);
            stateStore.setDisplayText("성공");
        } else {
            stateStore.setDisplayText(iconName != null ? iconName : "");
        }
        stateStore.setStatusText("아이콘 표시: " + iconName);
    }

    @Override
    public void scrollText(String text) {
        stateStore.setDisplayText(text == null ? "" : text);
        stateStore.setStatusText("텍스트 출력: " + text);
    }

    @Override
    public void setRgb(int index, int r, int g, int b) {
        // The index appears only in the status text; the store receives just the three color
        // values.
        stateStore.setRgb(r, g, b);
        stateStore.setStatusText("RGB" + index + "=" + r + "," + g + "," + b);
    }

    @Override
    public void playTone(int frequency, int durationMs) {
        stateStore.setStatusText("소리 재생 " + frequency + "Hz / " + durationMs + "ms");
        stateStore.setDisplayText("♪ " + frequency + "Hz");
    }

    @Override
    public void setTemperature(float value) {
        stateStore.setTemperature(value);
        stateStore.setStatusText("온도=" + value);
    }

    @Override
    public void setLightLevel(float value) {
        stateStore.setLightLevel(value);
        stateStore.setStatusText("밝기=" + value);
    }

    @Override
    public void triggerShake() {
        stateStore.setStatusText("흔들기 이벤트");
        stateStore.setDisplayText("흔들림 감지");
    }

    @Override
    public void setTilt(float x, float y, float z) {
        stateStore.setTilt(x, y, z);
        stateStore.setStatusText("기울기=" + x + "," + y + "," + z);
    }

    @Override
    public void setButtonState(String button, boolean pressed) {
        // Null or empty names are ignored. Names other than A or B (case-insensitive) change no
        // button but still update the status text.
        if (TextUtils.isEmpty(button)) return;
        if ("A".equalsIgnoreCase(button)) {
            stateStore.setButtonAPressed(pressed);
            if (pressed) stateStore.setDisplayText("버튼 A");
        } else if ("B".equalsIgnoreCase(button)) {
            stateStore.setButtonBPressed(pressed);
            if (pressed) stateStore.setDisplayText("버튼 B");
        }
        stateStore.setStatusText("버튼 " + button + "=" + (pressed ? "누름" : "뗌"));
    }

    @Override
    public void reset() {
        // The mission ID is read before stateStore.reset() so the same mission can be reloaded.
        // loadMission resets the store again, and its status text is then replaced by the reset
        // message.
        String missionId = stateStore.getMissionId();
        stateStore.reset();
        loadMission(missionId);
        stateStore.setStatusText("로봇 초기화");
    }

    public void loadMission(String missionId) {
        // Null or empty IDs fall back to maze_001, and other IDs are trimmed and lowercased. Any
        // ID other than robot_intro or intro gets the maze layout but keeps its own ID.
        String mission = TextUtils.isEmpty(missionId) ? "maze_001" : missionId.trim().toLowerCase();
        stateStore.reset();
        stateStore.setMissionId(mission);
        if ("robot_intro".equals(mission) || "intro".equals(mission)) {
            // Both missions start at (0, 4) facing up, and restoreStartPose places the robot on
            // that pose.
            stateStore.setStartPose(0, 4, "up");
            stateStore.restoreStartPose();
            stateStore.setGoal(2, 1);
            stateStore.setDisplayText("앞으로 가기와 회전");
            stateStore.setStatusText("기본 이동 미션 준비");
        } else {
            stateStore.setStartPose(0, 4, "up");
            stateStore.restoreStartPose();
            stateStore.setGoal(4, 0);
            // Walls are given as {x, y}. Tracing from the start facing up, cells (0,3) through
            // (0,0) are open; after a right turn, cells (1,0) through (4,0) reach the goal.
            int[][] walls = {{1,4},{1,3},{3,3},{3,2},{1,1}};
            for (int[] wall : walls) stateStore.setWall(wall[0], wall[1], true);
            stateStore.setDisplayText("목표 칸까지 이동");
            stateStore.setStatusText("미로 미션 준비");
        }
        // Cleared last so the new mission begins with result state none, which every robot command
        // requires.
        stateStore.clearResult();
    }

    public void moveForward() {
        moveForward(1);
    }

    public void moveForward(int squares) {
        // Moves are ignored while a success or fail result is waiting for confirmResult.
        if (!"none".equals(stateStore.getResultState())) return;
        // Zero or negative counts still move one square.
        int count = Math.max(1, squares);
        for (int i = 0; i < count; i++) {
            int nextX = stateStore.getRobotX();
            int nextY = stateStore.getRobotY();
            String direction = stateStore.getRobotDirection();
            // Facing up decreases y, so the start at y = 4 is the bottom row and y = 0 is the top.
            if ("up".equals(direction)) nextY -= 1;
            else if ("down".equals(direction)) nextY += 1;
            else if ("left".equals(direction)) nextX -= 1;
            else if ("right".equals(direction)) nextX += 1;
            // The position is updated only after both checks pass. On failure the robot stays on
            // the last valid cell, and after confirmResult it retries from there.
            if (nextX < 0 || nextX > 4 || nextY < 0 || nextY > 4) {
                failMission("앗! 다시 도전해요 🤖💥", "격자 밖으로는 이동할 수 없어요. 현재 자리에서 방향을 바꿔 다시 시도해 보세요.");
                return;
            }
            if (stateStore.isWall(nextX, nextY)) {
                failMission("앗! 다시 도전해요 🤖💥", "벽에 막혔어요. 현재 자리에서 다른 방향으로 다시 시도해 보세요.");
                return;
            }
            stateStore.setRobotPosition(nextX, nextY);
            // Reaching the goal ends the loop early, so a 3-square move that hits the goal after 1
            // square stops there.
            if (nextX == stateStore.getGoalX() && nextY == stateStore.getGoalY()) {
                successMission();
                return;
            }
        }
        stateStore.setDisplayText("이동 완료");
        stateStore.setStatusText("앞으로 " + count + "칸 이동");
    }

    public void turnLeft() {
        if (!"none".equals(stateStore.getResultState())) return;
        stateStore.setRobotDirection(nextDirection(stateStore.getRobotDirection(), -1));
        stateStore.setStatusText("왼쪽 회전");
        stateStore.setDisplayText("왼쪽 회전");
    }

    public void turnRight() {
        if (!"none".equals(stateStore.getResultState())) return;
        stateStore.setRobotDirection(nextDirection(stateStore.getRobotDirection(), 1));
        stateStore.setStatusText("오른쪽 회전");
        stateStore.setDisplayText("오른쪽 회전");
    }

    /**
     * Success sends the robot back to the start pose; failure leaves it where it stopped. Either
     * way the result is cleared so robot commands work again.
     */
    public void confirmResult() {
        String result = stateStore.getResultState();
        if ("success".equals(result)) {
            stateStore.restoreStartPose();
            stateStore.setDisplayText("다시 도전 준비 완료");
            stateStore.setStatusText("처음 위치로 돌아왔습니다.");
        } else if ("fail".equals(result)) {
            stateStore.setDisplayText("현재 위치에서 다시 도전");
            stateStore.setStatusText("실패 지점에서 다시 시도하세요.");
        }
        stateStore.clearResult();
    }

    /**
     * Lets a caller running a block program stop after a move ends in success or fail.
     */
    public boolean canContinueProgramRun() {
        return "none".equals(stateStore.getResultState());
    }

    /**
     * Compares position only and does not look at the result state.
     */
    public boolean isGoalReached() {
        return stateStore.getRobotX() == stateStore.getGoalX() && stateStore.getRobotY() == stateStore.getGoalY();
    }

    private void successMission() {
        stateStore.setDisplayText("도착 성공");
        stateStore.setStatusText("목표 칸 도착");
        stateStore.setResult("success", "성공! 🤖✨⭐", "목표 위치에 정확히 도착했어요. 확인을 누르면 처음 위치로 돌아가 다시 시작합니다.");
    }

    private void failMission(String title, String message) {
        stateStore.setDisplayText("다시 도전");
        stateStore.setStatusText(message);
        stateStore.setResult("fail", title, message);
    }

    private String nextDirection(String current, int delta) {
        // The order is clockwise, so delta +1 turns right and -1 turns left.
        String[] order = new String[]{"up", "right", "down", "left"};
        int index = 0;
        for (int i = 0; i < order.length; i++) {
            if (order[i].equals(current)) {
                index = i;
                break;
            }
        }
        // Adding the length keeps the sum nonnegative before the modulo. From up (index 0) with
        // delta -1, (0 - 1 + 4) % 4 = 3 gives left. An unrecognised current direction is treated
        // as up.
        int next = (index + delta + order.length) % order.length;
        return order[next];
    }

    @Override
    public void dispatchJson(String command) {
        if (TextUtils.isEmpty(command)) return;
        try {
            JSONObject json = new JSONObject(command);
            // The name comes from "cmd", else "action", else "type", then is trimmed and
            // lowercased. So {"type":"Show_Icon"} reaches the show_icon case.
            String name = json.optString("cmd", json.optString("action", json.optString("type", "")));
            if (name == null) name = "";
            name = name.trim().toLowerCase();
            switch (name) {
                case "clear": clear(); break;
                case "show_icon":
                    showIcon(json.optString("name"));
                    break;
                case "scroll_text":
                    scrollText(json.optString("text"));
                    break;
                case "set_led":
                    setLed(json.optInt("x"), json.optInt("y"), json.optBoolean("on", true));
                    break;
                case "set_rgb":
                    setRgb(json.optInt("index", 0), json.optInt("r"), json.optInt("g"), json.optInt("b"));
                    break;
                case "play_tone":
                    // Missing fields fall back to 440 Hz for 300 ms. Below, temperature defaults
                    // to 24, light to 60 and each tilt axis to 0.
                    playTone(json.optInt("frequency", 440), json.optInt("durationMs", 300));
                    break;
                case "set_temperature":
                    setTemperature((float) json.optDouble("value", 24f));
                    break;
                case "set_light":
                    setLightLevel((float) json.optDouble("value", 60f));
                    break;
                case "set_tilt":
                    setTilt((float) json.optDouble("x", 0f), (float) json.optDouble("y", 0f), (float) json.optDouble("z", 0f));
                    break;
                case "button":
                    setButtonState(json.optString("name"), json.optBoolean("pressed", true));
                    break;
                case "shake":
                    triggerShake();
                    break;
                case "mission":
                case "load_mission":
                    // The mission name is looked up under "name", then "mission", then "value",
                    // and finally defaults to maze_001.
                    loadMission(json.optString("name", json.optString("mission", json.optString("value", "maze_001"))));
                    break;
                case "move_forward":
                case "forward":
                    moveForward();
                    break;
                case "turn_left":
                case "left":
                    turnLeft();
                    break;
                case "turn_right":
                case "right":
                    turnRight();
                    break;
                case "ack_result":
                case "confirm_result":
                    confirmResult();
                    break;
                case "reset":
                    reset();
                    break;
                default:
                    // Unknown names only change the status text and leave the board as it was.
                    stateStore.setStatusText("알 수 없는 명령: " + name);
                    break;
            }
        } catch (JSONException e) {
            // Malformed JSON is reported through the status text instead of being thrown to the
            // caller.
            stateStore.setStatusText("JSON 오류: " + e.getMessage());
        }
    }
}
