/*
 * Holds a small neural network as lists of role-tagged nodes and weighted directed links. It is
 * built from program text, which is run into a SemanticGraph, and written back out as link
 * statements. Nodes are found by linear scan on id, so ids are expected to be unique. fromProgram
 * fills both lists and lays the nodes out in columns. topoOrder fixes the order in which evaluate
 * runs a sigmoid forward pass, leaving each node's act set for a trainer to read.
 */
package com.gmail.andyjagello.biotensor.sim;

import com.gmail.andyjagello.biotensor.heraclitus.Interpreter;
import com.gmail.andyjagello.biotensor.heraclitus.Lexer;
import com.gmail.andyjagello.biotensor.heraclitus.Parser;
import com.gmail.andyjagello.biotensor.heraclitus.SemanticGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// --- Нейромережа, задана програмою (проєкція SemanticGraph ↔ граф) ---
public class SandboxWorld {
    public static final String ROLE_IN = "IN", ROLE_OUT = "OUT", ROLE_HID = "HID", ROLE_BIAS = "BIAS";

    /**
     * role defaults to hidden, act is overwritten on every evaluate, and x and y are layout
     * coordinates.
     */
    public static class Node { public String id; public String role = ROLE_HID; public double act; public double x, y; }
    public static class Link { public String from, to; public double w; }

    public final List<Node> nodes = new ArrayList<>();
    public final List<Link> links = new ArrayList<>();

    /**
     * Returns the first node with that id, or null when there is none; the cost grows with the
     * node count.
     */
    public Node node(String id) { for (Node n : nodes) if (n.id.equals(id)) return n; return null; }

    public Node addNode(String id, String role, double x, double y) {
        Node n = new Node(); n.id = id; n.role = role; n.x = x; n.y = y; nodes.add(n); return n;
    }

    /** Додає зв'язок; якщо вже існує — оновлює вагу. from==to ігноруються. */
    public void addLink(String from, String to, double w) {
        // Self-links are dropped, and a second link between the same pair updates the first, so
        // each ordered pair has at most one link.
        if (from.equals(to)) return;
        for (Link l : links) if (l.from.equals(from) && l.to.equals(to)) { l.w = w; return; }
        Link l = new Link(); l.from = from; l.to = to; l.w = w; links.add(l);
    }

    public void removeNode(String id) {
        nodes.removeIf(n -> n.id.equals(id));
        // Links that touch the removed node are dropped as well, so no link is left pointing at a
        // node that no longer exists.
        links.removeIf(l -> l.from.equals(id) || l.to.equals(id));
    }

    public void removeLink(String from, String to) { links.removeIf(l -> l.from.equals(from) && l.to.equals(to)); }

    public List<String> idsByRole(String role) {
        List<String> out = new ArrayList<>();
        // Ids come back in node insertion order, and evaluate maps its input array and its result
        // array onto this order.
        for (Node n : nodes) if (n.role.equals(role)) out.add(n.id);
        return out;
    }
    public List<String> inputIds()  { return idsByRole(ROLE_IN); }
    public List<String> outputIds() { return idsByRole(ROLE_OUT); }

    /** Будує граф із програми. Ролі беруться з layer-декларацій sandbox_in/out/hid/bias. */
    public void fromProgram(String src) {
        // The program is parsed and run before the lists are cleared, so a program that throws
        // reaches the caller and leaves the previous network as it was.
        SemanticGraph g = new SemanticGraph();
        // The program is run by the interpreter, and only the resulting graph's layers and
        // links are read afterwards.
        new Interpreter(g).run(new Parser(new Lexer(src).tokenize()).parseProgram());
        nodes.clear(); links.clear();
        Map<String, String> roles = new HashMap<>();
        for (String layerName : new String[]{"sandbox_in", "sandbox_out", "sandbox_hid", "sandbox_bias"}) {
            SemanticGraph.Layer layer = g.layer(layerName);
            if (layer == null) continue;
            // The suffix decides the role: _in gives IN, _out gives OUT, _bias gives BIAS, and
            // sandbox_hid gives HID. A member listed in several layers keeps the role of the
            // last layer read, in the order in, out, hid, bias.
            String role = layerName.endsWith("_in") ? ROLE_IN : layerName.endsWith("_out") ? ROLE_OUT
                    : layerName.endsWith("_bias") ? ROLE_BIAS : ROLE_HID;
            for (String m : layer.members) roles.put(m, role);
        }
        // Nodes are created only for link endpoints, so a layer member that has no links never
        // becomes a node.
        for (SemanticGraph.Link l : g.links()) {
            ensureNode(l.from, roles); ensureNode(l.to, roles);
            addLink(l.from, l.to, l.weight);
        }
        autoLayout();
    }

    /** Створює вузол, якщо його ще немає; без layer-ролі роль визначається за префіксом імені. */
    private void ensureNode(String id, Map<String, String> roles) {
        if (node(id) != null) return;
        String role = roles.get(id);
        // When no layer gives a role, the name prefix decides: "in1" becomes IN, "out" OUT,
        // "bias0" BIAS, and anything else HID. The match is by prefix only, so "inner" also
        // becomes IN.
        if (role == null) role = id.startsWith("in") ? ROLE_IN : id.startsWith("out") ? ROLE_OUT : id.startsWith("bias") ? ROLE_BIAS : ROLE_HID;
        addNode(id, role, 0, 0);
    }

    /** Серіалізація у програму: шари ролей `#sandbox_in(...)` і зв'язки `~(from, to, w).`. */
    public String toProgram() {
        StringBuilder sb = new StringBuilder();
        // ролі вузлів — шари, які читає fromProgram
        appendLayer(sb, "sandbox_in", ROLE_IN);
        appendLayer(sb, "sandbox_out", ROLE_OUT);
        appendLayer(sb, "sandbox_hid", ROLE_HID);
        appendLayer(sb, "sandbox_bias", ROLE_BIAS);
        for (Link l : links)
            sb.append(String.format(Locale.US, "~(%s, %s, %.3f).\n", l.from, l.to, l.w));
        return sb.toString();
    }

    private void appendLayer(StringBuilder sb, String name, String role) {
        List<String> ids = idsByRole(role);
        if (ids.isEmpty()) return;
        sb.append('#').append(name).append('(').append(String.join(", ", ids));
        sb.append(").\n");
    }

    /** Автокомпоновка: IN/BIAS ліворуч, HID центром, OUT праворуч. */
    public void autoLayout() {
        // BIAS shares the left column with IN, and each column is centred separately, so an input
        // and a bias node can land on the same spot.
        layoutColumn(idsByRole(ROLE_IN), -320);
        layoutColumn(idsByRole(ROLE_BIAS), -320);
        layoutColumn(idsByRole(ROLE_HID), 0);
        layoutColumn(idsByRole(ROLE_OUT), 320);
    }

    private void layoutColumn(List<String> ids, double x) {
        int n = ids.size();
        for (int i = 0; i < n; i++) {
            Node nd = node(ids.get(i));
            // The column is centred on y = 0 with 140 spacing. Three nodes get −140, 0 and 140;
            // two get −70 and 70.
            if (nd != null) { nd.x = x; nd.y = n == 1 ? 0 : (i - (n - 1) / 2.0) * 140; }
        }
    }

    /** Топологічний порядок (Кана). Для циклів — залишок дописується. */
    public List<String> topoOrder() {
        Map<String, Integer> indeg = new LinkedHashMap<>();
        // This is Kahn's algorithm: count incoming links per node, then start from the nodes that
        // have none.
        for (Node n : nodes) indeg.put(n.id, 0);
        for (Link l : links) indeg.put(l.to, indeg.get(l.to) + 1);
        List<String> q = new ArrayList<>();
        for (Node n : nodes) if (indeg.get(n.id) == 0) q.add(n.id);
        List<String> order = new ArrayList<>();
        int head = 0;
        // q works as a FIFO through the head index, without entries being removed.
        while (head < q.size()) {
            String u = q.get(head++);
            order.add(u);
            for (Link l : links) {
                if (!l.from.equals(u)) continue;
                int d = indeg.get(l.to) - 1;
                indeg.put(l.to, d);
                if (d == 0) q.add(l.to);
            }
        }
        // Nodes on or after a cycle never reach in-degree zero. They are appended in node order so
        // that every node still appears exactly once.
        for (Node n : nodes) if (!order.contains(n.id)) order.add(n.id);
        return order;
    }

    /** Прямий прохід: sigmoid-сум для HID/OUT. Повертає активації OUT у порядку outputIds. */
    public double[] evaluate(double[] inputs) {
        // Every act is reset to 0 first, so a source not yet computed (possible only with cycles)
        // contributes 0.
        for (Node n : nodes) n.act = 0;
        List<String> ins = inputIds();
        // Inputs are matched to input nodes by position. Extra values are ignored, and missing
        // ones leave those nodes at 0.
        for (int i = 0; i < ins.size() && i < inputs.length; i++) node(ins.get(i)).act = inputs[i];
        // Bias nodes always output 1, so their link weights act as thresholds.
        for (Node n : nodes) if (ROLE_BIAS.equals(n.role)) n.act = 1.0;
        for (String id : topoOrder()) {
            Node n = node(id);
            if (ROLE_IN.equals(n.role) || ROLE_BIAS.equals(n.role)) continue;
            double sum = 0;
            for (Link l : links) if (l.to.equals(id)) sum += l.w * node(l.from).act;
            // This is the logistic sigmoid of the weighted sum; a node with no incoming links gets
            // a sum of 0 and so an act of 0.5.
            n.act = 1.0 / (1.0 + Math.exp(-sum));
        }
        List<String> outs = outputIds();
        double[] res = new double[outs.size()];
        for (int i = 0; i < outs.size(); i++) res[i] = node(outs.get(i)).act;
        return res;
    }
}
