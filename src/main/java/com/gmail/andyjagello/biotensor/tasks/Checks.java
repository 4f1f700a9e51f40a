/*
 * Supplies the concrete Check kinds that task criteria are built from. Graph checks look up links,
 * neurons and layers in the SemanticGraph, and ConsoleContains scans the console lines. Trace
 * checks ignore both arguments and read the last simulation Trace from GameContext, so a program
 * run must come before verification. SandboxAcc reads GameContext's last sandbox accuracy. Every
 * numeric comparison goes through compare with tolerance EPS, while opSymbol and fmt build the
 * messages.
 */
package com.gmail.andyjagello.biotensor.tasks;

import com.gmail.andyjagello.biotensor.GameContext;
import com.gmail.andyjagello.biotensor.heraclitus.SemanticGraph;
import com.gmail.andyjagello.biotensor.sim.Trace;

import java.util.List;
import java.util.Locale;

/**
 * Каталог проверок, из которых строятся критерии задач.
 */
public final class Checks {

    /** Допуск для сравнений вещественных величин. */
    private static final double EPS = 1e-6;

    /**
     * Private constructor: the class only groups nested check types and static helpers.
     */
    private Checks() {}

    /**
     * Comparison operators; compare interprets them with EPS tolerance and opSymbol prints them.
     */
    public enum Op { LESS, LESS_OR_EQ, GREATER, GREATER_OR_EQ, EQ }

    /** Вес связи в итоговом графе удовлетворяет условию op-value. */
    public static class LinkWeight implements Check {
        public final String ref;
        public final Op op;
        public final double value;

        public LinkWeight(String ref, Op op, double value) {
            this.ref = ref; this.op = op; this.value = value;
        }

        @Override
        public String verify(SemanticGraph graph, List<String> console) {
            // A reference that resolves to no link fails here, before any weight is compared.
            SemanticGraph.Link l = Check.resolveLink(graph, ref);
            if (l == null) return "связь '" + ref + "' не найдена в графе";
            // Compared with tolerance, e.g. weight 0.4999995 with GREATER_OR_EQ 0.5 passes, since
            // 0.4999995 >= 0.5 - 1e-6.
            if (!compare(l.weight, op, value)) {
                // The weight is printed raw, not through fmt, so the message shows full precision.
                return "связь '" + ref + "': вес " + l.weight +
                        " не удовлетворяет условию " + opSymbol(op) + " " + value;
            }
            return null;
        }

        @Override public String describe() {
            return "вес связи '" + ref + "' " + opSymbol(op) + " " + value;
        }
    }

    /** Связь существует (либо отсутствует — правило-запрет). */
    public static class LinkExists implements Check {
        public final String ref;
        public final boolean shouldExist;
        public LinkExists(String ref, boolean shouldExist) { this.ref = ref; this.shouldExist = shouldExist; }

        @Override
        public String verify(SemanticGraph graph, List<String> console) {
            SemanticGraph.Link l = Check.resolveLink(graph, ref);
            // With shouldExist the check requires the link; without it the check works as a ban on
            // that link.
            if (shouldExist && l == null) return "связь '" + ref + "' должна существовать";
            if (!shouldExist && l != null) return "связь '" + ref + "' не должна существовать";
            return null;
        }

        @Override public String describe() {
            return shouldExist ? "связь '" + ref + "' существует" : "связь '" + ref + "' отсутствует";
        }
    }

    /** Нейрон существует (либо нет — правило-запрет). */
    public static class NeuronExists implements Check {
        public final String id;
        public final boolean shouldExist;
        public NeuronExists(String id, boolean shouldExist) { this.id = id; this.shouldExist = shouldExist; }

        @Override
        public String verify(SemanticGraph graph, List<String> console) {
            // Presence is decided by graph.hasNeuron alone; shouldExist only selects which outcome
            // passes.
            boolean has = graph.hasNeuron(id);
            if (shouldExist && !has) return "нейрон '" + id + "' должен существовать";
            if (!shouldExist && has) return "нейрон '" + id + "' не должен существовать";
            return null;
        }

        @Override public String describe() {
            return shouldExist ? "нейрон '" + id + "' существует" : "нейрон '" + id + "' отсутствует";
        }
    }

    /** В слое не меньше N участников. */
    public static class LayerMembers implements Check {
        public final String layer;
        public final int minMembers;
        public LayerMembers(String layer, int minMembers) { this.layer = layer; this.minMembers = minMembers; }

        @Override
        public String verify(SemanticGraph graph, List<String> console) {
            SemanticGraph.Layer l = graph.layer(layer);
            // A missing layer always fails, whatever minMembers is.
            if (l == null) return "слой '" + layer + "' не найден";
            // Strict less-than, so a layer with exactly minMembers members passes.
            if (l.members.size() < minMembers) {
                return "слой '" + layer + "': участников " + l.members.size() +
                        ", нужно не меньше " + minMembers;
            }
            return null;
        }

        @Override public String describe() {
            return "в слое '" + layer + "' участников >= " + minMembers;
        }
    }

    /** Вывод консоли содержит заданный фрагмент. */
    public static class ConsoleContains implements Check {
        public final String text;
        public ConsoleContains(String text) { this.text = text; }

        @Override
        public String verify(SemanticGraph graph, List<String> console) {
            StringBuilder sb = new StringBuilder();
            // Lines are joined with '\n', so a fragment can span lines, e.g. "a\nb" matches the
            // consecutive lines "a" and "b".
            for (String line : console) sb.append(line).append('\n');
            if (sb.toString().contains(text)) return null;
            return "в консоли нет ожидаемого фрагмента: '" + text + "'";
        }

        @Override public String describe() {
            return "консоль содержит '" + text + "'";
        }
    }

    // ── проверки по ТРАССЕ (телеметрия симуляции, GameContext.getLastTrace) ──

    /** Сигнал ни в одном кадре трассы не нарушил условие. */
    public static class TraceAlways implements Check {
        public final String signal;
        public final Op op;
        public final double value;
        public TraceAlways(String signal, Op op, double value) {
            this.signal = signal; this.op = op; this.value = value;
        }
        @Override public String verify(SemanticGraph graph, List<String> console) {
            // Reads the shared last trace rather than the graph, so the result depends on the most
            // recent simulation run.
            Trace tr = GameContext.getLastTrace();
            if (tr == null) return "нет трассы капсулы: сначала выполни программу (F5), затем проверку";
            // A null series means the trace never recorded this signal.
            double[] s = tr.series(signal);
            if (s == null) return "в трассе нет сигнала '" + signal + "'";
            // Fails on the first frame that breaks the condition; a series with no frames passes.
            for (double v : s) {
                if (!compare(v, op, value)) {
                    // The reported min and max cover the whole series, not the offending frame.
                    return "трасса: '" + signal + "' нарушает " + opSymbol(op) + " " + value
                            + " (min=" + fmt(tr.min(signal)) + ", max=" + fmt(tr.max(signal)) + ")";
                }
            }
            return null;
        }
        @Override public String describe() {
            return "всю трассу: " + signal + " " + opSymbol(op) + " " + value;
        }
    }

    /** Запрещённое условие ни разу не достигнуто за трассу. */
    public static class TraceNever implements Check {
        public final String signal;
        public final Op op;
        public final double value;
        public TraceNever(String signal, Op op, double value) {
            this.signal = signal; this.op = op; this.value = value;
        }
        @Override public String verify(SemanticGraph graph, List<String> console) {
            Trace tr = GameContext.getLastTrace();
            if (tr == null) return "нет трассы капсулы: сначала выполни программу (F5), затем проверку";
            double[] s = tr.series(signal);
            if (s == null) return "в трассе нет сигнала '" + signal + "'";
            for (double v : s) {
                // Fails on the first frame that meets the forbidden condition, e.g. GREATER 1.0
                // fails at a frame of 1.2.
                if (compare(v, op, value)) {
                    return "трасса: '" + signal + "' достигло запрещённого "
                            + opSymbol(op) + " " + value + " (max=" + fmt(tr.max(signal)) + ")";
                }
            }
            return null;
        }
        @Override public String describe() {
            return "никогда в трассе: " + signal + " " + opSymbol(op) + " " + value;
        }
    }

    /** Условие хоть раз достигнуто за трассу. */
    public static class TraceEventually implements Check {
        public final String signal;
        public final Op op;
        public final double value;
        public TraceEventually(String signal, Op op, double value) {
            this.signal = signal; this.op = op; this.value = value;
        }
        @Override public String verify(SemanticGraph graph, List<String> console) {
            Trace tr = GameContext.getLastTrace();
            if (tr == null) return "нет трассы капсулы: сначала выполни программу (F5), затем проверку";
            double[] s = tr.series(signal);
            if (s == null) return "в трассе нет сигнала '" + signal + "'";
            for (double v : s) {
                // Passes on the first matching frame; a series with no frames reaches the failure
                // below.
                if (compare(v, op, value)) return null;
            }
            // The failure shows the final value, taken from tr.last.
            return "трасса: '" + signal + "' так и не достигло " + opSymbol(op) + " " + value
                    + " (финал=" + fmt(tr.last(signal)) + ")";
        }
        @Override public String describe() {
            return "когда-нибудь в трассе: " + signal + " " + opSymbol(op) + " " + value;
        }
    }

    /** Условие выполнено в последнем кадре трассы. */
    public static class TraceFinal implements Check {
        public final String signal;
        public final Op op;
        public final double value;
        public TraceFinal(String signal, Op op, double value) {
            this.signal = signal; this.op = op; this.value = value;
        }
        @Override public String verify(SemanticGraph graph, List<String> console) {
            Trace tr = GameContext.getLastTrace();
            if (tr == null) return "нет трассы капсулы: сначала выполни программу (F5), затем проверку";
            // The existence check comes before last(), so a missing signal gets its own message.
            if (tr.series(signal) == null) return "в трассе нет сигнала '" + signal + "'";
            double v = tr.last(signal);
            if (!compare(v, op, value)) {
                return "трасса: финал '" + signal + "' = " + fmt(v)
                        + ", нужно " + opSymbol(op) + " " + value;
            }
            return null;
        }
        @Override public String describe() {
            return "в конце трассы: " + signal + " " + opSymbol(op) + " " + value;
        }
    }

    /** Число событий сигнала выше порога за трассу — не меньше N. */
    public static class TraceEventsMin implements Check {
        public final String signal;
        public final double threshold;
        public final int min;
        public TraceEventsMin(String signal, double threshold, int min) {
            this.signal = signal; this.threshold = threshold; this.min = min;
        }
        @Override public String verify(SemanticGraph graph, List<String> console) {
            Trace tr = GameContext.getLastTrace();
            if (tr == null) return "нет трассы капсулы: сначала выполни программу (F5), затем проверку";
            // Counting is delegated to Trace.events, and there is no separate missing-signal check
            // here.
            int n = tr.events(signal, threshold);
            // Strict less-than, so exactly min events passes.
            if (n < min) {
                return "трасса: событий '" + signal + "' выше " + fmt(threshold)
                        + " всего " + n + ", нужно >= " + min;
            }
            return null;
        }
        @Override public String describe() {
            return "импульсов '" + signal + "' >= " + min;
        }
    }

    /** Пик потребления ("power") за всю трассу не превысил бюджет. */
    public static class TraceBudgetMax implements Check {
        public final double value;
        public TraceBudgetMax(double value) { this.value = value; }
        @Override public String verify(SemanticGraph graph, List<String> console) {
            Trace tr = GameContext.getLastTrace();
            if (tr == null) return "нет трассы капсулы: сначала выполни программу (F5), затем проверку";
            // Always uses the fixed signal "power", without checking that the series exists.
            double max = tr.max("power");
            // Tolerance lets a tiny overshoot pass: budget 1.6 accepts a peak of 1.6000005 but
            // rejects 1.601.
            if (max > value + EPS) {
                return "трасса: пик потребления " + fmt(max)
                        + " выше бюджета " + fmt(value);
            }
            return null;
        }
        @Override public String describe() {
            return "пик потребления <= " + value;
        }
    }

    /** Последняя точность песочницы не ниже заданной. */
    public static class SandboxAcc implements Check {
        public final String fn;
        public final double minAcc;
        public SandboxAcc(String fn, double minAcc) { this.fn = fn; this.minAcc = minAcc; }
        @Override public String verify(SemanticGraph graph, List<String> console) {
            // fn is used only in messages; the accuracy is whatever GameContext last stored.
            double acc = GameContext.getLastSandboxAccuracy();
            // Tolerance here is 1e-9, tighter than EPS, e.g. minAcc 0.9 accepts 0.8999999995.
            if (acc >= minAcc - 1e-9) return null;
            // Locale.US keeps a decimal point regardless of the system locale.
            return "песочница: точность на " + fn + " = " + String.format(Locale.US, "%.2f", acc)
                    + ", нужно >= " + String.format(Locale.US, "%.2f", minAcc)
                    + " (собери мир, нажми 'Обучить', затем 'Проверить задачу')";
        }
        @Override public String describe() {
            return "точность песочницы на " + fn + " >= " + String.format(Locale.US, "%.2f", minAcc);
        }
    }

    /**
     * Strict operators narrow the bound by EPS and non-strict ones widen it: LESS 0.5 rejects
     * 0.4999995, while LESS_OR_EQ 0.5 accepts 0.5000005.
     */
    private static boolean compare(double w, Op op, double v) {
        switch (op) {
            case LESS: return w < v - EPS;
            case LESS_OR_EQ: return w <= v + EPS;
            case GREATER: return w > v + EPS;
            case GREATER_OR_EQ: return w >= v - EPS;
            // EQ shares a branch with default, so any operator not listed above is treated as
            // equality.
            case EQ: default: return Math.abs(w - v) <= EPS;
        }
    }

    /**
     * Mirrors the branches of compare, so the printed symbol matches the test applied.
     */
    private static String opSymbol(Op op) {
        switch (op) {
            case LESS: return "<";
            case LESS_OR_EQ: return "<=";
            case GREATER: return ">";
            case GREATER_OR_EQ: return ">=";
            case EQ: default: return "==";
        }
    }

    /**
     * Two decimals with a point, e.g. 0.456 becomes "0.46".
     */
    private static String fmt(double v) { return String.format(Locale.US, "%.2f", v); }
}
