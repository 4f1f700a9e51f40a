/*
 * Checks that each neuron state offers exactly one capsule-scope task, and that the task is
 * solvable. A program runs on the task's rig the way the node screen runs it: seed and player
 * programs are parsed and loaded, the rig is reset to the task's initial values, and the trace is
 * published through GameContext. The task's checks then read that trace. The seed alone must fail,
 * and a simple oxygen/CO2 controller must pass with no failures.
 */
package com.gmail.andyjagello.biotensor;

import com.gmail.andyjagello.biotensor.heraclitus.Lexer;
import com.gmail.andyjagello.biotensor.heraclitus.Parser;
import com.gmail.andyjagello.biotensor.model.Neuron;
import com.gmail.andyjagello.biotensor.sim.NodeRig;
import com.gmail.andyjagello.biotensor.tasks.Check;
import com.gmail.andyjagello.biotensor.tasks.Task;
import com.gmail.andyjagello.biotensor.tasks.TaskGenerator;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CapsuleTaskTest {

    /** Runs the program on the task's stand as the node screen does and returns the failures. */
    private static List<String> failures(Task task, String program) {
        NodeRig rig = new NodeRig();
        // The task's seed code is loaded as the first program and the tested program as the
        // second; both are parsed fresh from source.
        rig.loadProgram(new Parser(new Lexer(task.seedCode).tokenize()).parseProgram(),
                new Parser(new Lexer(program).tokenize()).parseProgram());
        rig.reset(task.rigInit);
        // The trace is stored globally before the checks run, because the checks below get no
        // graph or output to inspect.
        GameContext.setLastTrace(rig.runTrace());
        List<String> out = new ArrayList<>();
        for (Check c : task.checks) {
            // Each check gets a null graph and an empty output list, so a capsule check must judge
            // from the stored trace. A non-null result is a failure message.
            String err = c.verify(null, new ArrayList<>());
            if (err != null) out.add(err);
        }
        return out;
    }

    @Test
    void everyStateOffersASolvableCapsuleTask() {
        String controller = "~(sense_oxy_low, act_pump_oxy, 1).\n~(sense_co2_high, act_scrub_co2, 1).\n";
        for (Neuron.State s : Neuron.State.values()) {
            List<Task> capsule = new ArrayList<>();
            for (Task t : TaskGenerator.offersFor("n1", s)) if ("capsule".equals(t.scope)) capsule.add(t);
            assertEquals(1, capsule.size(), s.name());
            Task task = capsule.get(0);
            // The seed code run on its own must leave at least one check failing, or the task
            // would be solved before the player writes anything.
            assertFalse(failures(task, task.seedCode).isEmpty(), s.name());
            assertEquals(List.of(), failures(task, controller), s.name());
        }
    }
}
