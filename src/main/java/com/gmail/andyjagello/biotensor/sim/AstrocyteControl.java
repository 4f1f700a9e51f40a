/*
 * Builds a neural network from a program's semantic graph and uses it to steer one astrocyte:
 * sensor signals go in from the world, the net is stepped, and organ signals come out as thrust,
 * feed and repair flags, and an energy cost. loadProgram fills the shared NetSim, records counts
 * and an assigned target, and sets the loaded flag that step checks. step does nothing until a
 * program is loaded. clear and each reload empty the same NetSim instance rather than replacing
 * it.
 */
package com.gmail.andyjagello.biotensor.sim;

import com.badlogic.gdx.math.Vector2;
import com.gmail.andyjagello.biotensor.heraclitus.Ast;
import com.gmail.andyjagello.biotensor.heraclitus.Interpreter;
import com.gmail.andyjagello.biotensor.heraclitus.SemanticGraph;
import com.gmail.andyjagello.biotensor.model.Astrocyte;
import com.gmail.andyjagello.biotensor.model.Neuron;
import com.gmail.andyjagello.biotensor.view.NeuronView;

import java.util.ArrayList;
import java.util.List;

/**
 * A biased neural network that controls a single astrocyte.
 *
 * Sensor and organ nodes are fixed by name. A program can assign the ship to a
 * target by emitting `assign -> TARGET_ID`. Feed and repair can be unlocked as
 * conditional behaviors by wiring `sense_target_near` to those organs in the
 * source program, or by assigning a neuron target and emitting `feed` / `repair`
 * from the ship.
 */
public class AstrocyteControl {

    /**
     * Links from the ship with these names are read as commands; they set the assigned target
     * instead of becoming network links.
     */
    public static final String ASSIGN_LINK = "assign";
    public static final String FEED_LINK = "feed";
    public static final String REPAIR_LINK = "repair";

    // Sensor node names, marked as inputs on load.
    public static final String[] SENSOR_NAMES = {
            "sense_target_left", "sense_target_right", "sense_target_up", "sense_target_down",
            "sense_target_near", "sense_target_hungry", "sense_target_broken",
            "sense_energy_low", "sense_idle"
    };

    // Organ node names; their activity drives the energy cost.
    public static final String[] ORGAN_NAMES = {
            "engine_left", "engine_right", "engine_up", "engine_down",
            "feed", "repair"
    };

    /**
     * One instance lives for the life of this control; loadProgram and clear empty it rather than
     * creating a new one.
     */
    private final NetSim net = new NetSim();
    private boolean loaded = false;
    private int loadedNodes = 0;
    private int loadedLinks = 0;
    private String assignedTarget = null;

    public boolean isLoaded() {
        return loaded;
    }

    public int loadedNodes() {
        return loadedNodes;
    }

    public int loadedLinks() {
        return loadedLinks;
    }

    public NetSim net() {
        return net;
    }

    public String assignedTarget() {
        return assignedTarget;
    }

    /**
     * Run the program in a fresh interpreter and convert its semantic graph into
     * a neural network. assign/feed/repair links from the ship set the assigned
     * target; feed/repair links also become pending organ wirings.
     */
    public void loadProgram(Ast.Program program, String shipId) {
        // Clearing first keeps a reload from mixing old nodes, links or a stale target with the
        // new program.
        net.clear();
        assignedTarget = null;

        // Bias neuron.
        net.setConstant("source", 1.0);

        SemanticGraph graph = new SemanticGraph();
        Interpreter interp = new Interpreter(graph);
        interp.run(program);

        // Each organ name is added at most once, so repeated feed or repair links still produce a
        // single wire.
        List<String> pendingWires = new ArrayList<>();

        for (SemanticGraph.Link l : graph.links()) {
            // Only links that start at shipId count as commands; an assign, feed or repair link
            // from any other node falls through and becomes an ordinary weighted link.
            boolean isMacro = l.name != null
                    && l.from.equals(shipId)
                    && (l.name.equals(ASSIGN_LINK)
                        || l.name.equals(FEED_LINK)
                        || l.name.equals(REPAIR_LINK));
            if (isMacro) {
                // Links are visited in graph order, so the last command link sets the target.
                assignedTarget = l.to;
                if (l.name.equals(FEED_LINK)
                        && !pendingWires.contains(FEED_LINK)) {
                    pendingWires.add(FEED_LINK);
                }
                if (l.name.equals(REPAIR_LINK)
                        && !pendingWires.contains(REPAIR_LINK)) {
                    pendingWires.add(REPAIR_LINK);
                }
                // Command links are never added to the network itself.
                continue;
            }
            // Both endpoints are created before the link so addLink always joins existing nodes.
            net.ensureNode(l.from);
            net.ensureNode(l.to);
            net.addLink(l.from, l.to, l.weight);
        }

        // Conditional wiring: feed / repair fire on near contact.
        for (String organ : pendingWires) {
            // Each pending organ gets a weight 1.0 link from sense_target_near, so feed or repair
            // follows the near sensor.
            net.ensureNode("sense_target_near");
            net.ensureNode(organ);
            net.addLink("sense_target_near", organ, 1.0);
        }

        // Mark sensors as external inputs.
        for (String s : SENSOR_NAMES) net.markInput(s);

        // Counts are taken after the conditional wires are added, so they include them.
        loaded = true;
        loadedNodes = net.nodeCount();
        loadedLinks = net.linkCount();
    }

    public void clear() {
        net.clear();
        loaded = false;
        loadedNodes = 0;
        loadedLinks = 0;
        assignedTarget = null;
    }

    /** Refresh sensor neurons from world state. */
    public void updateSensors(Astrocyte a, NeuronView target) {
        // With no target, every target sensor is zeroed; the energy and idle sensors below are
        // still set.
        if (target == null) {
            net.setSignal("sense_target_left",  0);
            net.setSignal("sense_target_right", 0);
            net.setSignal("sense_target_up",    0);
            net.setSignal("sense_target_down",  0);
            net.setSignal("sense_target_near",  0);
            net.setSignal("sense_target_hungry", 0);
            net.setSignal("sense_target_broken", 0);
        } else {
            double dx = target.x - a.x;
            double dy = target.y - a.y;
            double d = Math.sqrt(dx*dx + dy*dy);
            // Clamping d keeps the division below from dividing by zero when the ship sits on the
            // target.
            if (d < 1e-6) d = 1e-6;
            // Direction is scaled by distance, saturating at 150: a target 30 right and 40 up
            // gives d 50, f 1/3, right 0.2, up about 0.27, and left and down 0.
            double f = Math.min(1.0, d / 150.0);
            double nx = dx / d, ny = dy / d;
            net.setSignal("sense_target_right", Math.max(0, nx) * f);
            net.setSignal("sense_target_left",  Math.max(0, -nx) * f);
            net.setSignal("sense_target_up",    Math.max(0, ny) * f);
            net.setSignal("sense_target_down",  Math.max(0, -ny) * f);
            // Near is a hard cutoff at distance 80, independent of f.
            net.setSignal("sense_target_near",  d < 80 ? 1.0 : 0.0);
            net.setSignal("sense_target_hungry", target.model.signalStrength < 0.5 ? 1.0 : 0.0);
            Neuron.State s = target.model.state;
            net.setSignal("sense_target_broken",
                    (s == Neuron.State.OVERLOADED || s == Neuron.State.OFFLINE) ? 1.0 : 0.0);
        }
        net.setSignal("sense_energy_low", a.energy < 30 ? 1.0 : 0.0);
        net.setSignal("sense_idle",
                (a.targetNeuron == null && a.orders.isEmpty()) ? 1.0 : 0.0);
    }

    public void step(float dt) {
        // A no-op until loadProgram has run, and again after clear.
        if (loaded) net.step(dt);
    }

    /** Net engine thrust vector from the engine organ signals. */
    public Vector2 getEngineVector() {
        // x is engine_left minus engine_right and y is engine_down minus engine_up; for example,
        // left 0.8 and right 0.2 give x 0.6.
        double xp = net.getSignal("engine_left"), xn = net.getSignal("engine_right");
        double yp = net.getSignal("engine_up"),   yn = net.getSignal("engine_down");
        return new Vector2((float)(xp - xn), (float)(yn - yp));
    }

    public boolean isFeedActive() {
        // The 0.45 threshold is strict, so a signal of exactly 0.45 leaves the organ off.
        return net.getSignal("feed") > 0.45;
    }

    public boolean isRepairActive() {
        return net.getSignal("repair") > 0.45;
    }

    /** Energy cost of organ activity over the given time step. */
    public double energyCost(float dt) {
        double cost = 0;
        // Negative signals add nothing; with engine_left 0.5 and feed 0.25 active and dt 0.5, the
        // cost is 0.75 × 4 × 0.5 = 1.5.
        for (String n : ORGAN_NAMES) cost += Math.max(0, net.getSignal(n));
        return cost * 4.0 * dt;
    }
}
