/*
 * Holds drawing state for one Astrocyte model: a mutable radius and angle, plus core and tentacle
 * colors equal to the built-in gold/violet palette.
 */
package com.gmail.andyjagello.biotensor.view;

import com.badlogic.gdx.graphics.Color;
import com.gmail.andyjagello.biotensor.model.Astrocyte;

public class AstrocyteView {
    public final Astrocyte model;
    public double radius = 60.0;
    public double angle = 0.0;
    public final Color coreColor = new Color(0.9f, 0.7f, 0.2f, 1f);
    public final Color tentacleColor = new Color(0.8f, 0.5f, 0.9f, 0.8f);

    public AstrocyteView(Astrocyte model) {
        this.model = model;
    }
}
