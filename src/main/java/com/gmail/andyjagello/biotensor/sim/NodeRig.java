/*
 * Couples a NetSim with a small life-support plant model: sensors derived from plant levels feed
 * the net, and the net's actuator outputs drive the plant. loadProgram must run before stepping so
 * the net holds the source, both programs' links and the input sensors; reset sets the plant
 * levels from a RigInit. Each stepPlant advances the clock, writes the sensors, relaxes the net
 * once, scales actuator output to the budget and integrates the plant. runTrace repeats this from
 * the init and records each step; stepLive performs one step against a CapsuleState, loading and
 * storing its levels around it.
 */
package com.gmail.andyjagello.biotensor.sim;

import com.gmail.andyjagello.biotensor.heraclitus.Ast;
import com.gmail.andyjagello.biotensor.heraclitus.Interpreter;
import com.gmail.andyjagello.biotensor.heraclitus.SemanticGraph;
import com.gmail.andyjagello.biotensor.model.CapsuleState;

/**
 * The per-tick body rig — one NetSim + the plant as direct fields. The
 * shared {@link NetSim} evaluates the Heraclitus graph, the stepper reads
 * the actuator outputs, scales them to the energy budget, and integrates
 * the plant (CO2, waste, stress, hull, awake). Two entry points:
 * <ul>
 *   <li>{@link #stepLive} drives a {@link CapsuleState}
 *       (read capsule → inject sensors → step → write back).</li>
 *   <li>{@link #runTrace} runs the same stepper from a {@link RigInit}
 *       and returns the trace over time.</li>
 * </ul>
 */
public class NodeRig {

    /** Plant scenario the rig steps from. */
    public static class RigInit {
        /**
         * runTrace takes round(seconds / dt) steps, 400 with these defaults.
         */
        public double seconds = 20;
        public double dt = 0.05;
        public double oxy = 0.7, co2 = 0.3, waste = 0.3, stress = 0.3;
        public double hull = 0.9, awake = 1.0;
        /**
         * Compared with the sum of the five actuator signals, each in [0,1], so a budget of 5 or
         * more never scales anything.
         */
        public double budget = 1.6;
    }

    /** Sensor genes injected each tick. */
    public static final String[] SENSORS = {
            "sense_oxy_low", "sense_oxy_high", "sense_co2_high", "sense_waste_high",
            "sense_human_stress", "sense_human_awake", "sense_hull_breach",
            "sense_power_low", "sense_clock", "sense_clock_b"
    };
    /** Actuator output genes read each tick. */
    public static final String[] ACTUATORS = {
            "act_pump_oxy", "act_scrub_co2", "act_cleaner", "act_repairbot", "act_soothe"
    };

    private final NetSim net = new NetSim();
    private RigInit init = new RigInit();

    // plant state
    private double oxy, co2, waste, stress, hull, awake;
    /**
     * Raw demand before budget scaling; sense_power_low reads it at the start of the next tick.
     */
    private double powerUsed;
    /**
     * Drives the clock sensors; reset zeroes it, stepLive does not.
     */
    private double clockT = 0;

    public RigInit init() { return init; }

    // ── program loading (seed then evolved program) ─────────────────

    /** Rebuild the body net: constant source, seed program, then the
     *  evolved program, then mark the sensors as inputs. */
    public void loadProgram(Ast.Program seed, Ast.Program program) {
        net.clear();
        net.setConstant("source", 1.0);
        // Seed and evolved links go into the same net, so two links between the same pair both
        // count in step and their weights add up.
        applyProgram(seed);     // the innate body
        applyProgram(program);  // the evolved genome, on top
        // Marking after wiring makes sensor nodes created by the programs into inputs, and creates
        // sensors no program mentions, so relaxation never overwrites what updateSensors writes.
        for (String s : SENSORS) net.markInput(s);
    }

    private void applyProgram(Ast.Program p) {
        if (p == null) return;
        SemanticGraph g = new SemanticGraph();
        new Interpreter(g).run(p);
        for (SemanticGraph.Link l : g.links()) {
            net.ensureNode(l.from);
            net.ensureNode(l.to);
            net.addLink(l.from, l.to, l.weight);
        }
    }

    // ── plant state access ──────────────────────────────────────────

    public void reset(RigInit ini) {
        // A null argument keeps the current init.
        if (ini != null) this.init = ini;
        oxy = init.oxy; co2 = init.co2; waste = init.waste; stress = init.stress;
        hull = init.hull; awake = init.awake; powerUsed = 0; clockT = 0;
    }

    public double oxy() { return oxy; }
    public double co2() { return co2; }
    public double waste() { return waste; }
    public double stress() { return stress; }
    public double hull() { return hull; }
    public double awake() { return awake; }
    public double power() { return powerUsed; }
    public double act(String name) { return net.getSignal(name); }

    // ── the stepper ─────────────────────────────────────────────────

    private void updateSensors() {
        // Threshold sensors are 0 or 1; stress and awake pass through as levels.
        net.setSignal("sense_oxy_low", oxy < 0.4 ? 1 : 0);
        net.setSignal("sense_oxy_high", oxy > 0.8 ? 1 : 0);
        net.setSignal("sense_co2_high", co2 > 0.6 ? 1 : 0);
        net.setSignal("sense_waste_high", waste > 0.6 ? 1 : 0);
        net.setSignal("sense_human_stress", stress);
        net.setSignal("sense_human_awake", awake);
        net.setSignal("sense_hull_breach", hull < 0.5 ? 1 : 0);
        // With budget 1.6, this turns on when the previous step's raw demand exceeded 1.28.
        net.setSignal("sense_power_low", powerUsed > init.budget * 0.8 ? 1 : 0);
        // sense_clock: square wave with a 4 s period (on for the first 2 s);
        // sense_clock_b is its inverse.
        double clk = (clockT % 4) < 2 ? 1 : 0;
        net.setSignal("sense_clock", clk);
        net.setSignal("sense_clock_b", 1 - clk);
    }

    /** One integration step: sensors → net → actuators → plant dynamics. */
    public void stepPlant(double dt) {
        // The clock advances before the sensors are written, so the first step sees clockT = dt.
        clockT += dt;
        // Sensors are set before net.step, so actuators respond within the same tick, smoothed by
        // relaxation.
        updateSensors();
        net.step((float) dt);

        // actuators → plant. Actuator demand is clamped to a shared energy
        // budget; each actuator's effective output is scaled by the ratio.
        double raw = 0;
        for (String a : ACTUATORS) raw += act(a);
        // Example: raw 2.0 with budget 1.6 gives k = 0.8, so a pump signal of 0.5 acts as 0.4.
        double k = raw > init.budget ? init.budget / raw : 1.0;
        powerUsed = raw;
        double pump = act("act_pump_oxy") * k;
        double scrub = act("act_scrub_co2") * k;
        double clean = act("act_cleaner") * k;
        double rep = act("act_repairbot") * k;
        double soo = act("act_soothe") * k;

        boolean breach = hull < 0.5;
        // CO2 rises faster while awake; scrubbing removes it.
        double co2Awake = 0.01, co2Asleep = 0.004;
        co2 = clamp(co2 + dt * ((awake > 0.5 ? co2Awake : co2Asleep) - 0.045 * scrub));
        // The body uses oxygen, faster while awake; the pump adds 0.030 per second at full output.
        oxy = clamp(oxy + dt * (0.030 * pump - (awake > 0.5 ? 0.018 : 0.007)));
        // waste grows over time; the cleaner removes it linearly
        waste = clamp(waste + dt * ((awake > 0.5 ? 0.015 : 0.010) - 0.06 * clean));
        // Repair at 0.5 adds 0.015 per second; a breach (hull below 0.5) removes 0.004 per second.
        hull = clamp(hull + dt * (0.03 * rep - (breach ? 0.004 : 0)));
        // an active cleaner adds noise stress
        double noise = clean > 0.4 ? 0.03 * clean : 0;
        // Stress decays 0.004 per second awake and 0.010 asleep; soothe at 1.0 removes a further
        // 0.04 per second.
        stress = clamp(stress + dt * ((waste > 0.6 ? 0.02 : 0) + (oxy < 0.35 ? 0.025 : 0)
                + (co2 > 0.7 ? 0.015 : 0) + (breach ? 0.02 : 0)
                + noise - 0.04 * soo - (awake > 0.5 ? 0.004 : 0.010)));
        // Hysteresis: a sleeper wakes when stress > 0.65 or oxy < 0.3, an awake body sleeps only
        // when stress < 0.35 and oxy > 0.5, and awake is unchanged in between; it is set to
        // exactly 0 or 1.
        if (awake < 0.5) { if (stress > 0.65 || oxy < 0.3) awake = 1; }
        else if (stress < 0.35 && oxy > 0.5) awake = 0;
    }

    /** Run the full horizon from {@code init} and return the trace. Does
     *  NOT touch a capsule. */
    public Trace runTrace() {
        // Restores plant levels, power and clock from init; the net's signals are not reset and
        // continue from earlier steps.
        reset(init);
        Trace tr = new Trace();
        int steps = (int) Math.round(init.seconds / init.dt);
        for (int i = 0; i < steps; i++) {
            stepPlant(init.dt);
            tr.put("oxy", oxy); tr.put("co2", co2); tr.put("waste", waste);
            tr.put("stress", stress); tr.put("hull", hull); tr.put("awake", awake);
            tr.put("power", powerUsed);
            // Records the raw actuator signals, before budget scaling.
            for (String a : ACTUATORS) tr.put(a, act(a));
        }
        return tr;
    }

    /**
     * Run ONE step against a live capsule — read its state, step the
     * plant, write the state back into the capsule.
     */
    public void stepLive(double dt, CapsuleState cs) {
        // Net signals, clockT and powerUsed stay in the rig between calls; only these six levels
        // round-trip through the capsule.
        oxy = cs.oxygen; co2 = cs.co2; waste = cs.waste;
        stress = cs.stress; hull = cs.hull; awake = cs.awake;
        stepPlant(dt);
        cs.oxygen = oxy; cs.co2 = co2; cs.waste = waste;
        cs.stress = stress; cs.hull = hull; cs.awake = awake;
    }

    private static double clamp(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
