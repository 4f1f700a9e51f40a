/*
 * Checks that a sandbox network survives conversion to program text and back, and that a failed
 * load leaves the network unchanged. The first test builds one node of each role and three
 * weighted links, serializes them, and loads the text into a fresh world. It then compares roles
 * by id and finds each link by endpoints and weight.
 */
package com.gmail.andyjagello.biotensor;

import com.gmail.andyjagello.biotensor.heraclitus.HeraclitException;
import com.gmail.andyjagello.biotensor.sim.SandboxWorld;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SandboxWorldTest {

    @Test
    void rolesSurviveProgramRoundTrip() {
        SandboxWorld w = new SandboxWorld();
        // The coordinates are all zero; only ids, roles and links are compared after the round
        // trip.
        w.addNode("h0", SandboxWorld.ROLE_IN, 0, 0);
        w.addNode("h1", SandboxWorld.ROLE_BIAS, 0, 0);
        w.addNode("h2", SandboxWorld.ROLE_HID, 0, 0);
        w.addNode("h3", SandboxWorld.ROLE_OUT, 0, 0);
        w.addLink("h0", "h2", 0.5);
        w.addLink("h1", "h2", -0.25);
        w.addLink("h2", "h3", 1);
        SandboxWorld back = new SandboxWorld();
        back.fromProgram(w.toProgram());
        assertEquals(4, back.nodes.size());
        for (SandboxWorld.Node n : w.nodes) assertEquals(n.role, back.node(n.id).role, n.id);
        assertEquals(3, back.links.size());
        // Links are searched rather than compared by index, so the test does not depend on their
        // order after reloading.
        for (SandboxWorld.Link l : w.links) {
            boolean found = false;
            for (SandboxWorld.Link b : back.links)
                found |= b.from.equals(l.from) && b.to.equals(l.to) && Math.abs(b.w - l.w) < 1e-9;
            assertTrue(found, l.from + ">" + l.to);
        }
    }

    @Test
    void brokenProgramThrowsAndKeepsTheNetwork() {
        SandboxWorld w = new SandboxWorld();
        // No nodes are declared, yet the two links create three nodes: in0, h1 and out0.
        w.fromProgram("~(in0, h1, 0.5).\n~(h1, out0, 1).\n");
        String before = w.toProgram();
        // The truncated source throws, and the assertions after it require the earlier nodes and
        // program text to stay intact.
        assertThrows(HeraclitException.class, () -> w.fromProgram("~(h1, ."));
        assertEquals(3, w.nodes.size());
        assertEquals(before, w.toProgram());
    }
}
