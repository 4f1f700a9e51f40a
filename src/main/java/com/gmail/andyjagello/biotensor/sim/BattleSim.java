/*
 * Runs a fixed-step battle between two fighters, each driven by its own NetSim network wired from
 * a program's semantic graph. Every step, the code first writes sensor signals from the geometry,
 * then steps both networks. After that, advance turns organ and engine outputs into strikes, coil,
 * motion and energy changes. It then recomputes tentacle tips and resolves body ramming and tip
 * hits. run repeats steps until a fighter's energy reaches zero or the time limit passes,
 * recording every second step into a BattleLog. finalize then decides the winner. The shared time
 * and stepIndex advance only through run and step, so one BattleSim is meant for a single run.
 */
package com.gmail.andyjagello.biotensor.sim;

import com.badlogic.gdx.math.Vector2;
import com.gmail.andyjagello.biotensor.heraclitus.Ast;
import com.gmail.andyjagello.biotensor.heraclitus.Interpreter;
import com.gmail.andyjagello.biotensor.heraclitus.SemanticGraph;
import com.gmail.andyjagello.biotensor.view.Palette;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Бой двух биосемантических агентов: 2D-арена, двигатели, тентакли,
 * защита, энергия, попадания и лог событий.
 */
public class BattleSim {

    // ===== Параметры боя (тюнинг) =====
    /** Порог «мышца сработала» для дискретных органов (strike/guard/reach). */
    public static final double ORGAN_THRESHOLD = 0.45;
    /** Радиус арены — выход за него бьёт по энергии. */
    public static final double ARENA_RADIUS = 900;
    /** Радиус корпуса — для нанесения удара и контакта. */
    public static final double BODY_RADIUS = 110;
    /** Множитель длины щупальца при включённом reach. */
    public static final double REACH_MULT = 1.5;
    /** Жёсткий таймаут боя, сек. */
    public static final double BATTLE_SECONDS = 150;
    /** Шаг симуляции. */
    public static final double DT = 1.0 / 60.0;
    /** Число щупальцев бойца в бою. */
    public static final int TENTACLES = 8;

    /**
     * Seconds a damage flash lasts; damage sets it only for amounts of at least 1, so both full
     * and guarded strikes flash while per-step ram damage does not.
     */
    public static final double FLASH_TIME = 0.9;

    // ===== Стоимость действий =====
    public static final double STRIKE_PULSE = 1.6;   // длительность удара, сек
    /**
     * Energy paid when a strike pulse starts; advance also requires at least this much energy
     * before a strike may start.
     */
    public static final double COST_STRIKE_EACH = 3.0;
    public static final double DMG_STRIKE = 5.0;
    public static final double DMG_STRIKE_GUARDED = 1.0; // закрытый защитой: удар смягчается
    /**
     * Per-second costs are multiplied by dt; the engine cost scales with the sum of all four
     * engine signals, so all four at 1 costs 1.4 per second.
     */
    public static final double COST_ENGINES_PER_S = 0.35;
    public static final double COST_GUARD_PER_S = 0.9;
    public static final double COST_REACH_PER_S = 1.0;
    /**
     * At DT this is 0.05 per step to each fighter while the bodies overlap.
     */
    public static final double DMG_RAM_PER_S = 3.0;      // таран корпусом
    public static final double DMG_WALL_PER_S = 4.0;     // касание стены
    /**
     * Rest regeneration applies only when engines sum below 0.1, guard and reach are off, and more
     * than 2 s have passed since damage; otherwise the busy rate applies.
     */
    public static final double REGEN_REST = 4.0;
    public static final double REGEN_BUSY = 2.5;

    // ===== Сенсоры боя (кроме source) =====
    public static final String[] BATTLE_SENSORS = {
            "sense_enemy_left", "sense_enemy_right", "sense_enemy_up", "sense_enemy_down",
            "sense_enemy_dist", "sense_enemy_striking", "sense_enemy_guarding",
            "sense_enemy_energy_low",
            "sense_enemy_pressure",                 // доля щупалец врага в атаке (сейчас)
            "sense_enemy_orbit_cw", "sense_enemy_orbit_ccw", // враг заходит по часовой/против
            "sense_self_energy", "sense_self_energy_low", "sense_self_speed",
            "sense_hit", "sense_contact_body", "sense_contact_tentacle",
            "sense_wall_left", "sense_wall_right", "sense_wall_up", "sense_wall_down",
            "sense_clock", "sense_clock_b"          // таймеры в противофазе
    };

    // ===== Действия (дискретные органы) =====
    public static final String[] ORGANS = {
            "strike_0", "strike_1", "strike_2", "strike_3", "strike_4", "strike_5",
            "strike_6", "strike_7", "guard", "reach"
    };

    /** Имя щупальца для лога по его номеру. */
    public static String tentacleName(int k) {
        return "щупальце #" + k;
    }

    /** Внешнее описание бойца для матчапа. */
    public static class FighterSpec {
        /**
         * Used in every log line for this fighter.
         */
        public String name = "fighter";
        public Ast.Program program;
        /**
         * When null, makeFighter falls back to the first default palette.
         */
        public Palette palette;
    }

    /** Живое состояние бойца внутри боя. */
    public static class Fighter {
        public final String name;
        public final Palette palette;
        /**
         * Each fighter owns its own network; updateSensors writes its inputs and advance reads its
         * organ and engine outputs.
         */
        public final NetSim net = new NetSim();

        /**
         * Coordinates are centred on the arena origin; energy is kept within 0..100 by clamping in
         * advance and damage.
         */
        public double x, y;
        public double vx, vy;
        public double energy = 100;

        /**
         * The Vector2 objects are allocated once and overwritten in place every step by
         * computeTips, after movement, then read by resolveStrikes in the same step.
         */
        public final Vector2[] tips = new Vector2[TENTACLES];
        /** Оставшееся время удара (сек.) по каждому щупальцу; >0 — удар идёт. */
        public final double[] pulse = new double[TENTACLES];
        /** Удар щупальца в текущем пульсе уже засчитан. */
        public final boolean[] applied = new boolean[TENTACLES];
        /**
         * Previous strike signal per tentacle, used for rising-edge detection so a signal held
         * above the threshold starts only one strike.
         */
        private final double[] strikePrev = new double[TENTACLES];

        /** Свёрнутость щупалец при защите (0..1). */
        public double coil;
        /** Оставшееся время отметки о полученном уроне (>0 — недавно задет). */
        public double hitPulse;
        /** Вспышка от урона: оставшееся время и сила (урон). */
        public double flash, flashPow;
        /** Счётчики своих ударов: попадания, смягчённые защитой, промахи. */
        public int hits, blocked, misses;
        /**
         * Counts accepted strike starts, i.e. those that passed the edge, pulse and energy gates
         * and paid the cost.
         */
        public int strikesStarted;

        /** Время с последнего урона (удар, таран, стена); регенерация в покое ждёт окна после урона. */
        public double sinceDamage = 99;
        /** Часы бойца (сек.) для меандра sense_clock. */
        public double clockT;

        Fighter(String name, Palette palette) {
            this.name = name;
            this.palette = palette;
            for (int i = 0; i < TENTACLES; i++) tips[i] = new Vector2();
        }

        /**
         * guard and reach read the live network signal on every call, so they change only after
         * net.step and stay consistent within advance and collisions.
         */
        public boolean guard() { return net.getSignal("guard") > ORGAN_THRESHOLD; }
        public boolean reach() { return net.getSignal("reach") > ORGAN_THRESHOLD; }
        /**
         * Gives 420, or 630 with reach; it feeds only the sense_contact_tentacle sensor, not the
         * drawn geometry in tendrilPoint.
         */
        public double reachLenCompat() {
            return 420.0 * (reach() ? REACH_MULT : 1);
        }
        /** Огибающая пульса 0..1 синусоидой (0 — покой, >0 — удар). */
        public double env(int k) {
            if (pulse[k] <= 0) return 0;
            double p = 1 - pulse[k] / STRIKE_PULSE;
            if (p < 0) p = 0; else if (p > 1) p = 1;
            return Math.sin(Math.PI * p);
        }
        /**
         * Counts tentacles with a running pulse; the sensors use it for the enemy striking and
         * pressure signals.
         */
        public int activeStrikes() {
            int n = 0;
            for (int k = 0; k < TENTACLES; k++) if (pulse[k] > 0) n++;
            return n;
        }
    }

    /** Кадр записи боя для воспроизведения (позиции + семантика). */
    public static class Frame {
        /**
         * Snapshot filled by record, with the a fields from the first fighter and b fields from
         * the second; pulses hold env values, not remaining time.
         */
        public float ax, ay, bx, by;
        public float aEnergy, bEnergy;
        public float[] aPulse = new float[TENTACLES], bPulse = new float[TENTACLES];
        public float aCoil, bCoil;
        public boolean aGuard, bGuard, aReach, bReach;
        public float aFlash, bFlash, aFlashPow, bFlashPow;
        public int aHits, bHits, aBlocked, bBlocked, aMisses, bMisses;
        public int aStrikes, bStrikes;
        /**
         * Threshold 220 equals twice BODY_RADIUS, the same distance used by sense_contact_body.
         */
        public boolean contact; // тела соприкасаются
    }

    /** Итог и история записи боя. winner: 0 = первый, 1 = второй, -1 = ничья. */
    public static class BattleLog {
        public final List<Frame> frames = new ArrayList<>();
        public final List<String> events = new ArrayList<>();
        public double duration;
        /**
         * Stays -2 until finalize, which always replaces it with 0, 1 or -1.
         */
        public int winner = -2;
        public String winnerName;
    }

    private final Fighter fighterA;
    private final Fighter fighterB;
    private final double secondsLimit;

    /**
     * Advanced only by step, in DT increments; stepIndex counts steps for the recording cadence.
     */
    private double time = 0;
    private int stepIndex = 0;

    /**
     * A limit of -1 selects BATTLE_SECONDS in run.
     */
    public BattleSim(FighterSpec sa, FighterSpec sb) { this(sa, sb, -1); }

    /** seconds ≤ 0 — дефолт {@link #BATTLE_SECONDS}. */
    public BattleSim(FighterSpec sa, FighterSpec sb, double seconds) {
        this.secondsLimit = seconds;
        // Fighters start 1300 apart on the horizontal axis, inside the 900 arena radius.
        fighterA = makeFighter(sa, -650, 0);
        fighterB = makeFighter(sb, 650, 0);
    }

    public Fighter first() { return fighterA; }
    public Fighter second() { return fighterB; }

    /**
     * The constant source node is set before the genome links are added; each link's end nodes are
     * ensured before addLink. Organ nodes are then ensured so getSignal works even when the genome
     * never wires them, and battle sensors are marked as inputs because the simulation, not the
     * wiring, sets them.
     */
    private Fighter makeFighter(FighterSpec s, double x, double y) {
        Palette p = s.palette != null ? s.palette : Palette.defaults().get(0);
        Fighter f = new Fighter(s.name, p);
        f.x = x; f.y = y;
        f.net.setConstant("source", 1);
        if (s.program != null) {
            SemanticGraph g = new SemanticGraph();
            new Interpreter(g).run(s.program);
            for (SemanticGraph.Link l : g.links()) {
                f.net.ensureNode(l.from);
                f.net.ensureNode(l.to);
                f.net.addLink(l.from, l.to, l.weight);
            }
        }
        // Органы + сенсоры боя; сенсоры выставляет симуляция, а не проводка генома.
        for (String organ : ORGANS) f.net.ensureNode(organ);
        for (String sen : BATTLE_SENSORS) f.net.markInput(sen);
        return f;
    }

    // ===== Утилиты =====
    /** Кратчайшая угловая разность target − cur, в [−π, π]. */
    public static double shortestDiff(double target, double cur) {
        double d = target - cur;
        while (d > Math.PI) d -= 2 * Math.PI;
        while (d < -Math.PI) d += 2 * Math.PI;
        return d;
    }

    // ===== Геометрия =====
    /**
     * Параметризованный сэмплинг пути щупальца: s∈[0,1] вдоль мышцы, t — анимация.
     * При pulseVis>0 — удар: щупальце поворачивает в сторону цели и вытягивается к ней.
     */
    public static void tendrilPoint(Vector2 out, double x, double y, int k, double s,
                                    double t, boolean mirrored, double pulseVis,
                                    double coil, boolean reach, double tx, double ty) {
        double dx = tx - x, dy = ty - y;
        double h = Math.hypot(dx, dy);
        // The floor only keeps h positive; h scales the strike length below.
        if (h < 1e-6) h = 1e-6;
        double tgtAng = Math.atan2(dy, dx);

        // Spreads the eight tentacles every π/4; the unmirrored fighter is rotated by 1.1 rad so
        // the two bodies look different.
        double baseAng = k * Math.PI * 2 / TENTACLES + (mirrored ? 0 : 1.1);
        // Idle length swings between 295 and 385, times 1.5 with reach; full coil then cuts it to
        // 45%.
        double len = (340 + 45 * Math.sin(t * 0.9 + k * 1.7)) * (reach ? REACH_MULT : 1);
        len *= 1 - 0.55 * coil;

        // The coil term grows with s, so a guarding tentacle curls more toward its tip.
        double ang = baseAng + 0.15 * Math.sin(t * 0.35 + k) + coil * (3.2 * s + 0.6 * Math.sin(t * 1.2 + k));

        // Wave amplitude is 26 when relaxed and up to 78 fully coiled; a strike flattens it to 10.
        double waveAmp = 26 * (1 + 2 * coil);
        if (pulseVis > 0.001) {
            // Удар: поворот к цели (до 0.9 от разницы), вытягивание на 35..110% расстояния.
            double rel = shortestDiff(baseAng, tgtAng);
            double targetDir = tgtAng + rel * 0.15;
            ang += shortestDiff(targetDir, ang) * (0.9 * pulseVis);
            // Example: h=500 and pulseVis=1 give 550, inside the 160..700 clamp; with reach this
            // becomes 825, still under the 980 cap.
            double strike = h * (0.35 + 0.75 * pulseVis);
            if (strike < 160) strike = 160;
            if (strike > 700) strike = 700;
            len = strike * (reach ? REACH_MULT : 1);
            if (len > 980) len = 980;
            waveAmp = 10;
        }

        // Multiplying the wave by s keeps the base at the body centre; the wave offsets
        // perpendicular to ang.
        double radial = len * s;
        double wave = waveAmp * Math.sin(s * 4.5 - t * 1.1 + k * 1.3) * s;
        out.set((float) (x + Math.cos(ang) * radial - Math.sin(ang) * wave),
                (float) (y + Math.sin(ang) * radial + Math.cos(ang) * wave));
    }

    /** Пересчёт кончиков. env/время — на момент вызова (ПОСЛЕ advance). */
    private void computeTips(Fighter f, boolean mirrored, double tx, double ty) {
        // s=1 samples the tip; the first fighter is drawn mirrored and aims at the second, and the
        // reverse.
        for (int k = 0; k < TENTACLES; k++) {
            tendrilPoint(f.tips[k], f.x, f.y, k, 1, time, mirrored, f.env(k),
                    f.coil, f.reach(), tx, ty);
        }
    }

    // ===== Главный цикл =====
    public BattleLog run() {
        BattleLog log = new BattleLog();
        // With the default limit the loop runs about 9000 steps, and recording every second step
        // gives 30 frames per simulated second.
        double limit = secondsLimit > 0 ? secondsLimit : BATTLE_SECONDS;
        log.events.add("00:00 бой начался: " + fighterA.name + " против " + fighterB.name);
        while (time < limit) {
            step(log, DT);
            stepIndex++;
            if (stepIndex % 2 == 0) record(log); // запись каждого второго шага
            // The knockout check comes after recording, so a knockout on an odd step leaves its
            // last state unrecorded.
            if (fighterA.energy <= 0 || fighterB.energy <= 0) break;
        }
        finalize(log);
        return log;
    }

    /**
     * Order matters: a double knockout is checked first, then single knockouts, then a timeout
     * draw when energies differ by under 0.5 (40.3 vs 40.0 is a draw), and only then the higher
     * energy wins.
     */
    private void finalize(BattleLog log) {
        log.duration = time;
        if (fighterA.energy <= 0 && fighterB.energy <= 0) {
            log.winner = -1;
            log.events.add(fmtTime() + " обоюдный нокаут: ничья");
        } else if (fighterB.energy <= 0) {
            log.winner = 0; log.winnerName = fighterA.name;
            log.events.add(fmtTime() + " нокаут: " + fighterB.name + " обесточен. Победа " + fighterA.name);
        } else if (fighterA.energy <= 0) {
            log.winner = 1; log.winnerName = fighterB.name;
            log.events.add(fmtTime() + " нокаут: " + fighterA.name + " обесточен. Победа " + fighterB.name);
        } else if (Math.abs(fighterA.energy - fighterB.energy) < 0.5) {
            log.winner = -1;
            log.events.add(fmtTime() + " время вышло: ничья по энергии");
        } else if (fighterA.energy > fighterB.energy) {
            log.winner = 0; log.winnerName = fighterA.name;
            log.events.add(fmtTime() + " время вышло: победа " + fighterA.name + " по энергии");
        } else {
            log.winner = 1; log.winnerName = fighterB.name;
            log.events.add(fmtTime() + " время вышло: победа " + fighterB.name + " по энергии");
        }
    }

    private String fmtTime() {
        // Both parts are truncated, so time 75.9 prints as 01:15.
        return String.format(Locale.US, "%02d:%02d", (int) (time / 60), (int) (time % 60));
    }

    private void record(BattleLog log) {
        Frame fr = new Frame();
        fr.ax = (float) fighterA.x; fr.ay = (float) fighterA.y;
        fr.bx = (float) fighterB.x; fr.by = (float) fighterB.y;
        fr.aEnergy = (float) fighterA.energy; fr.bEnergy = (float) fighterB.energy;
        for (int k = 0; k < TENTACLES; k++) {
            fr.aPulse[k] = (float) fighterA.env(k);
            fr.bPulse[k] = (float) fighterB.env(k);
        }
        fr.aCoil = (float) fighterA.coil; fr.bCoil = (float) fighterB.coil;
        fr.aGuard = fighterA.guard(); fr.bGuard = fighterB.guard();
        fr.aReach = fighterA.reach(); fr.bReach = fighterB.reach();
        fr.aFlash = (float) fighterA.flash; fr.bFlash = (float) fighterB.flash;
        fr.aFlashPow = (float) fighterA.flashPow; fr.bFlashPow = (float) fighterB.flashPow;
        fr.aHits = fighterA.hits; fr.bHits = fighterB.hits;
        fr.aBlocked = fighterA.blocked; fr.bBlocked = fighterB.blocked;
        fr.aMisses = fighterA.misses; fr.bMisses = fighterB.misses;
        fr.aStrikes = fighterA.strikesStarted; fr.bStrikes = fighterB.strikesStarted;
        fr.contact = Math.hypot(fighterB.x - fighterA.x, fighterB.y - fighterA.y) < BODY_RADIUS * 2;
        log.frames.add(fr);
    }

    /**
     * Both fighters' sensors read positions from the previous step before either moves, and both
     * networks step before either advances, so neither sees the other's current-step action. Tips
     * are computed after movement so collisions test current positions.
     */
    private void step(BattleLog log, double dt) {
        time += dt;
        updateSensors(fighterA, fighterB);
        updateSensors(fighterB, fighterA);

        fighterA.net.step((float) dt);
        fighterB.net.step((float) dt);

        advance(fighterA, dt, log);
        advance(fighterB, dt, log);

        computeTips(fighterA, true, fighterB.x, fighterB.y);
        computeTips(fighterB, false, fighterA.x, fighterA.y);

        collisions(log, dt);
    }

    /**
     * f is the sensing fighter and e its enemy; every value is written into f's network.
     */
    private void updateSensors(Fighter f, Fighter e) {
        double dx = e.x - f.x, dy = e.y - f.y;
        double dist = Math.hypot(dx, dy);
        if (dist < 1e-6) dist = 1e-6;
        double ux = dx / dist, uy = dy / dist;
        // Вблизи направление на врага приглушено расстоянием.
        double damp = Math.min(1, dist / 400);
        f.net.setSignal("sense_enemy_right", Math.max(0, ux) * damp);
        f.net.setSignal("sense_enemy_left", Math.max(0, -ux) * damp);
        f.net.setSignal("sense_enemy_up", Math.max(0, uy) * damp);
        f.net.setSignal("sense_enemy_down", Math.max(0, -uy) * damp);
        // Gives 1 at 300 or closer and 0 at 800 or farther; 550 gives 0.5.
        f.net.setSignal("sense_enemy_dist", clamp01((800 - dist) / 500));
        boolean eStriking = e.activeStrikes() > 0;
        f.net.setSignal("sense_enemy_striking", eStriking ? 1 : 0);
        // Fraction of tentacles striking, e.g. 4 of 8 gives 0.5.
        f.net.setSignal("sense_enemy_pressure", e.activeStrikes() / (double) TENTACLES);
        f.net.setSignal("sense_enemy_guarding", e.guard() ? 1 : 0);
        f.net.setSignal("sense_enemy_energy_low", e.energy < 30 ? 1 : 0);
        // Тангенциальная скорость врага вдоль направления (uy, −ux).
        double cwX = uy, cwY = -ux;
        double dotCw = (e.vx * cwX + e.vy * cwY) / 70;
        f.net.setSignal("sense_enemy_orbit_cw", clamp01(dotCw));
        f.net.setSignal("sense_enemy_orbit_ccw", clamp01(-dotCw));
        f.net.setSignal("sense_self_energy", f.energy / 100);
        f.net.setSignal("sense_self_energy_low", f.energy < 30 ? 1 : 0);
        // Saturates at speed 120.
        f.net.setSignal("sense_self_speed", clamp01(Math.hypot(f.vx, f.vy) / 120));
        f.net.setSignal("sense_hit", f.hitPulse > 0 ? 1 : 0);
        f.net.setSignal("sense_contact_body", dist < BODY_RADIUS * 2 ? 1 : 0);
        f.net.setSignal("sense_contact_tentacle", dist < f.reachLenCompat() ? 1 : 0);
        // Walls are sensed per axis within 150 of ±ARENA_RADIUS, while the wall penalty in advance
        // uses the circular radius.
        f.net.setSignal("sense_wall_right", ARENA_RADIUS - f.x < 150 ? 1 : 0);
        f.net.setSignal("sense_wall_left", f.x + ARENA_RADIUS < 150 ? 1 : 0);
        f.net.setSignal("sense_wall_up", ARENA_RADIUS - f.y < 150 ? 1 : 0);
        f.net.setSignal("sense_wall_down", f.y + ARENA_RADIUS < 150 ? 1 : 0);
        // Таймеры: меандр с периодом 2 с и его инверсия.
        f.clockT += DT;
        double clk = (f.clockT % 2.0) < 1.0 ? 1 : 0;
        f.net.setSignal("sense_clock", clk);
        f.net.setSignal("sense_clock_b", 1 - clk);
    }

    private void advance(Fighter f, double dt, BattleLog log) {
        // Удары — передний фронт выхода strike_k с гейтом «пульс отыграл + энергия».
        for (int k = 0; k < TENTACLES; k++) {
            double sig = f.net.getSignal("strike_" + k);
            // Example: a signal rising from 0.3 to 0.5 crosses the threshold, but a strike starts
            // only if that tentacle's pulse has ended and energy is at least 3.
            if (sig > ORGAN_THRESHOLD && f.strikePrev[k] <= ORGAN_THRESHOLD
                    && f.pulse[k] <= 0 && f.energy >= COST_STRIKE_EACH) {
                f.energy -= COST_STRIKE_EACH;
                f.pulse[k] = STRIKE_PULSE;
                // Clearing applied lets resolveStrikes count this pulse's hit once.
                f.applied[k] = false;
                f.strikesStarted++;
            }
            // strikePrev is updated even when a start was refused, so a signal held high through a
            // pulse must drop and rise again to strike anew.
            f.strikePrev[k] = sig;
            if (f.pulse[k] > 0) {
                f.pulse[k] -= dt;
                if (f.pulse[k] <= 0) {
                    f.pulse[k] = 0;
                    // A pulse that ends without touching the body counts as a miss.
                    if (!f.applied[k]) {
                        f.misses++;
                        log.events.add(fmtTime() + " " + f.name + ": "
                                + tentacleName(k) + " - промах");
                    }
                }
            }
        }
        // Сжатие щупалец плавно тянется к цели защиты, а не перещёлкивается мгновенно.
        double coilTarget = f.guard() ? 1 : 0;
        // Closes 3 per second of the gap, about 5% per step at DT.
        f.coil += (coilTarget - f.coil) * Math.min(1, dt * 3.0);
        // Timers may dip slightly below zero; every reader tests only for values above 0.
        if (f.hitPulse > 0) f.hitPulse -= dt;
        if (f.flash > 0) f.flash -= dt;
        f.sinceDamage += dt;

        // Двигатели: тяга по осям.
        double left = f.net.getSignal("engine_left");
        double right = f.net.getSignal("engine_right");
        double up = f.net.getSignal("engine_up");
        double down = f.net.getSignal("engine_down");
        // Guard scales thrust to 60%.
        double speedMul = f.guard() ? 0.6 : 1.0; // защита медленнее
        double thrust = 120;
        // Left minus right drives +x and down minus up drives +y, so opposing engines cancel.
        f.vx += (left - right) * thrust * dt * speedMul;
        f.vy += (down - up) * thrust * dt * speedMul;
        // Velocity keeps 60% per second regardless of step size; with one engine at 1 the steady
        // speed is about 234 per second.
        double damp = Math.pow(0.6, dt); // экспоненциальное трение
        f.vx *= damp;
        f.vy *= damp;
        f.x += f.vx * dt;
        f.y += f.vy * dt;

        double r = Math.hypot(f.x, f.y);
        // Position is projected back onto the circle and velocity is reversed at 30%. Wall damage
        // is 4 per second, about 0.067 per step; it bypasses damage, so it never flashes or sets
        // hitPulse, but it still resets sinceDamage.
        if (r > ARENA_RADIUS) {
            f.energy -= DMG_WALL_PER_S * dt;
            f.x *= ARENA_RADIUS / r;
            f.y *= ARENA_RADIUS / r;
            f.vx *= -0.3;
            f.vy *= -0.3;
            f.sinceDamage = 0;
        }

        // Расход энергии.
        double engSum = left + right + up + down;
        f.energy -= engSum * COST_ENGINES_PER_S * dt;
        if (f.guard()) f.energy -= COST_GUARD_PER_S * dt;
        if (f.reach()) f.energy -= COST_REACH_PER_S * dt;
        // Регенерация: быстрее в покое и вне окна после урона.
        boolean rest = engSum < 0.1 && !f.guard() && !f.reach() && f.sinceDamage > 2.0;
        f.energy += (rest ? REGEN_REST : REGEN_BUSY) * dt;
        // Clamping here can leave energy at exactly 0, which run treats as a knockout.
        f.energy = clamp(f.energy, 0, 100);
    }

    private void collisions(BattleLog log, double dt) {
        double dx = fighterB.x - fighterA.x, dy = fighterB.y - fighterA.y;
        double dist = Math.hypot(dx, dy);
        if (dist < 1e-6) dist = 1e-6;
        // Bodies overlap when their centres are closer than 220.
        if (dist < BODY_RADIUS * 2) {
            // Таран корпусами: урон обоим и расталкивание.
            damage(log, fighterA, DMG_RAM_PER_S * dt, null);
            damage(log, fighterB, DMG_RAM_PER_S * dt, null);
            // Each fighter moves half the overlap along the centre line, leaving them exactly 220
            // apart; at distance 200 each moves 10.
            double push = (BODY_RADIUS * 2 - dist) / 2;
            double nx = dx / dist, ny = dy / dist;
            fighterA.x -= nx * push; fighterA.y -= ny * push;
            fighterB.x += nx * push; fighterB.y += ny * push;
        }
        // The first fighter's strikes resolve before the second's, but both always run, so both
        // can be knocked out in the same step.
        resolveStrikes(log, fighterA, fighterB);
        resolveStrikes(log, fighterB, fighterA);
    }

    /** Попадание кончиков активных щупалец attacker по телу defender. */
    private void resolveStrikes(BattleLog log, Fighter att, Fighter def) {
        for (int k = 0; k < TENTACLES; k++) {
            if (att.pulse[k] <= 0 || att.applied[k]) continue; // не удар / уже учтён
            Vector2 tip = att.tips[k];
            if (Math.hypot(tip.x - def.x, tip.y - def.y) >= BODY_RADIUS) continue;
            att.applied[k] = true;
            if (def.guard()) {
                damage(log, def, DMG_STRIKE_GUARDED,
                        def.name + " скрутил щупальца: удар " + tentacleName(k)
                                + " от " + att.name + " смягчён (-" + fmt(DMG_STRIKE_GUARDED) + ")");
                att.blocked++;
            } else {
                damage(log, def, DMG_STRIKE,
                        att.name + ": " + tentacleName(k)
                                + " по корпусу " + def.name + " (-" + fmt(DMG_STRIKE) + ")");
                att.hits++;
            }
        }
    }

    /** event == null — событие в журнал не пишется. */
    private void damage(BattleLog log, Fighter f, double amount, String event) {
        // hitPulse of 0.5 s drives the sense_hit sensor, and resetting sinceDamage delays rest
        // regeneration for 2 s.
        f.energy = clamp(f.energy - amount, 0, 100);
        f.hitPulse = 0.5;
        f.sinceDamage = 0;
        if (amount >= 1) { // крупный урон — вспышка
            f.flash = FLASH_TIME;
            f.flashPow = amount;
        }
        if (event != null) log.events.add(fmtTime() + " " + event);
    }

    private static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    private static String fmt(double v) {
        // Rounds to a whole number for log text.
        return String.format(Locale.US, "%.0f", v);
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
