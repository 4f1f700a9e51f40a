/*
 * Mutable node record with a fixed id and type. State, signal strength, apoptosis and the dead
 * flag start at ACTIVE, 0.5, 0 and false.
 */
package com.gmail.andyjagello.biotensor.model;

public class Neuron {
    public enum Type { HUMAN, AI, CORE, EMPTY }
    public enum State { ACTIVE, HACKED, OVERLOADED, OFFLINE }

    public final String id;
    public final Type type;
    public State state = State.ACTIVE;
    public double signalStrength = 0.5;
    public double apoptosis = 0.0;
    public boolean dead = false;

    public Neuron(String id, Type type) {
        this.id = id;
        this.type = type;
    }
}
