/*
 * Holds one astrocyte's position, state, energy and a first-in-first-out queue of orders: enqueue
 * appends, poll takes from the front, and costOf prices an order in energy. The manual-control,
 * beam and power fields are plain public state with no logic in this class.
 */
package com.gmail.andyjagello.biotensor.model;

import com.gmail.andyjagello.biotensor.sim.AstrocyteControl;

import java.util.ArrayList;
import java.util.List;

/** Астроцит-служитель: питание, ремонт, патруль. */
public class Astrocyte {

    public enum State { IDLE, FEEDING, REPAIRING, PATROLLING }
    public enum OrderType { FEED, REPAIR, PATROL }

    public static class Order {
        public final OrderType type;
        public final String target;
        public final double power;
        public Order(OrderType type, String target, double power) {
            this.type = type; this.target = target; this.power = power;
        }
    }

    public String id;
    public double x, y;
    public State state;
    public double energy;
    public String targetNeuron;
    public boolean targetIsAuto;

    public boolean manualControl = false;
    public double manualThrottle = 0;
    public int manualPhase = 0;
    public double manualPhaseT = 0;
    public double manualWarpFrom = 0;
    public int pendingAction = 0;
    public double actionBeamT = 0;
    public int actionBeamType = 0;
    public double lastPower;

    public final List<Order> orders = new ArrayList<>();

    public final AstrocyteControl control = new AstrocyteControl();

    public Astrocyte(String id, double x, double y) {
        // Every astrocyte starts idle with 100 energy.
        this.id = id; this.x = x; this.y = y; state = State.IDLE; energy = 100;
    }

    public void enqueue(Order o) { orders.add(o); }
    /**
     * Removing index 0 makes orders run in arrival order. An empty queue returns null rather than
     * throwing.
     */
    public Order poll() { return orders.isEmpty() ? null : orders.remove(0); }
    public int queueSize() { return orders.size(); }

    /** Энергетическая цена приказа. */
    public static double costOf(Order o) {
        switch (o.type) {
            // Feed cost grows linearly with power, so power 0.5 costs 8 + 6 = 14 and power 0 costs
            // 8. PATROL falls to the default and costs nothing.
            case FEED:   return 8 + 12 * o.power;
            case REPAIR: return 20;
            default:     return 0;
        }
    }
}
