/*
 * Trains the link weights of a SandboxWorld by per-row gradient descent on small truth tables,
 * then scores the trained network. dataset supplies rows whose first columns are inputs and whose
 * remaining columns are targets. train first checks that the row width equals the world's input
 * count plus output count. For every epoch and row it runs world.evaluate as the forward pass,
 * computes sigmoid deltas for the outputs, and walks the topological order backwards, updating
 * each incoming weight in place.
 */
package com.gmail.andyjagello.biotensor.sim;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Навчання ваг зв'язків SandboxWorld зворотним поширенням помилки
 * на вбудованих наборах прикладів логічних функцій.
 */
public class SandboxTrainer {
    /**
     * Filled by train: accuracy is the share of output bits matched after thresholding at 0.5, and
     * finalError is half the squared error averaged over rows. When sizeMismatch is set, training
     * was skipped and the other fields stay 0.
     */
    public static class Result { public double accuracy; public double finalError; public boolean sizeMismatch; }

    /** Вбудовані нескладні функції. Рядок: вхід… + очікуваний вихід… */
    public static String[] functions() { return new String[]{ "AND", "OR", "NOT", "XOR", "MAJ3" }; }

    /**
     * Returns a new array on every call, so training never alters the tables. An unknown name
     * gives null, which train reports as a size mismatch.
     */
    public static double[][] dataset(String fn) {
        switch (fn) {
            case "AND":  return new double[][]{{0,0,0},{0,1,0},{1,0,0},{1,1,1}};
            case "OR":   return new double[][]{{0,0,0},{0,1,1},{1,0,1},{1,1,1}};
            case "NOT":  return new double[][]{{0,1},{1,0}};
            case "XOR":  return new double[][]{{0,0,0},{0,1,1},{1,0,1},{1,1,0}};
            case "MAJ3": return new double[][]{{0,0,0,0},{0,0,1,0},{0,1,0,0},{0,1,1,1},
                    {1,0,0,0},{1,0,1,1},{1,1,0,1},{1,1,1,1}};
            default: return null;
        }
    }

    /**
     * With epochs of 0 there is no learning, only scoring. curve may be null. Weights are updated
     * after every row, in dataset order, rather than per batch.
     */
    public static Result train(SandboxWorld world, String fn, int epochs, double lr, List<Double> curve) {
        Result r = new Result();
        double[][] ds = dataset(fn);
        int inN = world.inputIds().size(), outN = world.outputIds().size();
        // For XOR, a world with 2 inputs and 1 output passes (3 columns). A world with 3 inputs
        // fails and returns at once with its weights untouched.
        if (ds == null || ds[0].length != inN + outN) { r.sizeMismatch = true; return r; }
        // Order and output list are computed once, because training changes only weights, never
        // nodes or links.
        List<String> order = world.topoOrder();
        List<String> outs = world.outputIds();

        for (int e = 0; e < epochs; e++) {
            double err = 0;
            for (double[] row : ds) {
                double[] ins = Arrays.copyOfRange(row, 0, inN);
                double[] tgt = Arrays.copyOfRange(row, inN, inN + outN);
                world.evaluate(ins);
                // дельта виходів
                Map<String, Double> delta = new HashMap<>();
                for (int i = 0; i < outs.size(); i++) {
                    SandboxWorld.Node n = world.node(outs.get(i));
                    // Sigmoid delta for squared error is the error times act·(1−act). For example,
                    // target 1 and act 0.8 give 0.2·0.8·0.2 = 0.032.
                    double d = (tgt[i] - n.act) * n.act * (1 - n.act);
                    delta.put(n.id, d);
                    err += 0.5 * (tgt[i] - n.act) * (tgt[i] - n.act);
                }
                // зворотне поширення по топо-порядку
                for (int k = order.size() - 1; k >= 0; k--) {
                    // In reverse topological order, every consumer of a node has already added its
                    // share to that node's delta before the node itself is processed.
                    String id = order.get(k);
                    SandboxWorld.Node n = world.node(id);
                    // Input and bias nodes have fixed activations, so they carry no delta and have
                    // no weights of their own to train.
                    if (n.role.equals(SandboxWorld.ROLE_IN) || n.role.equals(SandboxWorld.ROLE_BIAS)) continue;
                    double d = delta.getOrDefault(id, 0.0);
                    // A zero delta changes no weight and sends nothing upstream, so the scan over
                    // all links is skipped.
                    if (d == 0) continue;
                    for (SandboxWorld.Link l : world.links) {
                        if (!l.to.equals(id)) continue;
                        SandboxWorld.Node p = world.node(l.from);
                        // Each step adds learning rate × downstream delta × source activation, so
                        // a link from a bias node (act 1) moves by lr·d. The delta sent upstream
                        // uses w, the weight of the forward pass.
                        double w = l.w;
                        l.w += lr * d * p.act;                               // оновлення ваги зв'язку
                        if (!p.role.equals(SandboxWorld.ROLE_IN) && !p.role.equals(SandboxWorld.ROLE_BIAS)) {
                            // A hidden source adds delta from every outgoing link, each term
                            // scaled by its own sigmoid derivative, so a node feeding two outputs
                            // sums both contributions.
                            double pd = delta.getOrDefault(p.id, 0.0) + d * w * p.act * (1 - p.act);
                            delta.put(p.id, pd);
                        }
                    }
                }
            }
            // This is the mean error per row, gathered during the updates, so each row's term
            // reflects the weights before that row's step.
            if (curve != null) curve.add(err / ds.length);
        }

        // оцінка результату
        int correct = 0; double finalErr = 0;
        for (double[] row : ds) {
            double[] ins = Arrays.copyOfRange(row, 0, inN);
            double[] tgt = Arrays.copyOfRange(row, inN, inN + outN);
            double[] got = world.evaluate(ins);
            for (int i = 0; i < tgt.length; i++) {
                finalErr += 0.5 * (tgt[i] - got[i]) * (tgt[i] - got[i]);
                // Output and target are both thresholded at 0.5, so an act of 0.51 matches a
                // target of 1.
                if ((got[i] > 0.5 ? 1 : 0) == (tgt[i] > 0.5 ? 1 : 0)) correct++;
            }
        }
        r.accuracy = (double) correct / (ds.length * outN);
        r.finalError = finalErr / ds.length;
        return r;
    }
}
