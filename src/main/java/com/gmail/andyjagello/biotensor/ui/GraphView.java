/*
 * Lays out and draws a directed, weighted graph built from SemanticGraph links inside a screen
 * rectangle. rebuild turns links into Node and Edge lists and marks cycle-closing edges with a
 * DFS. It then assigns layers with a queue pass over the remaining edges and places nodes either
 * on a ring or in columns, storing positions normalised to [0..1]. render and nodeAt scale those
 * positions into the rectangle passed on each call, so rebuild must run first for the current
 * graph. render draws forward edges as straight arrows and back edges as arcs with moving dots,
 * plus an optional drag sketch from dragFromId to dragX/dragY.
 */
package com.gmail.andyjagello.biotensor.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.gmail.andyjagello.biotensor.heraclitus.SemanticGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 2D-отрисовка семантического графа на SpriteBatch + ShapeRenderer, без
 * внешней библиотеки графов — своя укладка: иерархия (топо-слои) или круг.
 */
public class GraphView {

    /**
     * Filled by rebuild: layer is the longest path from a source over non-back edges, and
     * input/output mean the node has no incoming/outgoing non-back edge.
     */
    public static class Node {
        public String id;
        public int layer;
        public boolean input, output;
        public float nx, ny;     // позиция в [0..1] от рамки
    }

    /**
     * from and to are indices into nodes. The sign of w picks the edge colour and its magnitude
     * sets the alpha.
     */
    public static class Edge {
        public int from, to;
        public double w;
        public boolean back;     // ребро назад — дуга поверх иерархии
    }

    private final List<Node> nodes = new ArrayList<>();
    private final List<Edge> edges = new ArrayList<>();
    /**
     * Maps id to its position in nodes; ensure keeps both in step, so nodes.get(index.get(id)).id
     * equals id.
     */
    private final Map<String, Integer> index = new HashMap<>();
    private String mode = "пусто";
    /**
     * Number of edges marked back by the last rebuild, shown in the header line.
     */
    private int backCount = 0;

    public void rebuild(SemanticGraph g) {
        // Lists are cleared first, so a null or link-less graph leaves nothing to draw but the
        // frame and header.
        nodes.clear(); edges.clear(); index.clear(); backCount = 0;
        if (g == null) return;
        Collection<SemanticGraph.Link> links = g.links();
        // Nodes are numbered in order of first appearance as either endpoint; repeated ids reuse
        // their index.
        for (SemanticGraph.Link l : links) { ensure(l.from); ensure(l.to); }
        int n = nodes.size();
        if (n == 0) return;
        // Every link becomes an edge, including self-loops and parallel links; index.get cannot
        // return null because the first pass registered both endpoints.
        for (SemanticGraph.Link l : links) {
            Edge e = new Edge();
            e.from = index.get(l.from); e.to = index.get(l.to);
            e.w = l.weight; e.back = false;
            edges.add(e);
        }
        // DFS для обнаружения рёбер назад (цикл не должен ломать топо-слои)
        List<List<int[]>> adj = new ArrayList<>();
        for (int i = 0; i < n; i++) adj.add(new ArrayList<>());
        for (int ei = 0; ei < edges.size(); ei++) {
            Edge e = edges.get(ei);
            adj.get(e.from).add(new int[]{e.to, ei});
        }
        // 0 = unvisited, 1 = on the current DFS path, 2 = finished; an edge reaching a node in
        // state 1 closes a cycle, so a self-loop is always marked back.
        int[] color = new int[n];
        // Starting from every unvisited node covers disconnected parts; which edge of a cycle
        // becomes back depends on node order.
        for (int i = 0; i < n; i++) if (color[i] == 0) dfs(i, color, adj);

        // топо-слои по рёбрам без обратных
        int[] inDeg = new int[n], outDeg = new int[n];
        for (Edge e : edges) { if (e.back) continue; outDeg[e.from]++; inDeg[e.to]++; }
        // Degrees ignore back edges: for A→B and B→A, the DFS from A marks B→A back, so A is an
        // input and B an output.
        for (Node nd : nodes) { int i = index.get(nd.id); nd.input = inDeg[i] == 0; nd.output = outDeg[i] == 0; }
        // Working copy, decremented by the queue loop below.
        int[] indeg = inDeg.clone();
        int[] layer = new int[n];
        LinkedList<Integer> q = new LinkedList<>();
        for (int i = 0; i < n; i++) if (indeg[i] == 0) q.add(i);
        List<List<int[]>> fwd = adjForward(n);
        // A node is dequeued only after all its non-back predecessors, so layer[v] ends as the
        // longest path length; with cycles cut every node is reached. A→B, A→C, B→C gives layers
        // 0, 1, 2.
        while (!q.isEmpty()) {
            int u = q.poll();
            for (int[] vt : fwd.get(u)) {
                int v = vt[0];
                layer[v] = Math.max(layer[v], layer[u] + 1);
                if (--indeg[v] == 0) q.add(v);
            }
        }
        int maxLayer = 0;
        for (int i = 0; i < n; i++) { nodes.get(i).layer = layer[i]; maxLayer = Math.max(maxLayer, layer[i]); }

        // With layers 0 and 1 only, columns would collapse to two, so a ring is used instead.
        if (maxLayer <= 1) {
            // не больше двух слоёв — круг
            mode = "один слой (кольцо)";
            for (int i = 0; i < n; i++) {
                // Starts at −π/2 and steps 2π/n on radius 0.4 around the centre; n=4 gives
                // (0.5,0.1), (0.9,0.5), (0.5,0.9), (0.1,0.5).
                double a = i * Math.PI * 2 / n - Math.PI / 2;
                nodes.get(i).nx = (float) (0.5 + 0.40 * Math.cos(a));
                nodes.get(i).ny = (float) (0.5 + 0.40 * Math.sin(a));
            }
        } else {
            // иерархия: столбцы по слоям слева направо
            mode = "иерархия (" + (maxLayer + 1) + " слоёв)";
            Map<Integer, List<Node>> cols = new HashMap<>();
            for (Node nd : nodes) cols.computeIfAbsent(nd.layer, k -> new ArrayList<>()).add(nd);
            for (Map.Entry<Integer, List<Node>> e : cols.entrySet()) {
                List<Node> col = e.getValue();
                for (int i = 0; i < col.size(); i++) {
                    // x runs from 0.10 at layer 0 to 0.90 at maxLayer; maxLayer is at least 2
                    // here, so no division by zero.
                    col.get(i).nx = 0.10f + 0.80f * e.getKey() / maxLayer;
                    // Spreads a column evenly in nodes order: three nodes get y = 0.25, 0.5, 0.75.
                    col.get(i).ny = (i + 1f) / (col.size() + 1);
                }
            }
        }
    }

    private List<List<int[]>> adjForward(int n) {
        List<List<int[]>> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(new ArrayList<>());
        // One-element arrays; the queue loop reads only vt[0].
        for (Edge e : edges) if (!e.back) out.get(e.from).add(new int[]{e.to});
        return out;
    }

    /**
     * Recursive, so stack depth grows with the longest DFS path.
     */
    private void dfs(int u, int[] color, List<List<int[]>> adj) {
        color[u] = 1;
        for (int[] vt : adj.get(u)) {
            int v = vt[0]; int ei = vt[1];
            if (color[v] == 0) dfs(v, color, adj);
            else if (color[v] == 1) { edges.get(ei).back = true; backCount++; }
        }
        color[u] = 2;
    }

    private void ensure(String id) {
        if (!index.containsKey(id)) {
            Node nd = new Node(); nd.id = id;
            index.put(id, nodes.size());
            nodes.add(nd);
        }
    }

    public String mode() { return mode; }
    public int backCount() { return backCount; }
    public List<Node> nodes() { return nodes; }

    /** узел под точкой; null если мимо. */
    public Node nodeAt(float px, float py, float rx, float ry, float rw, float rh) {
        for (Node nd : nodes) {
            float x = rx + nd.nx * rw, y = ry + nd.ny * rh;
            if (Math.hypot(px - x, py - y) < 14) return nd;
        }
        return null;
    }

    /** активное ребро drag (рисуем эскизом во время перетаскивания). */
    public String dragFromId = null;
    public float dragX, dragY;

    /**
     * t drives the moving dots; dim multiplies most alphas, so 0 hides nearly everything. The
     * ShapeRenderer pass ends before batch.begin because the two are not open together.
     */
    public void render(SpriteBatch batch, TextureRegion glow, ShapeRenderer sr, BitmapFont font,
                       float rx, float ry, float rw, float rh, float t, float dim) {
        // фон рамки и линии — ShapeRenderer
        sr.begin(ShapeRenderer.ShapeType.Filled);
        sr.setColor(0.03f, 0.04f, 0.07f, 0.62f * dim);
        sr.rect(rx, ry, rw, rh);
        sr.end();
        sr.begin(ShapeRenderer.ShapeType.Line);
        sr.setColor(0.25f, 0.35f, 0.55f, 0.35f * dim);
        sr.rect(rx, ry, rw, rh);
        // рёбра (назад — пропускаем, их рисуем дугой ниже)
        for (Edge e : edges) {
            if (e.back) continue;
            Node a = nodes.get(e.from), b = nodes.get(e.to);
            float x0 = rx + a.nx * rw, y0 = ry + a.ny * rh;
            float x1 = rx + b.nx * rw, y1 = ry + b.ny * rh;
            // 0.20 + 0.40·min(1,|w|): w = 0.5 gives 0.40, and |w| ≥ 1 caps at 0.60, before dim.
            float alpha = (float) ((0.20 + 0.40 * Math.min(1.0, Math.abs(e.w))) * dim);
            if (e.w >= 0) sr.setColor(0.35f, 0.75f, 0.95f, alpha);
            else sr.setColor(0.95f, 0.45f, 0.55f, alpha);
            sr.line(x0, y0, x1, y1);
            // стрелка
            double ang = Math.atan2(y1 - y0, x1 - x0);
            for (int s = -1; s <= 1; s += 2) {
                // Two 8-unit strokes at ±0.45 rad from the reversed direction, drawn at the target
                // node's centre.
                double a2 = ang + Math.PI + s * 0.45;
                sr.line(x1, y1, (float)(x1 + Math.cos(a2) * 8), (float)(y1 + Math.sin(a2) * 8));
            }
        }
        // рёбра назад — дуги (квадратичная Безье, просчитана точками)
        int bi = 0;
        for (Edge e : edges) {
            if (!e.back) continue;
            Node a = nodes.get(e.from), b = nodes.get(e.to);
            float x0 = rx + a.nx * rw, y0 = ry + a.ny * rh;
            float x1 = rx + b.nx * rw, y1 = ry + b.ny * rh;
            // Control point is offset by 0.28 of the height plus 10 per earlier back edge, so arcs
            // between the same pair do not coincide.
            float mx = (x0 + x1) / 2, my = (y0 + y1) / 2 + rh * 0.28f + bi * 10;
            sr.setColor(1.0f, 0.75f, 0.30f, 0.55f * dim);
            float px = x0, py = y0;
            // The curve is approximated by 14 straight segments.
            for (int i = 1; i <= 14; i++) {
                float p = i / 14f;
                float qx = bez(x0, mx, x1, p), qy = bez(y0, my, y1, p);
                sr.line(px, py, qx, qy);
                px = qx; py = qy;
            }
            // Direction from control point to end is the curve's tangent at p=1, so the arrowhead
            // follows the arc.
            double ang = Math.atan2(y1 - my, x1 - mx);
            for (int s = -1; s <= 1; s += 2) {
                double a2 = ang + Math.PI + s * 0.45;
                sr.line(x1, y1, (float)(x1 + Math.cos(a2) * 8), (float)(y1 + Math.sin(a2) * 8));
            }
            bi++;
        }
        sr.end();

        // узлы и точки на рёбрах — SpriteBatch
        batch.begin();
        // Reset so each dot uses the same control point as its arc above.
        bi = 0;
        for (Edge e : edges) {           // точки бегут по обратным рёбрам
            if (!e.back) continue;
            Node a = nodes.get(e.from), b = nodes.get(e.to);
            float x0 = rx + a.nx * rw, y0 = ry + a.ny * rh;
            float x1 = rx + b.nx * rw, y1 = ry + b.ny * rh;
            float mx = (x0 + x1) / 2, my = (y0 + y1) / 2 + rh * 0.28f + bi * 10;
            // Travels the arc once per 1/0.35 ≈ 2.86 units of t; bi·0.37 staggers the phases of
            // different arcs.
            float p = (t * 0.35f + bi * 0.37f) % 1f;
            float qx = bez(x0, mx, x1, p), qy = bez(y0, my, y1, p);
            batch.setColor(1f, 0.85f, 0.45f, 0.7f * dim);
            batch.draw(glow, qx - 5, qy - 5, 10, 10);
            bi++;
        }
        for (Node nd : nodes) {
            float x = rx + nd.nx * rw, y = ry + nd.ny * rh;
            // Size favours output and colour favours input, so a node that is both is drawn at 20
            // with the input colour.
            float size = nd.output ? 20 : (nd.input ? 16 : 13);
            if (nd.input) batch.setColor(0.4f, 0.9f, 0.7f, 0.85f * dim);
            else if (nd.output) batch.setColor(1f, 0.8f, 0.4f, 0.85f * dim);
            else batch.setColor(0.6f, 0.75f, 0.95f, 0.80f * dim);
            batch.draw(glow, x - size / 2, y - size / 2, size, size);
        }
        if (dragFromId != null) {    // эскиз перетаскиваемого ребра
            Node dn = null;
            for (Node nd : nodes) if (nd.id.equals(dragFromId)) dn = nd;
            if (dn != null) {
                float x0 = rx + dn.nx * rw, y0 = ry + dn.ny * rh;
                for (int i = 0; i <= 8; i++) {
                    float p = i / 8f;
                    // This alpha is not scaled by dim.
                    batch.setColor(1f, 0.9f, 0.4f, 0.5f);
                    batch.draw(glow, x0 + (dragX - x0) * p - 3, y0 + (dragY - y0) * p - 3, 6, 6);
                }
            }
        }
        // подписи
        Color old = new Color(font.getColor());
        font.setColor(0.75f, 0.82f, 0.92f, 0.65f * dim);
        for (Node nd : nodes) {
            float x = rx + nd.nx * rw, y = ry + nd.ny * rh;
            // Labels are cut to their first 14 characters.
            String label = nd.id.length() > 14 ? nd.id.substring(0, 14) : nd.id;
            font.draw(batch, label, x + 10, y + 4);
        }
        font.setColor(0.85f, 0.75f, 0.45f, 0.8f * dim);
        font.draw(batch, mode + " · обратных: " + backCount + " · F2 - скрыть/свернуть",
                rx + 8, ry + rh - 8);
        font.setColor(old);
        batch.end();
    }

    /**
     * Quadratic Bézier with ends a (p=0) and b (p=1) and control c; p=0.5 gives a/4 + c/2 + b/4.
     */
    private static float bez(float a, float c, float b, float p) {
        float q = 1 - p;
        return q * q * a + 2 * q * p * c + p * p * b;
    }
}
