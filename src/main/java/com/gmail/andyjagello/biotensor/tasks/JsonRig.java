/*
 * Stand parameters as public fields with ready defaults.
 */
package com.gmail.andyjagello.biotensor.tasks;

public class JsonRig {
    public double seconds = 20;
    public double dt = 0.05;
    public double oxy = 0.7, co2 = 0.3, waste = 0.3, stress = 0.3, hull = 0.9, awake = 1.0;
    public double budget = 1.6;
}
