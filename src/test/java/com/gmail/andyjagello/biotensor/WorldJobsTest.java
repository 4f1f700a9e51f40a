/*
 * Tests how actions outside a single network carry into the simulations. Extra signal given to a
 * neuron must persist through the next world step. An oxygen pump link must raise capsule oxygen
 * above that of an idle rig. A patrol order naming an agent must parse and record that agent as
 * the link's source.
 */
package com.gmail.andyjagello.biotensor;

import com.gmail.andyjagello.biotensor.heraclitus.Interpreter;
import com.gmail.andyjagello.biotensor.heraclitus.SemanticGraph;
import com.gmail.andyjagello.biotensor.model.NetworkModel;
import com.gmail.andyjagello.biotensor.model.Neuron;
import com.gmail.andyjagello.biotensor.sim.Evolution;
import com.gmail.andyjagello.biotensor.sim.NodeRig;
import com.gmail.andyjagello.biotensor.sim.WorldSim;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WorldJobsTest {

    @Test
    void feedingCarriesIntoTheWorldStep() {
        NetworkModel m = new NetworkModel();
        Neuron fed = new Neuron("fed", Neuron.Type.HUMAN);
        Neuron plain = new Neuron("plain", Neuron.Type.HUMAN);
        m.addNeuron(fed);
        m.addNeuron(plain);
        WorldSim w = new WorldSim();
        // One step before feeding brings both neurons to the same simulated state, so any later
        // gap comes from the feeding.
        w.step(0.1f, m);
        // Feeding adds 0.36 to the signal, capped at 1.
        fed.signalStrength = Math.min(1, fed.signalStrength + 0.36);
        w.step(0.1f, m);
        // The required gap of 0.2 is less than the 0.36 added, which allows the second step to
        // change the signals without erasing most of the boost.
        assertTrue(fed.signalStrength > plain.signalStrength + 0.2);
    }

    @Test
    void pumpRaisesCapsuleOxygen() {
        NodeRig pumped = new NodeRig();
        // A null seed is accepted; only the player program drives the pump.
        pumped.loadProgram(null, Evolution.parseOrNull("~(source, act_pump_oxy, 1)."));
        NodeRig idle = new NodeRig();
        // With no programs at all, the rig shows the body's own oxygen use.
        idle.loadProgram(null, null);
        // Each run is compared by its final oxygen value in the trace.
        double withPump = pumped.runTrace().last("oxy");
        double without = idle.runTrace().last("oxy");
        assertTrue(without < 0.7, "the body uses oxygen");
        assertTrue(withPump > without);
    }

    @Test
    void manualPatrolOrderParses() {
        SemanticGraph g = new SemanticGraph();
        // The target "n" is never declared, yet the order still parses and the link keeps astro_0
        // as its source.
        new Interpreter(g).run(Evolution.parseOrNull("~patrol(astro_0, n)."));
        assertEquals("astro_0", g.linkByName("patrol").from);
    }
}
