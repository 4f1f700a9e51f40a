/*
 * Simulates a capsule's life-support levels, each held in 0..1. init draws the starting values
 * from a seeded Random and picks modules by planet type. Repeated tick calls then drift the levels
 * with elapsed time and the planet's state. feed lowers hunger, and satiation reports its
 * complement. The private time and phase drive a sine wave in power, and phase stays 0 until init
 * sets it.
 */
package com.gmail.andyjagello.biotensor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Состояние капсулы. */
public class CapsuleState {
    public double hunger;
    public double oxygen;
    public double co2;
    public double waste;
    public double stress;
    public double hull;
    public double power;
    public double awake = 1.0;
    public final List<String> modules = new ArrayList<>();

    private double time = 0;
    private double phase = 0;

    public void init(Neuron.Type planet, long seed) {
        // A given seed always yields the same draws in the same order. Hunger, for example, lands
        // in 0.25..0.65.
        Random rnd = new Random(seed);
        hunger = 0.25 + rnd.nextDouble() * 0.4;
        oxygen = 0.55 + rnd.nextDouble() * 0.35;
        co2 = 0.2 + rnd.nextDouble() * 0.3;
        waste = 0.15 + rnd.nextDouble() * 0.35;
        stress = 0.15 + rnd.nextDouble() * 0.3;
        hull = 0.85 + rnd.nextDouble() * 0.15;
        // Only a HUMAN planet starts awake.
        awake = (planet == Neuron.Type.HUMAN) ? 1.0 : 0.0;
        phase = rnd.nextDouble() * 6.283;
        modules.clear();
        switch (planet) {
            case HUMAN: modules.add("жилой блок"); modules.add("жизнеобеспечение");
                        modules.add("нейро-интерфейс"); break;
            case AI:    modules.add("вычислительное ядро"); modules.add("система охлаждения");
                        modules.add("шина Вектора"); break;
            default:    modules.add("грузовой отсек"); modules.add("док дронов");
        }
        // Every planet type gets this module after its own three.
        modules.add("датчик целостности");
    }

    public void tick(double dt, Neuron.State planetState) {
        time += dt;
        hunger = clamp(hunger + dt * 0.004);
        oxygen = clamp(oxygen - dt * 0.003 + (planetState == Neuron.State.ACTIVE ? dt * 0.0012 : 0));
        co2 = clamp(co2 + dt * 0.002);
        waste = clamp(waste + dt * 0.0025);
        // Above 0.7, waste falls by a net 0.0035 per unit of time while stress rises instead.
        if (waste > 0.7) { waste = clamp(waste - dt * 0.006); stress = clamp(stress + dt * 0.004); }
        // рост стресса ускоряется от отходов и голода
        double r = 0.0015 * (waste > 0.6 ? 2.0 : 1.0) * (hunger > 0.7 ? 1.5 : 1.0);
        // With waste 0.65 and hunger 0.8, r = 0.0015 * 2 * 1.5 = 0.0045, so stress gains a net
        // 0.0035 * dt. With neither condition, the net gain is 0.0005 * dt.
        stress = clamp(stress + dt * r - dt * 0.001);
        if (planetState == Neuron.State.OVERLOADED) hull = clamp(hull - dt * 0.002);
        if (planetState == Neuron.State.HACKED) stress = clamp(stress + dt * 0.002);
        // Power swings ±0.25 around this base, so it spans 0.3..0.8 online and 0..0.5 offline.
        double pw = (planetState == Neuron.State.OFFLINE) ? 0.25 : 0.55;
        if (planetState == Neuron.State.OFFLINE) oxygen = clamp(oxygen - dt * 0.002);
        power = clamp(pw + 0.25 * Math.sin(time * 0.3 + phase));
    }

    public void feed(double amount) { hunger = clamp(hunger - amount); }
    public double satiation() { return 1 - hunger; }

    public String modulesText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < modules.size(); i++) { if (i > 0) sb.append(", "); sb.append(modules.get(i)); }
        return sb.toString();
    }

    private static double clamp(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
