/*
 * Relaxes a weighted graph of named nodes toward saturated levels in [0,1]. Callers build it with
 * ensureNode, setConstant, markInput and addLink, or all at once through loadFromProgram, then
 * alternate setSignal on input nodes with step, reading results through getSignal. Each step
 * computes every node's input from the previous signals before any node moves, so the update is
 * synchronous.
 */
package com.gmail.andyjagello.biotensor.sim;

import com.gmail.andyjagello.biotensor.heraclitus.Ast;
import com.gmail.andyjagello.biotensor.heraclitus.Interpreter;
import com.gmail.andyjagello.biotensor.heraclitus.SemanticGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The generic substrate — a sparse network of named semantic nodes.
 * Host-agnostic: no libGDX, no game concepts. nodes + weighted links ->
 * relaxation -> signals in [0,1].
 */
public class NetSim {

    public static class Node {
        /**
         * Inflow added before links; setConstant sets it, and other nodes keep 0 unless it is
         * assigned directly.
         */
        public double base;       // constant inflow
        public double signal;     // current activity [0,1]
        /**
         * Offsets each node's sine noise in step so that quiet nodes do not all move in lockstep.
         */
        public double phase;      // relaxation-noise offset
        public boolean constant;  // fixed signal, never relaxed
        public boolean input;     // pure input: never relaxed, set from outside
    }

    public static class Link {
        public final String from, to;
        public double weight;
        public Link(String from, String to, double weight) { this.from = from; this.to = to; this.weight = weight; }
    }

    /**
     * LinkedHashMap keeps creation order, so step visits nodes the same way every run.
     */
    private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
    private final List<Link> links = new ArrayList<Link>();
    /**
     * Fixed seed 13: the same node creation order gives the same phases on every run; clear does
     * not reseed, so phases after a reload differ from the first load.
     */
    private final Random rnd = new Random(13);
    private double time = 0;

    /**
     * A new node relaxes freely with base 0 and signal 0; an existing node is returned untouched,
     * so its constant and input flags survive.
     */
    public Node ensureNode(String id) {
        Node n = nodes.get(id);
        if (n == null) {
            n = new Node();
            n.phase = rnd.nextDouble() * Math.PI * 2;
            nodes.put(id, n);
        }
        return n;
    }

    /**
     * Returns null for an unknown id, while getSignal returns 0.
     */
    public Node getNode(String id) { return nodes.get(id); }

    public boolean hasNode(String id) { return nodes.containsKey(id); }

    /** Constant node: fixed base and signal, never relaxed. */
    public void setConstant(String id, double value) {
        Node n = ensureNode(id);
        n.constant = true; n.input = false; n.base = value; n.signal = value;
    }

    /** Input: the node is never relaxed; its level arrives from outside. */
    public void markInput(String id) {
        Node n = ensureNode(id); n.input = true; n.constant = false;
    }

    /** Set a node's signal directly, clamped to [0,1]. */
    public void setSignal(String id, double value) { ensureNode(id).signal = clamp01(value); }

    public double getSignal(String id) { Node n = nodes.get(id); return n != null ? n.signal : 0; }

    /**
     * Creates no nodes; step skips any link whose source or target node is missing.
     */
    public void addLink(String from, String to, double weight) {
        links.add(new Link(from, to, weight));
    }

    public int nodeCount() { return nodes.size(); }

    public int linkCount() { return links.size(); }

    public void clear() { nodes.clear(); links.clear(); time = 0; }

    /** Gentle relaxation: node drifts to x/(1+x) of its base plus incoming weighted activity. */
    public void step(float delta) {
        time += delta;
        // 1. start each node's input at its base, then add weighted
        //    signals of incoming links whose target node exists.
        Map<String, Double> input = new HashMap<String, Double>();
        for (Map.Entry<String, Node> e : nodes.entrySet()) {
            input.put(e.getKey(), e.getValue().base);
        }
        for (Link l : links) {
            Node from = nodes.get(l.from);
            if (from == null) continue;
            Double cur = input.get(l.to);
            // A link whose target has no node is dropped here, because only existing nodes have an
            // input entry.
            if (cur != null) input.put(l.to, cur + l.weight * from.signal);
        }
        for (Map.Entry<String, Node> e : nodes.entrySet()) {
            Node n = e.getValue();
            if (n.constant || n.input) continue;
            double in = input.getOrDefault(e.getKey(), 0.0);
            in += 0.04 * Math.sin(time * 0.7 + n.phase); // alive even if linked-quiet
            // saturate maps 1 to 0.5 and 3 to 0.75, and anything ≤ 0 to 0, so targets stay below
            // 1.
            double target = saturate(in);
            // At delta 0.05, k = 0.125 and the signal closes 12.5% of the gap per step; at delta
            // 0.4 or more, it jumps straight to the target.
            double k = Math.min(1.0, delta * 2.5);
            n.signal += (target - n.signal) * k;
            if (n.signal < 0) n.signal = 0;
            if (n.signal > 1) n.signal = 1;
        }
    }

    /**
     * Load a parsed Heraclitus Program into the network: evaluate it via
     * Interpreter/SemanticGraph, then copy nodes + links. Here it only
     * guarantees the constant source.
     */
    public void loadFromProgram(Ast.Program program) {
        // Clearing first keeps the previous program's nodes and links from carrying over; source
        // is constant 1.0 even when the program links into it.
        clear();
        setConstant("source", 1.0);
        SemanticGraph g = new SemanticGraph();
        Interpreter it = new Interpreter(g);
        it.run(program);
        for (SemanticGraph.Link l : g.links()) {
            ensureNode(l.from); ensureNode(l.to);
            addLink(l.from, l.to, l.weight);
        }
    }

    private static double saturate(double x) { return x <= 0 ? 0 : x / (1.0 + x); }
    private static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
