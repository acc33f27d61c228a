/*
 * Decides mission success by comparing the robot's grid position with the goal position held in a
 * BoardStateStore, and turns that into a short status message.
 */
package com.rentanix.classhelper.emulator.blockly.runtime;

import com.rentanix.classhelper.emulator.model.BoardStateStore;

public class MissionJudge {
    public boolean isGoalReached(BoardStateStore stateStore) {
        if (stateStore == null) {
            return false;
        }
        return stateStore.getRobotX() == stateStore.getGoalX()
                && stateStore.getRobotY() == stateStore.getGoalY();
    }

    /**
     * For a robot at x=2, y=0 that is not on the goal, the message shows (3,5).
     */
    public String buildSummary(BoardStateStore stateStore) {
        if (stateStore == null) {
            return "상태 없음";
        }
        if (isGoalReached(stateStore)) {
            return "목표 도착 성공";
        }
        // Position shown 1-based, with the row counted from the bottom
        return "목표 미도달 - 현재 위치(" + (stateStore.getRobotX() + 1) + "," + (6 - (stateStore.getRobotY() + 1)) + ")";
    }
}
