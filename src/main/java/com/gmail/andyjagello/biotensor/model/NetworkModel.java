/*
 * Stores neurons keyed by id and synapses in insertion order, handing out read-only views of both.
 * Adding a neuron with an existing id replaces the earlier one, and synapses are not checked
 * against known ids.
 */
package com.gmail.andyjagello.biotensor.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkModel {
    private final Map<String, Neuron> neurons = new HashMap<>();
    private final List<Synapse> synapses = new ArrayList<>();

    public void addNeuron(Neuron n) { neurons.put(n.id, n); }
    public void addSynapse(Synapse s) { synapses.add(s); }
    public Collection<Neuron> getNeurons() { return Collections.unmodifiableCollection(neurons.values()); }
    public List<Synapse> getSynapses() { return Collections.unmodifiableList(synapses); }
    public Neuron getNeuron(String id) { return neurons.get(id); }

    public void hackNeuron(String id) {
        Neuron n = neurons.get(id);
        // Unknown ids are ignored silently. resetNeuron likewise sets any state back to ACTIVE,
        // not only HACKED.
        if (n != null) n.state = Neuron.State.HACKED;
    }

    public void resetNeuron(String id) {
        Neuron n = neurons.get(id);
        if (n != null) n.state = Neuron.State.ACTIVE;
    }
}
