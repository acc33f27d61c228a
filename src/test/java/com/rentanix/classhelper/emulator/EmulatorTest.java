package com.rentanix.classhelper.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentanix.classhelper.emulator.blockly.generator.ExecutionGenerator;
import com.rentanix.classhelper.emulator.blockly.generator.PythonGenerator;
import com.rentanix.classhelper.emulator.blockly.io.ProgramModelParser;
import com.rentanix.classhelper.emulator.blockly.model.ProgramModel;
import com.rentanix.classhelper.emulator.blockly.runtime.ProgramRunner;
import com.rentanix.classhelper.emulator.blockly.runtime.ProgramRuntimeResult;
import com.rentanix.classhelper.emulator.bridge.EntryEmulatorBridge;
import com.rentanix.classhelper.emulator.bridge.PythonEmulatorBridge;
import com.rentanix.classhelper.emulator.controller.EmulatorCommandDispatcher;
import com.rentanix.classhelper.emulator.model.BoardStateStore;

import org.json.JSONObject;
import org.junit.Test;

public class EmulatorTest {
    // robot_intro: start (0,4) facing up, goal (2,1): three steps up, turn right, two steps right
    private static final String INTRO_PROGRAM = "{\"missionId\":\"robot_intro\",\"blocks\":["
            + "{\"type\":\"repeat\",\"args\":{\"count\":3},\"children\":[{\"type\":\"move_forward\"}]},"
            + "{\"type\":\"turn_right\"},{\"type\":\"move_forward\"},{\"type\":\"move_forward\"}]}";

    private final EmulatorCommandDispatcher dispatcher = new EmulatorCommandDispatcher(new BoardStateStore());

    @Test
    public void programReachingGoalOnLastCommandSucceeds() throws Exception {
        ProgramModel program = ProgramModelParser.parse(INTRO_PROGRAM);
        ProgramRuntimeResult result = new ProgramRunner(dispatcher).run(program);
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals(6, result.getExecutedCommandCount());
        assertEquals(BoardStateStore.RESULT_SUCCESS, dispatcher.getStateStore().getResultState());
    }

    @Test
    public void programHittingWallStopsWithFailure() throws Exception {
        // maze_001: the robot turns right at the start and walks into the wall at (1,4)
        ProgramModel program = ProgramModelParser.parse(
                "{\"blocks\":[{\"type\":\"turn_right\"},{\"type\":\"move_forward\"},{\"type\":\"move_forward\"}]}");
        ProgramRuntimeResult result = new ProgramRunner(dispatcher).run(program);
        assertFalse(result.isSuccess());
        assertEquals(2, result.getExecutedCommandCount());
        assertEquals(BoardStateStore.RESULT_FAIL, dispatcher.getStateStore().getResultState());
    }

    @Test
    public void programShortOfGoalReportsPosition() throws Exception {
        ProgramRuntimeResult result = new ProgramRunner(dispatcher).run(
                ProgramModelParser.parse("{\"missionId\":\"robot_intro\",\"blocks\":[{\"type\":\"move_forward\"}]}"));
        assertFalse(result.isSuccess());
        assertEquals("목표 미도달 - 현재 위치(1,2)", result.getMessage());
    }

    @Test
    public void generatorsUnrollAndPrintRepeat() throws Exception {
        ProgramModel program = ProgramModelParser.parse("{\"blocks\":[{\"type\":\"repeat\",\"args\":{\"count\":0},"
                + "\"children\":[{\"type\":\"show_icon\",\"args\":{\"name\":\"heart\"}}]},{\"type\":\"fly\"}]}");
        // a count below one still runs the body once; an unknown block gives no command
        assertEquals("[show_icon:heart]", new ExecutionGenerator().generateCommands(program).toString());
        assertEquals("for _ in range(1):\n    show_icon(\"heart\")\n# unsupported: unknown",
                new PythonGenerator().generate(program));
        // a null argument takes the block's default, not the word null
        assertEquals("[show_icon:smile]", new ExecutionGenerator().generateCommands(ProgramModelParser.parse(
                "{\"blocks\":[{\"type\":\"show_icon\",\"args\":{\"name\":null}}]}")).toString());
    }

    @Test
    public void dispatchJsonDrivesBoardAndReportsBadInput() {
        BoardStateStore board = dispatcher.getStateStore();
        dispatcher.dispatchJson("{\"cmd\":\"turn_right\"}");
        assertEquals("right", board.getRobotDirection());
        dispatcher.dispatchJson("{\"action\":\"show_icon\",\"name\":\"check\"}");
        assertEquals("성공", board.getDisplayText());
        dispatcher.dispatchJson("{\"cmd\":\"dance\"}");
        assertEquals("알 수 없는 명령: dance", board.getStatusText());
        dispatcher.dispatchJson("{not json");
        assertTrue(board.getStatusText().startsWith("JSON 오류"));
    }

    @Test
    public void bridgesTranslateEntryAndPythonCalls() throws Exception {
        BoardStateStore board = dispatcher.getStateStore();
        PythonEmulatorBridge.executeSnippet("load_mission('robot_intro')\r\n# comment\nmove_forward()\nset_led(2, 3, 5)", dispatcher);
        assertEquals("robot_intro", board.getMissionId());
        assertEquals(3, board.getRobotY());
        assertTrue(board.isLedOn(2, 3));
        // a reset brings the robot back to the start of the mission loaded
        dispatcher.dispatchJson("{\"cmd\":\"reset\"}");
        assertEquals("robot_intro", board.getMissionId());
        assertEquals(4, board.getRobotY());
        PythonEmulatorBridge.executeSnippet("move_forward()", dispatcher);
        EntryEmulatorBridge.dispatch(new JSONObject("{\"type\":\"buttonA\"}"), dispatcher);
        assertFalse(board.isButtonAPressed());
        assertEquals("버튼 A", board.getDisplayText());
        // an unknown Entry type gets a second chance under dispatchJson's names
        EntryEmulatorBridge.dispatch(new JSONObject("{\"type\":\"x\",\"cmd\":\"left\"}"), dispatcher);
        assertEquals("left", board.getRobotDirection());
    }
}
