/*
 * Directed link from one neuron id to another, active with weight 0.5 on creation.
 */
package com.gmail.andyjagello.biotensor.model;

public class Synapse {
    public final String fromId;
    public final String toId;
    public double weight = 0.5;
    public boolean isActive = true;

    public Synapse(String fromId, String toId) {
        this.fromId = fromId;
        this.toId = toId;
    }
}
