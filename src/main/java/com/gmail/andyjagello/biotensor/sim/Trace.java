/*
 * Records named series of numbers in the order the values arrive and answers summary queries on
 * them. A series is created on its first put, and names() lists the series in first-put order.
 * min, max and last return 0 for a missing or empty series.
 */
package com.gmail.andyjagello.biotensor.sim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Накопичувач часових рядів метрик за іменем. API:
 * min/max/last/events(метрика, поріг) — кількість підйомів вище порогу.
 */
public class Trace {
    private final Map<String, List<Double>> acc = new LinkedHashMap<>();

    public void put(String name, double value) {
        List<Double> s = acc.get(name);
        if (s == null) { s = new ArrayList<>(); acc.put(name, s); }
        s.add(value);
    }

    /**
     * Returns a new array copy, or null for an unknown name; every query goes through it.
     */
    public double[] series(String name) {
        List<Double> s = acc.get(name);
        if (s == null) return null;
        double[] out = new double[s.size()];
        for (int i = 0; i < out.length; i++) out[i] = s.get(i);
        return out;
    }

    public double min(String name) {
        double[] s = series(name);
        if (s == null || s.length == 0) return 0;
        double m = Double.POSITIVE_INFINITY;
        for (double v : s) m = Math.min(m, v);
        return m;
    }

    public double max(String name) {
        double[] s = series(name);
        if (s == null || s.length == 0) return 0;
        double m = Double.NEGATIVE_INFINITY;
        for (double v : s) m = Math.max(m, v);
        return m;
    }

    public double last(String name) {
        double[] s = series(name);
        return (s == null || s.length == 0) ? 0 : s[s.length - 1];
    }

    /** Число підйомів метрики вище порогу (переходів із значення ≤ порогу у значення > порогу). */
    public int events(String name, double threshold) {
        // Counts upward crossings. For example, the series 0.2, 0.8, 0.9, 0.3, 0.7 with threshold
        // 0.5 gives 2. A series that starts above the threshold counts its first value as a
        // crossing.
        double[] s = series(name);
        if (s == null) return 0;
        int count = 0;
        boolean up = false;
        for (double v : s) {
            if (v > threshold) { if (!up) { count++; up = true; } }
            else up = false;
        }
        return count;
    }

    public String[] names() { return acc.keySet().toArray(new String[0]); }
}
