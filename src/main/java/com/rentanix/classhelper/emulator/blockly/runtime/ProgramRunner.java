/*
 * Runs a block program on the emulator through a command dispatcher. The mission named by the
 * program is loaded first. The program is then flattened into command strings, and each string
 * maps to one dispatcher call. After every command the dispatcher decides whether the run
 * continues. The final success flag comes from MissionJudge comparing robot and goal positions in
 * the dispatcher's state store.
 */
package com.rentanix.classhelper.emulator.blockly.runtime;

import com.rentanix.classhelper.emulator.blockly.generator.ExecutionGenerator;
import com.rentanix.classhelper.emulator.blockly.model.ProgramModel;
import com.rentanix.classhelper.emulator.controller.EmulatorCommandDispatcher;

public class ProgramRunner {
    /**
     * May be null; run then returns a failure result with a count of 0 and calls nothing.
     */
    private final EmulatorCommandDispatcher dispatcher;
    private final ExecutionGenerator executionGenerator = new ExecutionGenerator();
    private final MissionJudge missionJudge = new MissionJudge();

    public ProgramRunner(EmulatorCommandDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public ProgramRuntimeResult run(ProgramModel program) {
        if (program == null) {
            return new ProgramRuntimeResult(false, "프로그램이 비어 있습니다.", 0);
        }
        if (dispatcher == null) {
            return new ProgramRuntimeResult(false, "디스패처가 없습니다.", 0);
        }
        // This runs even for a program with no blocks, in which case the result only judges the
        // loaded mission's starting state.
        dispatcher.loadMission(program.getMissionId());
        int executedCount = 0;
        for (String command : executionGenerator.generateCommands(program)) {
            if ("move_forward".equals(command)) {
                dispatcher.moveForward();
            } else if ("turn_left".equals(command)) {
                dispatcher.turnLeft();
            } else if ("turn_right".equals(command)) {
                dispatcher.turnRight();
            } else if (command.startsWith("show_icon:")) {
                // The prefix is cut off so the dispatcher receives only the argument:
                // "show_icon:heart" passes "heart".
                dispatcher.showIcon(command.substring("show_icon:".length()));
            } else if (command.startsWith("scroll_text:")) {
                dispatcher.scrollText(command.substring("scroll_text:".length()));
            }
            // Every generated command is counted, so a repeat of 3 over two blocks counts 6 when
            // run to the end.
            executedCount++;
            // Checked after each command so a stop condition from the dispatcher ends the run
            // early with its message and the count so far; reaching the goal also stops it, as a success.
            if (!dispatcher.canContinueProgramRun()) {
                return new ProgramRuntimeResult(missionJudge.isGoalReached(dispatcher.getStateStore()),
                        dispatcher.getStateStore().getResultMessage(), executedCount);
            }
        }
        // Reached only when every command ran without a stop; the message then comes from
        // MissionJudge rather than from the state store.
        boolean reached = missionJudge.isGoalReached(dispatcher.getStateStore());
        return new ProgramRuntimeResult(reached, missionJudge.buildSummary(dispatcher.getStateStore()), executedCount);
    }
}
