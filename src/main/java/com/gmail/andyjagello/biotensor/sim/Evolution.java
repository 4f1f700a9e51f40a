/*
 * Evolves Heraclitus programs for the two-sided battle: each genome is a list of link statements
 * that render as source lines and feed BattleSim. A population is seeded with random or
 * fromSource, scored by evaluatePaired (which pairs genomes into single battles through
 * battleScores), then replaced by nextGeneration, which keeps the top scorers and fills the rest
 * with mutate(crossover(...)). Statement endpoints come from two fixed name pools, built once in
 * the static initializer from BattleSim's sensors and organs plus interneurone and hidden names.
 * evaluatePaired must run before nextGeneration, because the ranking reads the fitness it writes.
 */
package com.gmail.andyjagello.biotensor.sim;

import com.gmail.andyjagello.biotensor.heraclitus.Ast;
import com.gmail.andyjagello.biotensor.heraclitus.Interpreter;
import com.gmail.andyjagello.biotensor.heraclitus.Lexer;
import com.gmail.andyjagello.biotensor.heraclitus.Parser;
import com.gmail.andyjagello.biotensor.heraclitus.SemanticGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Genome = program text (list of Heraclitus statements). Mutation edits
 * statements; crossover splices two programs; fitness = battle score in
 * two-sided BattleSim. Pure logic — no libGDX.
 */
public class Evolution {

    /** One Heraclitus statement: ~Name(from,to,w) or ~(from,to,w). */
    public static class Stmt {
        /**
         * When non-null, toLine prints the named ~Name(...) form; otherwise it prints the
         * anonymous ~(...) form.
         */
        public String name; // null for anonymous
        public String from, to;
        public double w;

        public Stmt(String name, String from, String to, double w) {
            this.name = name;
            this.from = from;
            this.to = to;
            this.w = w;
        }

        /**
         * Genome.copy and crossover use this so that new genomes never share Stmt objects, which
         * mutate edits in place.
         */
        public Stmt copy() {
            return new Stmt(name, from, to, w);
        }

        public String toLine() {
            // Locale.US keeps '.' as the decimal separator whatever the default locale is;
            // rounding to two places means text written from weight 0.456 reads 0.46.
            String ws = String.format(Locale.US, "%.2f", w);
            return name != null
                    ? "~" + name + "(" + from + ", " + to + ", " + ws + ")."
                    : "~(" + from + ", " + to + ", " + ws + ").";
        }
    }

    public static class Genome {
        public final List<Stmt> stmts = new ArrayList<Stmt>();
        /**
         * evaluatePaired zeroes and then accumulates this and wins, and nextGeneration sorts on
         * it.
         */
        public double fitness;      // battle score
        /** Sum of every battle score over the genome's life; evaluatePaired never resets it. */
        public double career;
        public int wins;
        public String label = "";

        /**
         * Deep-copies the statements; fitness, career, wins and label carry over to the copy.
         */
        public Genome copy() {
            Genome g = new Genome();
            for (Stmt s : stmts) g.stmts.add(s.copy());
            g.label = label;
            g.fitness = fitness;
            g.career = career;
            g.wins = wins;
            return g;
        }

        /**
         * Writes one statement per line, in list order; battleScores parses this text for each
         * fighter.
         */
        public String toSource() {
            StringBuilder sb = new StringBuilder();
            for (Stmt s : stmts) sb.append(s.toLine()).append('\n');
            return sb.toString();
        }
    }

    /** Interneurones (source → n* → organ) for hierarchical evolution. */
    private static final String[] INTER = {"n1", "n2", "n3", "n4"};
    /** Hidden layer — evolution can grow chains source → h* → organ. */
    private static final String[] HIDDEN = {"h1", "h2", "h3", "h4", "h5", "h6"};
    private static final String[] FROM_POOL;
    private static final String[] TO_POOL;

    static {
        // Order: source, the battle sensors, the interneurones, then the hidden nodes; randomStmt
        // and mutate op 2 draw uniformly from it.
        List<String> f = new ArrayList<String>();
        f.add("source");
        Collections.addAll(f, BattleSim.BATTLE_SENSORS);
        Collections.addAll(f, INTER);
        Collections.addAll(f, HIDDEN);
        FROM_POOL = f.toArray(new String[0]);

        // Order: the organs, four engine names, then the interneurones and hidden nodes; because
        // those inner names are in both pools, chains through them can form.
        List<String> t = new ArrayList<String>();
        Collections.addAll(t, BattleSim.ORGANS);
        Collections.addAll(t, new String[]{"engine_left", "engine_right", "engine_up", "engine_down"});
        Collections.addAll(t, INTER);
        Collections.addAll(t, HIDDEN);
        TO_POOL = t.toArray(new String[0]);
    }

    // ── genome ↔ source ─────────────────────────────────────────────

    public static Genome fromSource(String src) {
        // Any exception from lexing, parsing or running is swallowed, so bad text gives a genome
        // with no statements instead of an error.
        Genome g = new Genome();
        try {
            SemanticGraph sg = new SemanticGraph();
            Interpreter it = new Interpreter(sg);
            it.run(new Parser(new Lexer(src).tokenize()).parseProgram());
            // Each link of the evaluated graph becomes one statement and keeps its name, so named
            // links print back in the ~Name(...) form.
            for (SemanticGraph.Link l : sg.links()) {
                g.stmts.add(new Stmt(l.name, l.from, l.to, l.weight));
            }
        } catch (Exception e) {
            // malformed → empty genome
        }
        return g;
    }

    // ── random program ──────────────────────────────────────────────

    public static Genome random(Random rnd) {
        Genome g = new Genome();
        // nextInt(6) yields 0..5, so 6..11 statements.
        int n = 6 + rnd.nextInt(6);   // 6..11 statements
        for (int i = 0; i < n; i++) g.stmts.add(randomStmt(rnd));
        // Sometimes add a chain sensor → h* → organ.
        if (rnd.nextDouble() < 0.35) {
            String h = HIDDEN[rnd.nextInt(HIDDEN.length)];
            String sensor = BattleSim.BATTLE_SENSORS[rnd.nextInt(BattleSim.BATTLE_SENSORS.length)];
            String organ = BattleSim.ORGANS[rnd.nextInt(BattleSim.ORGANS.length)];
            g.stmts.add(new Stmt(null, sensor, h, 0.5 + rnd.nextDouble() * 0.5));
            g.stmts.add(new Stmt(null, h, organ, 0.5 + rnd.nextDouble() * 0.5));
        }
        return g;
    }

    private static Stmt randomStmt(Random rnd) {
        String from = FROM_POOL[rnd.nextInt(FROM_POOL.length)];
        String to = TO_POOL[rnd.nextInt(TO_POOL.length)];
        // random sign, magnitude 0.3..1.0
        double w = (rnd.nextInt(2) == 0 ? 1 : -1) * (0.3 + rnd.nextDouble() * 0.7);
        return new Stmt(null, from, to, w);
    }

    // ── cognitive operators (the system designs itself) ─────────────

    /**
     * Mutate: tweak a random statement's weight/connection, sometimes add
     * a sensor→strike axon. rate ∈ [0,1]; higher = more changes.
     */
    public static Genome mutate(Genome src, Random rnd, double rate) {
        // Works on a deep copy, so the parent, often an elite already placed in the next
        // population, stays unchanged.
        Genome g = src.copy();
        for (Stmt s : g.stmts) {
            // Each statement is picked independently with probability rate, then gets one of eight
            // uniformly chosen ops; with rate 0 nothing changes here, and the growth, reflex and
            // prune steps below are also disabled, since nextDouble is never below 0.
            if (rnd.nextDouble() < rate) {
                int op = rnd.nextInt(8);
                // Op 0 nudges the weight by up to ±0.15 and clamps it: 0.95 + 0.12 = 1.07 becomes
                // 1.0.
                if (op == 0) s.w = clampW(s.w + (rnd.nextDouble() - 0.5) * 0.3);
                else if (op == 1) s.w = -s.w;
                else if (op == 2) s.from = FROM_POOL[rnd.nextInt(FROM_POOL.length)];
                else if (op == 3) s.to = TO_POOL[rnd.nextInt(TO_POOL.length)];
                else if (op == 4) s.w = pick(new double[]{-0.1, -0.3, -0.5, -0.6, -0.8, -0.9}, rnd);
                else if (op == 5) s.from = swapClock(s.from);
                else if (op == 6) s.from = permDir(s.from, rnd);  // enemy-geometry rotation
                else if (op == 7 && canRedirectToHidden(s)) s.to = HIDDEN[rnd.nextInt(HIDDEN.length)];
            }
        }
        // Occasionally grow a hidden layer: split an axon source→organ
        // into source→h* and h*→organ — hierarchy from chaos.
        if (rnd.nextDouble() < rate * 0.35 && !g.stmts.isEmpty() && g.stmts.size() < 26) {
            int i = rnd.nextInt(g.stmts.size());
            Stmt s = g.stmts.get(i);
            String h = HIDDEN[rnd.nextInt(HIDDEN.length)];
            // Each half gets the old weight times 0.8..1.4, clamped: w = 0.9 times 1.3 = 1.17
            // becomes 1.0. The chosen h may already appear in other statements, so the split can
            // join existing chains.
            double w1 = clampW(s.w * (0.8 + rnd.nextDouble() * 0.6));
            double w2 = clampW(s.w * (0.8 + rnd.nextDouble() * 0.6));
            g.stmts.set(i, new Stmt(null, s.from, h, w1));
            g.stmts.add(new Stmt(null, h, s.to, w2));
        }
        // occasionally wire a fresh reflex: sense → random strike organ
        if (rnd.nextDouble() < rate && g.stmts.size() < 26) {
            int k = rnd.nextInt(BattleSim.TENTACLES);
            g.stmts.add(new Stmt(null, "sense_enemy_dist", "strike_" + k, 1.0));
            // the strike is also driven by one of the two clock phases,
            // with a negative bias from source
            g.stmts.add(new Stmt(null, rnd.nextBoolean() ? "sense_clock" : "sense_clock_b",
                    "strike_" + k, 1.0));
            g.stmts.add(new Stmt(null, "source", "strike_" + k, pick(new double[]{-0.8, -0.6, -0.5}, rnd)));
        }
        // occasionally prune
        if (rnd.nextDouble() < rate * 0.7 && g.stmts.size() > 4) {
            g.stmts.remove(rnd.nextInt(g.stmts.size()));
        }
        return g;
    }

    /** May s.to be redirected into the hidden layer? */
    private static boolean canRedirectToHidden(Stmt s) {
        // True for any target outside the strike_ and engine_ names, such as n2, h5 or other
        // organs.
        return !s.to.startsWith("strike_") && !s.to.startsWith("engine_");
    }

    private static double pick(double[] arr, Random rnd) { return arr[rnd.nextInt(arr.length)]; }

    // ── games of the body ───────────────────────────────────────────
    // An organism can sense its own phase (sense_clock / sense_clock_b).

    private static String swapClock(String s) {
        if ("sense_clock".equals(s)) return "sense_clock_b";
        if ("sense_clock_b".equals(s)) return "sense_clock";
        return s;
    }

    /**
     * Re-point a relative enemy-direction sense to a random direction
     * (left/right/up/down); other senses are returned unchanged.
     */
    private static String permDir(String s, Random rnd) {
        String[] dirs = {"sense_enemy_left", "sense_enemy_right", "sense_enemy_up", "sense_enemy_down"};
        // Only the four listed senses are re-pointed, and the draw may return the same direction.
        for (String d : dirs) if (d.equals(s)) return dirs[rnd.nextInt(dirs.length)];
        return s;
    }

    /** Crossover: prefix of a + suffix of b. */
    public static Genome crossover(Genome a, Genome b, Random rnd) {
        Genome g = new Genome();
        // Cut points: pa is 0..size-1, so the prefix never includes a's last statement; pb is
        // 0..size-1, so a non-empty b always contributes at least its last statement. Example: a
        // has 5 and b has 4, with pa=2 and pb=3, giving a0, a1, b3.
        int pa = a.stmts.isEmpty() ? 0 : rnd.nextInt(a.stmts.size());
        int pb = b.stmts.isEmpty() ? 0 : rnd.nextInt(b.stmts.size());
        for (int i = 0; i < pa; i++) g.stmts.add(a.stmts.get(i).copy());
        for (int i = pb; i < b.stmts.size(); i++) g.stmts.add(b.stmts.get(i).copy());
        // Reached only when pa is 0 and b is empty.
        if (g.stmts.isEmpty()) g.stmts.add(randomStmt(rnd));
        return g;
    }

    private static double clampW(double w) { return w < -1 ? -1 : w > 1 ? 1 : w; }

    // ── parse → Program for the live policy hook ─────────────────────

    public static Ast.Program parseOrNull(String src) {
        // Null marks unparsable source; battleScores passes it on unchanged as the fighter's
        // program.
        try {
            return new Parser(new Lexer(src).tokenize()).parseProgram();
        } catch (Exception e) {
            return null;
        }
    }

    // ── fitness: paired battle ───────────────────────────────────────

    /**
     * Score for program a vs program b: winner +100 (draw +50), energy
     * difference, plus hits*6 − misses*2 − blocked. Returns [scoreA, scoreB].
     */
    public static double[] battleScores(String srcA, String srcB, double seconds) {
        BattleSim.FighterSpec sa = new BattleSim.FighterSpec();
        sa.name = "A";
        sa.program = parseOrNull(srcA);
        BattleSim.FighterSpec sb = new BattleSim.FighterSpec();
        sb.name = "B";
        sb.program = parseOrNull(srcB);
        BattleSim.BattleLog log = new BattleSim(sa, sb, seconds).run();
        // A log with no frames scores both sides 0.
        if (log.frames.isEmpty()) return new double[]{0, 0};
        BattleSim.Frame last = log.frames.get(log.frames.size() - 1);
        // Per the branches, winner 0 means A, 1 means B and -1 a draw. Example: A wins with energy
        // 0.8 vs 0.3, 4 hits, 2 misses and 1 blocked, giving 100 + 0.5 + 24 - 4 - 1 = 119.5. B's
        // score mirrors this with its own counters, and the energy term has the opposite sign.
        double a = (log.winner == 0 ? 100.0 : (log.winner == -1 ? 50 : 0))
                + (last.aEnergy - last.bEnergy)
                + (last.aHits * 6 - last.aMisses * 2 - last.aBlocked);
        double b = (log.winner == 1 ? 100.0 : (log.winner == -1 ? 50 : 0))
                + (last.bEnergy - last.aEnergy)
                + (last.bHits * 6 - last.bMisses * 2 - last.bBlocked);
        return new double[]{a, b};
    }

    /**
     * Evaluate a whole population in random pairs. Sets each genome's
     * fitness to its score from its battle, adds that score to its career
     * and counts its wins.
     */
    public static void evaluatePaired(List<Genome> pop, Random rnd, double seconds) {
        // Reset first, since the loop adds with += and would otherwise stack onto the previous
        // generation's values.
        for (Genome g : pop) {
            g.fitness = 0;
            g.wins = 0;
        }
        List<Integer> idx = new ArrayList<Integer>();
        for (int i = 0; i < pop.size(); i++) idx.add(i);
        Collections.shuffle(idx, rnd);
        // pair adjacent in shuffled order (each genome battles at most once)
        for (int i = 0; i + 1 < idx.size(); i += 2) {
            Genome a = pop.get(idx.get(i));
            Genome b = pop.get(idx.get(i + 1));
            double[] sc = battleScores(a.toSource(), b.toSource(), seconds);
            a.fitness += sc[0];
            b.fitness += sc[1];
            a.career += sc[0];
            b.career += sc[1];
            if (sc[0] > sc[1]) a.wins++;
            else if (sc[1] > sc[0]) b.wins++;
        }
    }

    // ── one generation ───────────────────────────────────────────────

    /** Build next population: elites kept, rest = mutated crossover. */
    public static List<Genome> nextGeneration(List<Genome> pop, Random rnd, double mutRate, double eliteFrac) {
        List<Genome> sorted = new ArrayList<Genome>(pop);
        // Sorted by descending fitness; List.sort is stable, so equal scores keep population
        // order.
        sorted.sort((x, y) -> Double.compare(y.fitness, x.fitness));
        // At least two elites, so the population needs two or more genomes or sorted.get(1) fails.
        // Example: 20 genomes at 0.1 give 2 elites; 50 at 0.2 give 10.
        int eliteN = Math.max(2, (int) (pop.size() * eliteFrac));
        List<Genome> next = new ArrayList<Genome>();
        for (int i = 0; i < eliteN; i++) next.add(sorted.get(i).copy());
        while (next.size() < pop.size()) {
            // Parents are drawn only from indices below eliteN, the elite copies at the front of
            // next, never from children made in this loop.
            Genome p1 = next.get(rnd.nextInt(eliteN));
            Genome p2 = next.get(rnd.nextInt(eliteN));
            // Redraws only once, so p1 and p2 can still be the same genome, which then crosses
            // with itself.
            if (p1 == p2) p2 = next.get(rnd.nextInt(eliteN));
            // crossover builds a fresh Genome, so children start with fitness 0, no wins and an
            // empty label.
            Genome child = mutate(crossover(p1, p2, rnd), rnd, mutRate);
            next.add(child);
        }
        return next;
    }
}
