/*
 * Holds the program's neurons, layers and links in insertion-ordered maps. addMember records
 * membership on both sides, in Layer.members and Neuron.layers. Links are indexed twice: byPair
 * holds every link under its ordered (from, to) key, and byName points at the same objects for
 * named links only. The mutators update both indexes together, so there is at most one link per
 * ordered pair, and a name can move between pairs.
 */
package com.gmail.andyjagello.biotensor.heraclitus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure semantic state: neurons, layers and links. */
public class SemanticGraph {

    /**
     * layers holds the ids of the layers this neuron belongs to and mirrors Layer.members.
     */
    public static class Neuron {
        public final String id;
        public final Set<String> layers = new LinkedHashSet<>();
        Neuron(String id) { this.id = id; }
    }

    public static class Layer {
        public final String id;
        public final Set<String> members = new LinkedHashSet<>();
        Layer(String id) { this.id = id; }
    }

    /**
     * name is mutable so setNamedLink can move or clear it. from and to are fixed and form the
     * link's identity in byPair, while weight is changed in place.
     */
    public static class Link {
        public String name;          // null for anonymous
        public final String from;
        public final String to;
        public double weight;
        Link(String name, String from, String to, double weight) {
            this.name = name; this.from = from; this.to = to; this.weight = weight;
        }
    }

    /**
     * LinkedHashMap keeps iteration in declaration order.
     */
    private final Map<String, Neuron> neurons = new LinkedHashMap<>();
    private final Map<String, Layer>  layers  = new LinkedHashMap<>();
    /** name -> link (named links only). */
    private final Map<String, Link>   byName  = new LinkedHashMap<>();
    /** (from,to) -> link (every link, anonymous or named). */
    private final Map<String, Link>   byPair  = new LinkedHashMap<>();

    /**
     * The NUL separator keeps ("ab","c") and ("a","bc") apart as long as ids contain no NUL. Order
     * matters, so (a,b) and (b,a) are distinct, directed links.
     */
    public static String pairKey(String from, String to) { return from + "\0" + to; }

    /**
     * Get-or-create: repeated calls return the same object and never add a duplicate.
     */
    public Neuron ensureNeuron(String id) {
        Neuron n = neurons.get(id);
        if (n == null) { n = new Neuron(id); neurons.put(id, n); }
        return n;
    }

    public Layer ensureLayer(String id) {
        Layer l = layers.get(id);
        if (l == null) { l = new Layer(id); layers.put(id, l); }
        return l;
    }

    /**
     * Idempotent, because both sides are sets. It creates the layer and the neuron if either is
     * absent.
     */
    public void addMember(String layerId, String neuronId) {
        Layer l = ensureLayer(layerId);
        Neuron n = ensureNeuron(neuronId);   // creates implicit neuron if needed
        l.members.add(neuronId);
        n.layers.add(layerId);
    }

    public boolean isLayer(String id)   { return layers.containsKey(id); }
    public boolean hasNeuron(String id) { return neurons.containsKey(id); }
    public Neuron neuron(String id)     { return neurons.get(id); }
    public Layer layer(String id)       { return layers.get(id); }
    public Link linkByName(String name) { return byName.get(name); }
    public Link linkByPair(String from, String to) { return byPair.get(pairKey(from, to)); }

    /**
     * Returns the live values view of byPair, so it covers every link, named or anonymous, and
     * reflects later changes.
     */
    public Collection<Link> links() { return byPair.values(); }

    /**
     * Expands an endpoint into neuron ids: a layer fast with {sense, route} gives [sense, route],
     * a layer with no members gives an empty list, and a non-layer x gives [x] even if no neuron x
     * exists. The result is a fresh list.
     */
    public List<String> membersOf(String id) {
        List<String> out = new ArrayList<>();
        Layer l = layers.get(id);
        if (l != null) out.addAll(l.members);
        else out.add(id);   // a single entity is its own set
        return out;
    }

    /** Create or update the anonymous link (from,to). */
    public Link setAnonymousLink(String from, String to, double weight) {
        // An existing link keeps its current name and only gets the new weight.
        Link l = byPair.get(pairKey(from, to));
        if (l == null) {
            l = new Link(null, from, to, weight);
            byPair.put(pairKey(from, to), l);
        } else {
            l.weight = weight;
        }
        return l;
    }

    /**
     * Create/update a link whose logical name is {@code name}. If a link with this
     * name already exists elsewhere, the name moves to the new (from,to).
     */
    public Link setNamedLink(String name, String from, String to, double weight) {
        // If the name sits on a different pair, that old link loses the name but stays in byPair
        // as an anonymous link. For example, ~r(a,b) then ~r(c,d) leaves a->b anonymous and maps r
        // to c->d. On the same pair only the weight changes. A pair that already has another name
        // keeps it, so ~r(a,b) then ~s(a,b) leaves both r and s pointing to a->b; removing the
        // link drops every name that reaches it.
        Link old = byName.get(name);
        if (old != null) {
            if (!pairKey(old.from, old.to).equals(pairKey(from, to))) {
                old.name = null;            // drop the name from the old location
            }
        }
        Link l = setAnonymousLink(from, to, weight);
        l.name = name;
        byName.put(name, l);
        return l;
    }

    /** {@code ~name(weight)} — set the weight of a link by name. */
    public boolean setWeightByName(String name, double weight) {
        // Returns false for an unknown name. Anonymous links cannot be reached here.
        Link l = byName.get(name);
        if (l == null) return false;
        l.weight = weight;
        return true;
    }

    /** !~name — remove a link by name. */
    public boolean removeLinkByName(String name) {
        // Removes the link from byPair as well, so the two indexes stay consistent.
        Link l = byName.remove(name);
        if (l == null) return false;
        byPair.remove(pairKey(l.from, l.to));
        byName.values().removeIf(v -> v == l);
        return true;
    }

    /** !~(from,to) — remove the link between a and b. */
    public boolean removeLinkByPair(String from, String to) {
        Link l = byPair.remove(pairKey(from, to));
        if (l == null) return false;
        // Anonymous links have no byName entry; a named one may have several.
        byName.values().removeIf(v -> v == l);
        return true;
    }

    /** !name — remove a neuron, all its links, and membership in layers. */
    public boolean removeNeuron(String id) {
        // Returns false if the neuron does not exist. It then strips the neuron from every layer
        // and drops every incoming, outgoing and self link, including their names.
        if (neurons.remove(id) == null) return false;
        for (Layer l : layers.values()) l.members.remove(id);
        // remove links incident to the neuron
        Iterator<Map.Entry<String, Link>> it = byPair.entrySet().iterator();
        while (it.hasNext()) {
            Link l = it.next().getValue();
            if (l.from.equals(id) || l.to.equals(id)) {
                byName.values().removeIf(v -> v == l);
                it.remove();
            }
        }
        return true;
    }

    /** !#layer — remove a layer (members stay as individuals). */
    public boolean removeLayer(String id) {
        // Only the layer goes away: member neurons and their links stay, with this layer id
        // cleared from their layers sets.
        Layer l = layers.remove(id);
        if (l == null) return false;
        for (String m : l.members) {
            Neuron n = neurons.get(m);
            if (n != null) n.layers.remove(id);
        }
        return true;
    }

    /**
     * Counts links in both directions, and a self-loop counts once because of the or: with links
     * a->b, b->a and a->a, a gives 3.
     */
    public int countLinksOf(String neuronId) {
        int c = 0;
        for (Link l : byPair.values()) {
            if (l.from.equals(neuronId) || l.to.equals(neuronId)) c++;
        }
        return c;
    }
}
