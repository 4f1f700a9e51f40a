/*
 * Holds all global game state in static fields: a persistent player profile plus session-only data
 * such as the network model and its views, the astrocyte, per-node capsules, rigs, graphs and
 * active tasks, and the last trace, battle and sandbox result. Profile accessors call
 * normalizeProfile first, so the profile and its collections are never null, and most mutators
 * then call persistProgress to save. persistProgress copies the in-memory completed set into the
 * profile before writing it. init must run first so that every showX method has a Game to switch
 * screens on. tickManualFlight is meant to run every frame, steering the astrocyte to its target
 * node through numbered phases and then applying one queued action.
 */
package com.gmail.andyjagello.biotensor;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.utils.Json;
import com.gmail.andyjagello.biotensor.heraclitus.SemanticGraph;
import com.gmail.andyjagello.biotensor.model.Astrocyte;
import com.gmail.andyjagello.biotensor.model.CapsuleState;
import com.gmail.andyjagello.biotensor.model.NetworkModel;
import com.gmail.andyjagello.biotensor.model.Neuron;
import com.gmail.andyjagello.biotensor.player.PlayerProfile;
import com.gmail.andyjagello.biotensor.player.PlayerStats;
import com.gmail.andyjagello.biotensor.player.ProfileStore;
import com.gmail.andyjagello.biotensor.screens.AstrocyteInteriorScreen;
import com.gmail.andyjagello.biotensor.screens.BattleScreen;
import com.gmail.andyjagello.biotensor.screens.BattleSetupScreen;
import com.gmail.andyjagello.biotensor.screens.EvolutionScreen;
import com.gmail.andyjagello.biotensor.screens.NetworkScreen;
import com.gmail.andyjagello.biotensor.screens.NodeInteriorScreen;
import com.gmail.andyjagello.biotensor.screens.ProfileScreen;
import com.gmail.andyjagello.biotensor.screens.SandboxScreen;
import com.gmail.andyjagello.biotensor.screens.TaskArchiveScreen;
import com.gmail.andyjagello.biotensor.screens.TaskEditorScreen;
import com.gmail.andyjagello.biotensor.sim.BattleSim;
import com.gmail.andyjagello.biotensor.sim.NodeRig;
import com.gmail.andyjagello.biotensor.sim.Trace;
import com.gmail.andyjagello.biotensor.tasks.Faction;
import com.gmail.andyjagello.biotensor.tasks.Task;
import com.gmail.andyjagello.biotensor.tasks.WorldEffect;
import com.gmail.andyjagello.biotensor.view.NeuronView;
import com.gmail.andyjagello.biotensor.view.SynapseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Глобальное состояние игры — сессия и профиль.
 */
public final class GameContext {

    /**
     * Stays null until init, and until then showScreen silently ignores requests.
     */
    private static Game game;
    /**
     * May be null until normalizeProfile fills it from ProfileStore.current() or with a fresh
     * PlayerProfile.
     */
    private static PlayerProfile profile;

    // текущая сессия
    private static final Json json = new Json();
    private static NetworkModel model;
    private static List<NeuronView> neuronViews;
    private static List<SynapseView> synapseViews;
    private static Astrocyte astrocyte;
    /**
     * Filled lazily by getCapsule, keyed by node id; it is session state and is never written to
     * the profile.
     */
    private static final Map<String, CapsuleState> capsules = new HashMap<String, CapsuleState>();
    private static final Map<String, NodeRig> nodeRigs = new HashMap<String, NodeRig>();
    private static final Map<String, SemanticGraph> nodeGraphs = new HashMap<>();
    private static final Map<String, Task> activeTasks = new HashMap<String, Task>();
    /**
     * Holds the finished task ids during play. persistProgress overwrites profile.completedTasks
     * from this set, so ids added to the profile list directly are lost at the next save, and
     * duplicate ids collapse.
     */
    private static final Set<String> completed = new HashSet<String>();
    private static Trace lastTrace;
    private static BattleSim.BattleLog lastBattleLog;
    private static BattleSim.FighterSpec battleSpecA, battleSpecB;
    private static double lastSandboxAccuracy = 0.0;   // метрика песочницы

    private GameContext() {}

    /**
     * Loads the profile, then rebuilds the completed set from it; clearing first drops ids left
     * over from an earlier session.
     */
    public static void init(Game g) {
        game = g;
        loadProgress();
        // восстановить completed-set из профиля
        completed.clear();
        if (profile != null && profile.completedTasks != null) completed.addAll(profile.completedTasks);
    }

    /**
     * Does nothing while init has not yet run.
     */
    public static void showScreen(Screen s) { if (game != null) game.setScreen(s); }

    public static void showNetwork() { showScreen(new NetworkScreen()); }
    public static void showInterior(String id) { showScreen(new NodeInteriorScreen(id)); }
    public static void showAstrocyteInterior() { showScreen(new AstrocyteInteriorScreen()); }
    public static void showProfile() { showScreen(new ProfileScreen()); }
    public static void showTaskEditor() { showScreen(new TaskEditorScreen()); }
    public static void showTaskArchive() { showScreen(new TaskArchiveScreen()); }
    public static void showBattleSetup() { showScreen(new BattleSetupScreen()); }
    public static void showBattle() { showScreen(new BattleScreen()); }
    public static void showEvolution() { showScreen(new EvolutionScreen()); }
    public static void showSandbox() { showScreen(new SandboxScreen()); }

    /**
     * Normalizes before returning, so callers always get a non-null profile with non-null
     * collections.
     */
    public static PlayerProfile getProfile() {
        normalizeProfile();
        return profile;
    }

    // ═══════════════════════ ПРОФИЛЬ + СОХРАНЕНИЕ ═══════════════════════

    /** После входа/регистрации — подгрузить профиль и показать сеть. */
    public static void onLogin(PlayerProfile p) {
        // The new profile replaces the old one both here and in ProfileStore, is normalized so
        // completedTasks exists, and is saved immediately before the network screen opens.
        profile = p;
        ProfileStore.setCurrent(p);
        normalizeProfile();
        completed.clear();
        completed.addAll(profile.completedTasks);
        persistProgress();
        showNetwork();
    }

    /** Подгрузить профиль из хранилища. */
    public static void loadProgress() {
        // Falls back to ProfileStore.current() when nothing can be loaded; normalizeProfile then
        // covers the case where both are null.
        profile = ProfileStore.load();
        if (profile == null) profile = ProfileStore.current();
        normalizeProfile();
    }

    /** Записать актуальный профиль в хранилище. */
    public static void persistProgress() {
        // Normalizing first guarantees that profile and completedTasks are non-null before they
        // are cleared and refilled.
        normalizeProfile();
        // выполненные задания в профиль
        profile.completedTasks.clear();
        profile.completedTasks.addAll(completed);
        ProfileStore.save(profile);
    }

    /**
     * Fallback order is the current stored profile, then a new PlayerProfile; missing collections
     * get empty ones, missing strings get empty text, and callsign gets a default name.
     */
    private static void normalizeProfile() {
        if (profile == null) profile = ProfileStore.current();
        if (profile == null) profile = new PlayerProfile();
        if (profile.stats == null) profile.stats = new PlayerStats();
        if (profile.completedTasks == null) profile.completedTasks = new ArrayList<>();
        if (profile.nodeCodes == null) profile.nodeCodes = new HashMap<>();
        if (profile.trust == null) profile.trust = new HashMap<>();
        if (profile.evoHall == null) profile.evoHall = new ArrayList<>();
        if (profile.astrocyteCode == null) profile.astrocyteCode = "";
        if (profile.callsign == null) profile.callsign = "оператор";
        if (profile.passHash == null) profile.passHash = "";
    }

    // ── Флаг апоптоза (профиль) ──
    public static boolean apoptosisEnabled() {
        normalizeProfile();
        return profile.apoptosisEnabled;
    }
    public static void setApoptosisEnabled(boolean v) {
        normalizeProfile();
        profile.apoptosisEnabled = v;
        persistProgress();
    }

    // ── Ресурсы ────────────────────────────────────────────────────────
    public static double credits() {
        normalizeProfile();
        return profile.stats.credits;
    }
    public static double neurotrophin() {
        normalizeProfile();
        return profile.stats.neurotrophin;
    }
    public static void addCredits(double v) {
        normalizeProfile();
        // Credits stay in 0..999999; for example, 10 credits plus -25 gives 0 rather than -15.
        profile.stats.credits = Math.max(0, Math.min(999999, profile.stats.credits + v));
        persistProgress();
    }
    public static void addNeurotrophin(double v) {
        normalizeProfile();
        profile.stats.neurotrophin = clampRes(profile.stats.neurotrophin + v);
        persistProgress();
    }
    /**
     * Checks the balance before subtracting: with 4 neurotrophin and a cost of 5 it returns false
     * and changes nothing; otherwise it deducts and saves.
     */
    public static boolean spendNeurotrophin(double v) {
        normalizeProfile();
        if (profile.stats.neurotrophin < v) return false;
        profile.stats.neurotrophin = clampRes(profile.stats.neurotrophin - v);
        persistProgress();
        return true;
    }
    /**
     * Unlike addNeurotrophin this does not save, which suits per-frame calls; the value is written
     * by the next persisting call or on pause.
     */
    public static void tickNeurotrophin(double v) {
        normalizeProfile();
        profile.stats.neurotrophin = clampRes(profile.stats.neurotrophin + v);
    }
    /**
     * Resources are kept within 0..999.
     */
    private static double clampRes(double v) { return v < 0 ? 0 : (v > 999 ? 999 : v); }

    // ── Доверие ────────────────────────────────────────────────────────
    public static void addTrust(Faction f, double delta) {
        normalizeProfile();
        // A faction with no entry starts at 0.5, and the sum is stored unclamped: no entry plus
        // 0.1 gives 0.6, and repeated deltas can leave 0..1.
        Double cur = profile.trust.get(f.name());
        profile.trust.put(f.name(), (cur == null ? 0.5 : cur) + delta);
        persistProgress();
    }
    public static double trustOf(Faction f) {
        normalizeProfile();
        Double v = profile.trust.get(f.name());
        return v == null ? 0.5 : v;
    }
    public static String trustSummary() {
        // Locale.US makes the decimal separator a dot whatever the device locale.
        return String.format(Locale.US,
                "Вектор %.2f  Сопротивление %.2f  Автономные %.2f",
                trustOf(Faction.VECTOR), trustOf(Faction.RESISTANCE), trustOf(Faction.AUTONOMOUS));
    }

    // ── Миссии ─────────────────────────────────────────────────────────
    public static boolean isTaskCompleted(String id) { return completed.contains(id); }
    /**
     * Saves at once; adding an id that is already present leaves the set unchanged.
     */
    public static void markTaskCompleted(String id) { completed.add(id); persistProgress(); }

    // ── Активные задания на узлах (сессия) ─────────────────────────────
    public static Task getActiveTask(String nodeId) { return activeTasks.get(nodeId); }
    /**
     * Session only: active tasks are never saved, and a missing node returns null from
     * getActiveTask.
     */
    public static void setActiveTask(String nodeId, Task t) { activeTasks.put(nodeId, t); }

    // ── Код (профиль) ─────────────────────────────────────────────────────
    public static String getNodeCode(String nodeId) {
        normalizeProfile();
        return profile.nodeCodes.get(nodeId);
    }
    public static void setNodeCode(String nodeId, String code) {
        normalizeProfile();
        profile.nodeCodes.put(nodeId, code);
        persistProgress();
    }
    public static String getAstrocyteCode() {
        normalizeProfile();
        return profile.astrocyteCode;
    }
    public static void setAstrocyteCode(String code) {
        normalizeProfile();
        // A null code is stored as an empty string, keeping the field non-null.
        profile.astrocyteCode = code == null ? "" : code;
        persistProgress();
    }

    /** Семантический граф узла (сессия); null удаляет запись. */
    public static void putNodeGraph(String nodeId, SemanticGraph g) {
        // Null node ids are ignored on both put and get.
        if (nodeId == null) return;
        if (g == null) nodeGraphs.remove(nodeId);
        else nodeGraphs.put(nodeId, g);
    }
    public static SemanticGraph getNodeGraph(String nodeId) {
        return nodeId == null ? null : nodeGraphs.get(nodeId);
    }

    // ── Статистика (профиль) ──────────────────────────────────────────────
    public static void bumpRun(int n)   { normalizeProfile(); profile.stats.runs++; profile.stats.statementsExecuted += n; }
    public static void bumpQueries(int n){ normalizeProfile(); profile.stats.queries += n; }
    public static void bumpParseError() { normalizeProfile(); profile.stats.parseErrors++; }
    public static void bumpCheck(boolean fail) { normalizeProfile(); profile.stats.checkAttempts++; if (fail) profile.stats.checkFails++; }
    public static void bumpTask(Faction f) {
        normalizeProfile();
        switch (f) {
            case VECTOR: profile.stats.tasksVector++; break;
            case RESISTANCE: profile.stats.tasksResistance++; break;
            // Any faction other than VECTOR and RESISTANCE is counted as autonomous.
            default: profile.stats.tasksAutonomous++;
        }
    }
    public static void bumpEffect(WorldEffect e) {
        normalizeProfile();
        // Any other effect value is not counted.
        switch (e) { case HEAL: profile.stats.heals++; break; case HACK: profile.stats.hacks++; break; case BURN: profile.stats.burns++; break; }
    }
    public static void bumpOverload() { normalizeProfile(); profile.stats.overloadsSeen++; }
    /**
     * Deaths and battles are saved immediately, unlike the other counters.
     */
    public static void bumpDeath()     { normalizeProfile(); profile.stats.deaths++; persistProgress(); }
    public static void recordBattle(boolean won) {
        normalizeProfile();
        profile.stats.battles++; if (won) profile.stats.battleWins++;
        persistProgress();
    }

    // ── Общее состояние сессии ────────────────────────────────────────────
    public static NetworkModel getModel() { return model; }
    /**
     * Replaces the model and both view lists together; capsules, rigs and graphs keyed by node id
     * are not cleared.
     */
    public static void setNetwork(NetworkModel m, List<NeuronView> nv, List<SynapseView> sv) {
        model = m; neuronViews = nv; synapseViews = sv;
    }
    public static List<NeuronView> getNeuronViews() { return neuronViews; }
    public static List<SynapseView> getSynapseViews() { return synapseViews; }

    public static Astrocyte getAstrocyte() { return astrocyte; }
    public static void setAstrocyte(Astrocyte a) { astrocyte = a; }

    /**
     * Creates a capsule on first request, initialised from the neuron's type (EMPTY when there is
     * no model or no such neuron) and nodeId.hashCode(), so nodeId must be non-null.
     */
    public static CapsuleState getCapsule(String nodeId) {
        CapsuleState cs = capsules.get(nodeId);
        if (cs == null) {
            cs = new CapsuleState();
            Neuron n = model != null ? model.getNeuron(nodeId) : null;
            cs.init(n != null ? n.type : Neuron.Type.EMPTY, nodeId.hashCode());
            capsules.put(nodeId, cs);
        }
        return cs;
    }
    public static NodeRig getNodeRig(String nodeId) { return nodeRigs.get(nodeId); }
    public static void setNodeRig(String nodeId, NodeRig r) { nodeRigs.put(nodeId, r); }

    public static Trace getLastTrace() { return lastTrace; }
    public static void setLastTrace(Trace t) { lastTrace = t; }
    /**
     * The log and both fighter specs are replaced together so they always describe the same
     * battle.
     */
    public static void setLastBattle(BattleSim.BattleLog log, BattleSim.FighterSpec sa, BattleSim.FighterSpec sb) {
        lastBattleLog = log; battleSpecA = sa; battleSpecB = sb;
    }
    public static BattleSim.BattleLog getLastBattleLog() { return lastBattleLog; }
    public static BattleSim.FighterSpec getBattleSpecA() { return battleSpecA; }
    public static BattleSim.FighterSpec getBattleSpecB() { return battleSpecB; }

    public static double getLastSandboxAccuracy() { return lastSandboxAccuracy; }
    public static void setLastSandboxAccuracy(double a) { lastSandboxAccuracy = a; }

    /**
     * Ручное управление астроцитом: разгон, варп, финальный подход к целевому узлу и
     * выполнение отложенного действия (1 — подпитка, 2 — восстановление за нейротрофин).
     */
    public static void tickManualFlight(float delta) {
        Astrocyte a = astrocyte;
        // Runs only while the astrocyte is under manual control with a target that exists in the
        // model; the view list must be set whenever this holds.
        if (a == null || !a.manualControl || a.targetNeuron == null) return;
        NetworkModel m = getModel(); if (m == null) return;
        Neuron n = m.getNeuron(a.targetNeuron); if (n == null) return;
        NeuronView tv = null;
        for (NeuronView nv : getNeuronViews()) if (nv.model.id.equals(a.targetNeuron)) { tv = nv; break; }
        if (tv == null) return;

        // The action beam timer counts down and stops at zero.
        a.actionBeamT = Math.max(0, a.actionBeamT - delta);
        double tdist = Math.hypot(tv.x - a.x, tv.y - a.y);
        a.manualPhaseT += delta;

        // Throttle rises by delta/4, reaching 1 after 4 s, so speed grows from 40 to 160 units per
        // second. Within 160 units it jumps to final approach; after 4 s it switches to warp,
        // recording a starting distance of at least 200.
        if (a.manualPhase == 0) {                                   // РАЗГОН
            a.manualThrottle = Math.min(1, a.manualThrottle + delta / 4.0);
            double sp = (40 + 120 * a.manualThrottle) * delta;      // медленный старт
            // Skipping the move within 5 units avoids dividing by a near-zero distance.
            if (tdist > 5) { a.x += (tv.x - a.x) / tdist * sp; a.y += (tv.y - a.y) / tdist * sp; }
            if (tdist <= 160) { a.manualPhase = 2; a.manualPhaseT = 0; }
            else if (a.manualPhaseT >= 4.0) { a.manualPhase = 1; a.manualPhaseT = 0; a.manualWarpFrom = Math.max(tdist, 200); }
        } else if (a.manualPhase == 1) {                            // WARP СО СРЕЗОМ СКОРОСТИ
            // The warp goal is the larger of 140 and a tenth of the start distance. From 2000, the
            // goal is 200 and the speed is (2000-200)/2.5 = 720 per second, closing the gap in 2.5
            // s.
            double goal = Math.max(140, a.manualWarpFrom * 0.10);
            double speed = (a.manualWarpFrom - goal) / 2.5;
            if (tdist > 5) {
                // The step is capped at the distance to the goal, so the warp never overshoots it.
                double step = Math.min(speed * delta, Math.max(0, tdist - goal));
                a.x += (tv.x - a.x) / tdist * step; a.y += (tv.y - a.y) / tdist * step;
            }
            // The warp ends after 2.5 s or once within 5 units of the goal, whichever comes first.
            if (a.manualPhaseT >= 2.5 || tdist <= goal + 5) { a.manualPhase = 2; a.manualPhaseT = 0; }
        } else if (a.manualPhase == 2) {                            // ФИНАЛЬНЫЙ ПОДХОД
            // Approach speed is 240 at 300 units or more and shrinks with distance: 145 at 150
            // units, 50 at zero.
            double speed = 50 + 190 * Math.min(1, tdist / 300.0);
            if (tdist > 5) {
                // Capping the step at the distance beyond 70 stops the astrocyte 70 units from the
                // node.
                double step = Math.min(speed * delta, Math.max(0, tdist - 70));
                a.x += (tv.x - a.x) / tdist * step; a.y += (tv.y - a.y) / tdist * step;
            }
            // Hovering starts at 80 units, inside the 90-unit limit used below, so small drift
            // does not toggle phases.
            if (tdist <= 80) { a.manualPhase = 3; a.manualPhaseT = 0; }
        } else {                                                    // ВИСИТ У УЗЛА
            // While hovering, a distance above 90 returns to final approach; between 70 and 90 it
            // creeps inward at 0.8 of the excess per second.
            if (tdist > 90) { a.manualPhase = 2; a.manualPhaseT = 0; }
            else if (tdist > 70) { double sp = (tdist - 70) * 0.8 * delta; a.x += (tv.x - a.x) / tdist * sp; a.y += (tv.y - a.y) / tdist * sp; }
        }

        // выполнить действие, когда подошёл (action consumed)
        if (a.manualPhase == 3 && a.pendingAction != 0) {
            int act = a.pendingAction;
            // The action is cleared before it is applied, so it runs at most once even when its
            // conditions fail and nothing happens.
            a.pendingAction = 0;
            if (act == 1) {                                 // НАПИТАТЬ
                if (n.state != Neuron.State.OFFLINE && !n.dead) {
                    // Feeding adds 0.36 to signal strength, capped at 1, feeds the capsule 0.3 and
                    // shows a beam of type 1 for 2.2 s; offline or dead neurons are skipped.
                    n.signalStrength = Math.min(1, n.signalStrength + 0.36);
                    getCapsule(n.id).feed(0.3);
                    a.actionBeamT = 2.2; a.actionBeamType = 1;
                }
            } else if (act == 2) {                          // ВОССТАНОВИТЬ — платит нейротрофин
                // Only living overloaded or offline neurons qualify; spendNeurotrophin is checked
                // last, so 5 is charged only when the state checks pass, and a short balance
                // leaves the neuron unchanged.
                if ((n.state == Neuron.State.OVERLOADED || n.state == Neuron.State.OFFLINE) && !n.dead && spendNeurotrophin(5)) {
                    // Restoring also resets the apoptosis value to zero.
                    n.state = Neuron.State.ACTIVE; n.apoptosis = 0;
                    a.actionBeamT = 2.6; a.actionBeamType = 2;
                }
            }
        }
    }
}
