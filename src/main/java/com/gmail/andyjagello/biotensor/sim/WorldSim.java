/*
 * Advances a signal level for each neuron of a NetworkModel in timed steps and moves neurons
 * between ACTIVE and OVERLOADED by timers. Each step adds state for any new neurons and gives each
 * neuron an input: a baseline from its state and type plus weight × source signal over active
 * synapses. It then eases the signal toward a saturated target and writes it into the neuron. All
 * inputs are gathered before any signal changes, so propagation uses the previous step's signals.
 * State changes are queued as text messages.
 */
package com.gmail.andyjagello.biotensor.sim;

import com.gmail.andyjagello.biotensor.model.NetworkModel;
import com.gmail.andyjagello.biotensor.model.Neuron;
import com.gmail.andyjagello.biotensor.model.Synapse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class WorldSim {
    /**
     * Holds per-neuron state across steps, keyed by neuron id; entries are never removed here.
     */
    private static class NodeSim {
        double signal = 0.2;     // рівень сигналу (0..1)
        double overTime = 0;     // накопичений час понад порогом
        double recoverTime = 0;  // накопичений час нижче порогу (для відновлення)
        double phase;            // фаза осциляції
    }

    private final Map<String, NodeSim> sims = new HashMap<>();
    /**
     * The seed is fixed, so phases and spikes repeat exactly for the same sequence of calls.
     */
    private final Random rnd = new Random(99);
    private final List<String> events = new ArrayList<>();
    private double time = 0;

    public static final double OVERLOAD_THRESHOLD = 0.92;
    public static final double OVERLOAD_TIME = 2.5;     // с
    public static final double RECOVER_THRESHOLD = 0.55;
    public static final double RECOVER_TIME = 3.0;      // с

    public double signalOf(String nodeId) {
        NodeSim s = sims.get(nodeId);
        return s != null ? s.signal : 0;
    }

    /**
     * Returns the queued messages and empties the queue, so each message is delivered only once.
     */
    public List<String> drainEvents() {
        List<String> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    public void step(float delta, NetworkModel model) {
        if (model == null) return;
        time += delta;

        // ініціалізація симуляції для нових нейронів
        for (Neuron n : model.getNeurons()) {
            if (!sims.containsKey(n.id)) {
                NodeSim s = new NodeSim();
                s.phase = rnd.nextDouble() * Math.PI * 2;
                sims.put(n.id, s);
            }
        }

        // базові вхідні струми
        Map<String, Double> input = new HashMap<>();
        for (Neuron n : model.getNeurons()) input.put(n.id, baseOf(n));

        // поширення: вага × сигнал джерела
        for (Synapse s : model.getSynapses()) {
            if (!s.isActive) continue;
            Neuron from = model.getNeuron(s.fromId);
            Neuron to = model.getNeuron(s.toId);
            if (from == null || to == null) continue;
            NodeSim fs = sims.get(from.id); if (fs == null) continue;
            Double cur = input.get(to.id);
            // Only targets present in the input map receive a contribution. A negative weight
            // lowers the target's input.
            if (cur != null) input.put(to.id, cur + s.weight * fs.signal);
        }

        for (Neuron n : model.getNeurons()) {
            NodeSim s = sims.get(n.id);
            // Every model neuron has an entry, because the loops above added any missing ones
            // earlier in this call.
            double in = input.get(n.id);

            // живість: повільна осциляція + рідкі спайки у HACKED
            in += 0.05 * Math.sin(time * 0.7 + s.phase);
            // HACKED neurons get occasional random bursts on top of the shared ±0.05 oscillation.
            if (n.state == Neuron.State.HACKED) in += spike();

            // вх. струм <=0 → сигнал 0; інакше сатурація s/(1+s)
            double target = saturate(in);
            if (n.state == Neuron.State.OFFLINE) target = 0;
            // The signal moves from the neuron's current strength, which feeding and hunger may
            // have changed since the last step, toward the target by a fixed fraction. With delta
            // 0.1 s it covers 25% of the gap; because the factor is capped at 1, a delta of 0.4 s
            // or more jumps straight to the target.
            s.signal = n.signalStrength + (target - n.signalStrength) * Math.min(1, delta * 2.5);
            if (s.signal < 0) s.signal = 0;   // гарантія невідʼємного сигналу
            n.signalStrength = s.signal;

            // перевантаження: сигнал понад порогом OVERLOAD_TIME секунд → OVERLOADED
            if (n.state == Neuron.State.ACTIVE || n.state == Neuron.State.HACKED) {
                // Exceeding 0.92 needs x/(1+x) > 0.92, that is an input above 11.5. The signal
                // must stay there continuously for 2.5 s, since any step at or below the threshold
                // resets the timer.
                if (s.signal > OVERLOAD_THRESHOLD) {
                    s.overTime += delta;
                    if (s.overTime >= OVERLOAD_TIME) {
                        n.state = Neuron.State.OVERLOADED;
                        s.overTime = 0;
                        events.add("Узел " + n.id + ": ПЕРЕГРУЗКА, сигнал " + fmt(s.signal));
                    }
                } else {
                    s.overTime = 0;
                }
            }
            // OFFLINE: таймер відновлення скидається; OVERLOADED → ACTIVE після RECOVER_TIME секунд нижче RECOVER_THRESHOLD
            if (n.state == Neuron.State.OFFLINE) { s.recoverTime = 0; continue; }
            // A neuron set to OVERLOADED above is checked in the same step, but its signal is
            // still above 0.92, so the recovery timer does not start.
            if (n.state == Neuron.State.OVERLOADED) {
                if (s.signal < RECOVER_THRESHOLD) {
                    s.recoverTime += delta;
                    if (s.recoverTime >= RECOVER_TIME) {
                        n.state = Neuron.State.ACTIVE;
                        s.recoverTime = 0;
                        events.add("Узел " + n.id + ": состояние нормализовано");
                    }
                } else {
                    s.recoverTime = 0;
                }
            }
        }
    }

    private double spike() {
        // About 6% of calls return a burst between 0.5 and 1; the rest return 0.
        return rnd.nextDouble() < 0.06 ? (0.5 + rnd.nextDouble() * 0.5) : 0;
    }

    private double baseOf(Neuron n) {
        // The OFFLINE baseline of 0, together with the forced target of 0, makes an offline
        // neuron's signal decay to zero.
        switch (n.state) {
            case OFFLINE: return 0;
            case OVERLOADED: return 0.55;
            case HACKED: return 0.4;
            default:
                switch (n.type) {
                    case HUMAN: return 0.25;
                    case AI: return 0.35;
                    case CORE: return 0.5;
                    default: return 0.05;
                }
        }
    }

    private double saturate(double x) {
        // Positive inputs map into (0, 1): an input of 1 gives 0.5 and an input of 3 gives 0.75.
        if (x <= 0) return 0;   // невідʼємний вхід → 0
        return x / (1.0 + x);
    }

    private String fmt(double v) { return String.format(Locale.US, "%.2f", v); }
}
