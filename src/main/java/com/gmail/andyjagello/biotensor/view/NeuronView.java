/*
 * Pairs a Neuron model with its screen position, radius and a color derived from the neuron's
 * state, set once at construction.
 */
package com.gmail.andyjagello.biotensor.view;

import com.badlogic.gdx.graphics.Color;
import com.gmail.andyjagello.biotensor.model.Neuron;

public class NeuronView {
    public final Neuron model;
    public double x, y;
    public double radius;
    public Color color = Color.WHITE;

    public NeuronView(Neuron model, double x, double y, double radius) {
        this.model = model;
        this.x = x; this.y = y; this.radius = radius;
        syncColor();
    }

    /**
     * Maps model.state to a color; a state outside these four cases keeps the current color, white
     * until first set, so call again after each state change.
     */
    public void syncColor() {
        switch (model.state) {
            case ACTIVE: color = new Color(0f,1f,0.6f,1f); break;
            case HACKED: color = new Color(1f,0.2f,0.2f,1f); break;
            case OVERLOADED: color = new Color(1f,0.7f,0f,1f); break;
            case OFFLINE: color = Color.GRAY; break;
        }
    }
}
