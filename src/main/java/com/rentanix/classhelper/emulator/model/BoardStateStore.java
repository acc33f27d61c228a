/*
 * Holds the state of a simulated 5x5 board: LED and wall grids, display and status text, an RGB
 * colour, sensor readings, two buttons, and a maze mission with robot pose, goal, start pose and
 * result. Every mutator is synchronized, validates or clamps its input, then calls touch, which
 * stamps lastUpdatedAt and calls each registered listener synchronously while the board's lock is
 * still held. Listeners receive the board itself and read it back through the synchronized
 * getters. restoreStartPose copies the saved start pose into the live robot pose, and reset
 * restores all fields with a single notification.
 */
package com.rentanix.classhelper.emulator.model;

import java.util.ArrayList;
import java.util.List;

public class BoardStateStore {
    /**
     * Result states stored in resultState; setResult maps any other string, including null, to
     * RESULT_NONE.
     */
    public static final String RESULT_NONE = "none";
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_FAIL = "fail";

    /**
     * Runs on the thread that made the change, inside the board's lock, so a listener can call
     * getters directly but any slow work it does delays every writer.
     */
    public interface Listener {
        void onStateChanged(BoardStateStore board);
    }

    /**
     * Both grids are indexed [y][x] by the setters and getters; coordinates outside 0..4 are
     * ignored on write and read as false.
     */
    private final boolean[][] leds = new boolean[5][5];
    private final boolean[][] walls = new boolean[5][5];
    private final List<Listener> listeners = new ArrayList<>();

    private String displayText = "준비";
    private String statusText = "대기";

    /**
     * Channel values kept in 0..255 by clamp, e.g. setRgb(300, -5, 128) stores 255, 0, 128.
     */
    private int rgbR;
    private int rgbG;
    private int rgbB;

    private float temperature = 24.0f;
    private float lightLevel = 60.0f;

    private float tiltX;
    private float tiltY;
    private float tiltZ;

    private boolean buttonAPressed;
    private boolean buttonBPressed;
    /**
     * Wall-clock millis of the latest change, written by touch; 0 until the first mutation.
     */
    private long lastUpdatedAt;
    private String missionId = "maze_001";
    /**
     * Robot starts at (0,4) facing up and the goal is at (4,0); all these coordinates stay in 0..4
     * through clampGrid.
     */
    private int robotX = 0;
    private int robotY = 4;
    private String robotDirection = "up";
    private int goalX = 4;
    private int goalY = 0;
    private String resultState = RESULT_NONE;
    private String resultTitle = "";
    private String resultMessage = "";
    /**
     * Saved pose used by restoreStartPose; kept apart from the live pose so the robot can move
     * while the start stays fixed.
     */
    private int startRobotX = 0;
    private int startRobotY = 4;
    private String startRobotDirection = "up";

    /**
     * Null and duplicate listeners are ignored; a new listener is called once at once so it can
     * show the current state without waiting for a change.
     */
    public synchronized void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            listener.onStateChanged(this);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Clears all 25 cells; since the loop covers the whole square grid, the index order does not
     * change the result.
     */
    public synchronized void clearLeds() {
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                leds[x][y] = false;
            }
        }
        touch();
    }

    public synchronized void setLed(int x, int y, boolean on) {
        // Out-of-range coordinates return before touch, so no notification fires.
        if (x < 0 || x >= 5 || y < 0 || y >= 5) {
            return;
        }
        leds[y][x] = on;
        touch();
    }

    public synchronized boolean isLedOn(int x, int y) {
        // The bounds checks short-circuit before the array access, so out-of-range reads give
        // false instead of throwing.
        return x >= 0 && x < 5 && y >= 0 && y < 5 && leds[y][x];
    }

    public synchronized void clearWalls() {
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                walls[x][y] = false;
            }
        }
        touch();
    }

    public synchronized void setWall(int x, int y, boolean present) {
        if (x < 0 || x >= 5 || y < 0 || y >= 5) {
            return;
        }
        walls[y][x] = present;
        touch();
    }

    public synchronized boolean isWall(int x, int y) {
        return x >= 0 && x < 5 && y >= 0 && y < 5 && walls[y][x];
    }

    public synchronized void setDisplayText(String text) {
        // null becomes an empty string so the getter never returns null.
        this.displayText = text == null ? "" : text;
        touch();
    }

    public synchronized String getDisplayText() {
        return displayText;
    }

    public synchronized void setStatusText(String text) {
        this.statusText = text == null ? "" : text;
        touch();
    }

    public synchronized String getStatusText() {
        return statusText;
    }

    public synchronized void setRgb(int r, int g, int b) {
        rgbR = clamp(r);
        rgbG = clamp(g);
        rgbB = clamp(b);
        touch();
    }

    public synchronized int getRgbR() {
        return rgbR;
    }

    public synchronized int getRgbG() {
        return rgbG;
    }

    public synchronized int getRgbB() {
        return rgbB;
    }

    /**
     * Temperature and light accept any float, unlike the clamped RGB and grid values.
     */
    public synchronized void setTemperature(float value) {
        temperature = value;
        touch();
    }

    public synchronized float getTemperature() {
        return temperature;
    }

    public synchronized void setLightLevel(float value) {
        lightLevel = value;
        touch();
    }

    public synchronized float getLightLevel() {
        return lightLevel;
    }

    public synchronized void setTilt(float x, float y, float z) {
        tiltX = x;
        tiltY = y;
        tiltZ = z;
        touch();
    }

    public synchronized float getTiltX() {
        return tiltX;
    }

    public synchronized float getTiltY() {
        return tiltY;
    }

    public synchronized float getTiltZ() {
        return tiltZ;
    }

    public synchronized void setButtonAPressed(boolean pressed) {
        buttonAPressed = pressed;
        touch();
    }

    public synchronized void setButtonBPressed(boolean pressed) {
        buttonBPressed = pressed;
        touch();
    }

    public synchronized boolean isButtonAPressed() {
        return buttonAPressed;
    }

    public synchronized boolean isButtonBPressed() {
        return buttonBPressed;
    }

    public synchronized long getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    public synchronized void setMissionId(String value) {
        // Blank or null IDs fall back to the default mission; others are trimmed, e.g. " maze_002
        // " becomes "maze_002".
        this.missionId = value == null || value.trim().isEmpty() ? "maze_001" : value.trim();
        touch();
    }

    public synchronized String getMissionId() {
        return missionId;
    }

    public synchronized void setRobotPosition(int x, int y) {
        // Clamps instead of rejecting: setRobotPosition(7, -1) puts the robot at (4, 0).
        robotX = clampGrid(x);
        robotY = clampGrid(y);
        touch();
    }

    public synchronized int getRobotX() {
        return robotX;
    }

    public synchronized int getRobotY() {
        return robotY;
    }

    public synchronized void setRobotDirection(String value) {
        // Normalizes case and whitespace, e.g. " Left " becomes "left"; null or anything other
        // than the four directions becomes "up".
        String normalized = value == null ? "up" : value.trim().toLowerCase();
        if (!"up".equals(normalized) && !"down".equals(normalized) && !"left".equals(normalized) && !"right".equals(normalized)) {
            normalized = "up";
        }
        robotDirection = normalized;
        touch();
    }

    public synchronized String getRobotDirection() {
        return robotDirection;
    }

    public synchronized void setGoal(int x, int y) {
        goalX = clampGrid(x);
        goalY = clampGrid(y);
        touch();
    }

    public synchronized int getGoalX() {
        return goalX;
    }

    public synchronized int getGoalY() {
        return goalY;
    }

    public synchronized void setStartPose(int x, int y, String direction) {
        startRobotX = clampGrid(x);
        startRobotY = clampGrid(y);
        // Same direction normalization as setRobotDirection, applied to the saved start direction.
        String normalized = direction == null ? "up" : direction.trim().toLowerCase();
        if (!"up".equals(normalized) && !"down".equals(normalized) && !"left".equals(normalized) && !"right".equals(normalized)) {
            normalized = "up";
        }
        startRobotDirection = normalized;
        touch();
    }

    public synchronized int getStartRobotX() {
        return startRobotX;
    }

    public synchronized int getStartRobotY() {
        return startRobotY;
    }

    public synchronized String getStartRobotDirection() {
        return startRobotDirection;
    }

    /**
     * Copies the saved start pose into the live pose with one notification; goal, walls, LEDs and
     * result are left as they are.
     */
    public synchronized void restoreStartPose() {
        robotX = startRobotX;
        robotY = startRobotY;
        robotDirection = startRobotDirection;
        touch();
    }

    public synchronized void setResult(String state, String title, String message) {
        // The match is exact and case-sensitive, e.g. setResult("SUCCESS", ...) stores
        // RESULT_NONE.
        resultState = normalizeResultState(state);
        resultTitle = title == null ? "" : title;
        resultMessage = message == null ? "" : message;
        touch();
    }

    public synchronized String getResultState() {
        return resultState;
    }

    public synchronized String getResultTitle() {
        return resultTitle;
    }

    public synchronized String getResultMessage() {
        return resultMessage;
    }

    public synchronized void clearResult() {
        resultState = RESULT_NONE;
        resultTitle = "";
        resultMessage = "";
        touch();
    }

    /**
     * Writes fields directly instead of through the setters, so listeners get one notification
     * after everything is restored rather than one per field.
     */
    public synchronized void reset() {
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                leds[x][y] = false;
                walls[x][y] = false;
            }
        }
        displayText = "로봇 준비";
        statusText = "초기화";
        rgbR = 0;
        rgbG = 0;
        rgbB = 0;
        temperature = 24.0f;
        lightLevel = 60.0f;
        tiltX = 0.0f;
        tiltY = 0.0f;
        tiltZ = 0.0f;
        buttonAPressed = false;
        buttonBPressed = false;
        missionId = "maze_001";
        robotX = 0;
        robotY = 4;
        robotDirection = "up";
        goalX = 4;
        goalY = 0;
        resultState = RESULT_NONE;
        resultTitle = "";
        resultMessage = "";
        startRobotX = 0;
        startRobotY = 4;
        startRobotDirection = "up";
        touch();
    }

    private String normalizeResultState(String value) {
        if (RESULT_SUCCESS.equals(value)) {
            return RESULT_SUCCESS;
        }
        if (RESULT_FAIL.equals(value)) {
            return RESULT_FAIL;
        }
        return RESULT_NONE;
    }

    private int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Keeps grid coordinates in 0..4 to match the 5x5 arrays.
     */
    private int clampGrid(int value) {
        return Math.max(0, Math.min(4, value));
    }

    /**
     * Ends every mutator while the lock is held, so listeners see a finished change; a listener
     * that mutates the board re-enters touch on the same thread, since Java monitors are
     * reentrant, and notifications nest.
     */
    private void touch() {
        lastUpdatedAt = System.currentTimeMillis();
        notifyListeners();
    }

    private void notifyListeners() {
        // Iterate over a snapshot so listeners may add or remove themselves during the callback.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(this);
        }
    }
}
