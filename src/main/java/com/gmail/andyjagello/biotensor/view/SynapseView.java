/*
 * Draws a Synapse as a line between two NeuronViews, with thickness, a flow phase and a color from
 * the synapse's activity and weight.
 */
package com.gmail.andyjagello.biotensor.view;

import com.badlogic.gdx.graphics.Color;
import com.gmail.andyjagello.biotensor.model.Synapse;

public class SynapseView {
    public final Synapse model;
    public final NeuronView from, to;
    public double thickness = 2.0;
    /**
     * Stays cyan until syncColor is first called; the constructor does not call it.
     */
    public Color color = Color.CYAN;
    public double flowPhase = 0;

    public SynapseView(Synapse model, NeuronView from, NeuronView to) {
        this.model = model;
        this.from = from; this.to = to;
    }

    /**
     * Inactive wins over weight; otherwise weight 0.8 gives teal, -0.5 orange, and 0.5 or exactly
     * 0.7 blue.
     */
    public void syncColor() {
        if (!model.isActive) color = Color.DARK_GRAY;
        else if (model.weight > 0.7) color = new Color(0f,1f,0.8f,1f);
        else if (model.weight < -0.3) color = new Color(1f,0.3f,0f,1f);
        else color = new Color(0.2f,0.6f,1f,0.8f);
    }
}
