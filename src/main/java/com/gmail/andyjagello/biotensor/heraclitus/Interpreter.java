/*
 * Executes a parsed Heraclitus program against a SemanticGraph one statement at a time, changing
 * the graph and collecting human-readable report lines in a shared output list. run sends each
 * statement to a handler chosen by its type, and every weight passes through clamp first, which
 * can log its own warning before the statement's report. A missing object usually produces a line
 * prefixed with [!] or [?]. A named link with a layer end, or a weight set on an unknown link
 * name, throws HeraclitException and stops the run.
 */
package com.gmail.andyjagello.biotensor.heraclitus;

import java.util.ArrayList;
import java.util.List;

/** Исполняет Heraclitus-программу над SemanticGraph. */
public class Interpreter {

    private final SemanticGraph graph;
    /**
     * This list is never cleared, so each call to run appends to it and returns the same list
     * object.
     */
    private final List<String> out = new ArrayList<String>();
    private QueryHook queryHook;
    /**
     * Counts executed Query statements of every kind, including ones that found nothing.
     */
    public int queryCount = 0;

    public Interpreter(SemanticGraph graph) { this.graph = graph; }

    public SemanticGraph getGraph() { return graph; }

    /**
     * The hook is optional; while it is null, a missing neuron is simply reported as not found.
     */
    public void setQueryHook(QueryHook hook) { this.queryHook = hook; }

    /** Запускает программу, возвращает строки-логи (отчёты команд). */
    public List<String> run(Ast.Program program) {
        // Statements run strictly in list order, so layer checks in later statements see only what
        // earlier ones built; an exception aborts the rest but keeps earlier changes in the graph.
        for (Ast.Statement st : program.statements) exec(st);
        return out;
    }

    private void exec(Ast.Statement st) {
        if (st instanceof Ast.NeuronDecl) {
            Ast.NeuronDecl s = (Ast.NeuronDecl) st;
            graph.ensureNeuron(s.id);
            out.add("нейрон '" + s.id + "' объявлен");
        } else if (st instanceof Ast.LayerDecl) {
            Ast.LayerDecl s = (Ast.LayerDecl) st;
            graph.ensureLayer(s.id);
            for (String m : s.members) graph.addMember(s.id, m);
            out.add("слой '" + s.id + "': участников " + graph.layer(s.id).members.size());
        } else if (st instanceof Ast.Link) {
            execLink((Ast.Link) st);
        } else if (st instanceof Ast.SetWeight) {
            Ast.SetWeight s = (Ast.SetWeight) st;
            // Clamping comes before the lookup, so an out-of-range weight logs its warning even
            // when the name is then not found and an exception follows.
            double w = clamp(s.weight, s.line);
            if (!graph.setWeightByName(s.name, w))
                throw new HeraclitException(s.line, "связь с именем '" + s.name + "' не найдена");
            out.add("вес '" + s.name + "' = " + fmt(w));
        } else if (st instanceof Ast.Remove) {
            execRemove((Ast.Remove) st);
        } else if (st instanceof Ast.Query) {
            execQuery((Ast.Query) st);
        }
    }

    private void execLink(Ast.Link s) {
        // Whether an end is a layer is decided from the current graph, not from the statement
        // itself.
        boolean fromLayer = graph.isLayer(s.from);
        boolean toLayer = graph.isLayer(s.to);

        if (s.name != null && (fromLayer || toLayer))
            throw new HeraclitException(s.line, "имя нельзя давать связи между слоями; назови связь между конкретными нейронами");

        // Example: a weight of 1.5 becomes 1.0 with a warning, while an omitted weight uses 1.0
        // with no warning.
        double w = clamp(s.hasWeight ? s.weight : 1.0, s.line);   // неуказанный вес = 1.0

        if (!fromLayer && !toLayer) {
            // нейрон -> нейрон
            graph.ensureNeuron(s.from);
            graph.ensureNeuron(s.to);
            // The report uses the returned link's name and ends, so it reflects what the graph
            // actually stored.
            SemanticGraph.Link l = (s.name != null)
                    ? graph.setNamedLink(s.name, s.from, s.to, w)
                    : graph.setAnonymousLink(s.from, s.to, w);
            out.add("связь " + (l.name != null ? "'" + l.name + "': " : "")
                    + l.from + " -> " + l.to + ", вес " + fmt(w));
            return;
        }
        // слой -> нейрон / нейрон -> слой / слой -> слой
        List<String> fs = graph.membersOf(s.from);
        List<String> ts = graph.membersOf(s.to);
        int created = 0;
        for (String f : fs) {
            for (String t : ts) {
                if (f.equals(t)) continue;   // без самосвязи
                graph.ensureNeuron(f);
                graph.ensureNeuron(t);
                graph.setAnonymousLink(f, t, w);
                created++;
            }
        }
        // created stays zero when either side has no members or only self-pairs remain, and both
        // cases are logged as a warning rather than an error.
        if (created == 0) out.add("[!] строка " + s.line + ": слой пуст, связей не создано");
        else out.add("слой-связь " + s.from + " -> " + s.to + ": создано связей " + created + ", вес " + fmt(w));
    }

    private void execRemove(Ast.Remove s) {
        boolean ok;
        switch (s.kind) {
            case NEURON:    ok = graph.removeNeuron(s.name); break;
            case LAYER:     ok = graph.removeLayer(s.name); break;
            case LINK_NAME: ok = graph.removeLinkByName(s.name); break;
            // LINK_PAIR is handled by the default branch.
            default:        ok = graph.removeLinkByPair(s.from, s.to); break;
        }
        // A missing target only logs a warning, so removing the same thing twice does not stop the
        // program.
        if (!ok) out.add("[!] строка " + s.line + ": удаляемый объект не найден, пропускаю");
        else out.add("удалено: " + describeRemove(s));
    }

    private String describeRemove(Ast.Remove s) {
        switch (s.kind) {
            case NEURON:    return "нейрон '" + s.name + "'";
            case LAYER:     return "слой '" + s.name + "'";
            case LINK_NAME: return "связь '" + s.name + "'";
            default:        return "связь (" + s.from + ", " + s.to + ")";
        }
    }

    private void execQuery(Ast.Query s) {
        // The counter rises before any lookup, whatever the query finds.
        queryCount++;
        switch (s.kind) {
            case NEURON: {
                SemanticGraph.Neuron n = graph.neuron(s.name);
                if (n == null) {
                    // Нейрона нет — спрашиваем хоста
                    if (queryHook != null) {
                        // The hook is asked only about neurons missing from the graph; a non-null
                        // answer is logged verbatim in place of the not-found line.
                        String ans = queryHook.answer(s.name);
                        if (ans != null) { out.add(ans); return; }
                    }
                    out.add("[?] нейрон '" + s.name + "' не найден");
                } else {
                    out.add("нейрон '" + n.id + "': слои " + n.layers
                            + ", связей " + graph.countLinksOf(n.id));
                }
                break;
            }
            case LINK_NAME: {
                SemanticGraph.Link l = graph.linkByName(s.name);
                if (l == null) out.add("[?] связь '" + s.name + "' не найдена");
                else out.add("связь '" + l.name + "': " + l.from + " -> " + l.to + ", вес " + fmt(l.weight));
                break;
            }
            default: {
                boolean fromLayer = graph.isLayer(s.from);
                boolean toLayer = graph.isLayer(s.to);
                // With two neuron ends this is a single pair lookup; if either end is a layer,
                // every member pair is checked instead.
                if (!fromLayer && !toLayer) {
                    SemanticGraph.Link l = graph.linkByPair(s.from, s.to);
                    if (l == null) out.add("[?] связь (" + s.from + ", " + s.to + ") не найдена");
                    else out.add("связь " + (l.name != null ? "'" + l.name + "': " : "")
                            + l.from + " -> " + l.to + ", вес " + fmt(l.weight));
                } else {
                    List<String> fs = graph.membersOf(s.from);
                    List<String> ts = graph.membersOf(s.to);
                    int printed = 0, total = 0;
                    for (String f : fs) for (String t : ts) {
                        SemanticGraph.Link l = graph.linkByPair(f, t);
                        if (l == null) continue;
                        total++;
                        // At most 20 pairs are printed; with 25 existing links, 20 lines are
                        // printed followed by "...и ещё 5".
                        if (printed < 20) { out.add("  " + f + " -> " + t + ": " + fmt(l.weight)); printed++; }
                    }
                    if (total == 0) out.add("[?] связей между " + s.from + " и " + s.to + " нет");
                    else if (total > 20) out.add("  ...и ещё " + (total - 20));
                }
                break;
            }
        }
    }

    /**
     * Limits a weight to the range -1.0 to 1.0 and logs the original value when it is changed; NaN
     * passes through unchanged, because both comparisons are false for it.
     */
    private double clamp(double w, int line) {
        if (w > 1.0) { out.add("[!] строка " + line + ": вес " + fmt(w) + " ограничен до 1.0"); return 1.0; }
        if (w < -1.0) { out.add("[!] строка " + line + ": вес " + fmt(w) + " ограничен до -1.0"); return -1.0; }
        return w;
    }

    private String fmt(double v) {
        // A whole finite value prints without a fractional part, so 1.0 shows as 1 while -0.5
        // stays -0.5; NaN and infinities fall through to Double.toString.
        if (v == Math.rint(v) && !Double.isInfinite(v)) return Long.toString((long) v);
        return Double.toString(v);
    }

    /**
     * Колбэк на запрос о нейроне, которого нет в графе. Возвращает готовую
     * строку ответа, либо null, если ответить нечем (тогда выводится
     * «не найден»).
     */
    public interface QueryHook { String answer(String name); }
}
