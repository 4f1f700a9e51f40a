/*
 * Builds the task catalogue from JSON arrays of task definitions, first from the packaged tasks
 * folder and then from the user's external folder. load() clears every map and rebuilds it, so the
 * catalogue always mirrors what is on disk. Each definition is checked by validate, turned into a
 * Task by toTask and toCheck, and its raw definition is kept for precondition lookups in
 * offersFor. saveCustom and deleteCustom change files and then call load() again, so the in-memory
 * state is never patched by hand.
 */
package com.gmail.andyjagello.biotensor.tasks;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.gmail.andyjagello.biotensor.model.Neuron;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Загружает задачи из JSON-файлов (libgdx Json-маппинг).
 *
 * Места поиска (сливаются; при совпадении id побеждает загруженная позже):
 *   assets/tasks/          — задачи, поставляемые с игрой
 *   .biotensor/tasks/      — пользовательские задачи (читаются и пишутся)
 *
 * Каждая сохранённая пользовательская задача пишется в отдельный файл
 * custom_<id>.json; путь к файлу хранится в customFiles и используется при удалении.
 */
public final class TaskRegistry {

    /**
     * Resolved through Gdx.files.internal, so it is relative to the packaged assets.
     */
    private static final String INTERNAL_DIR = "tasks/";
    /**
     * Resolved through Gdx.files.external, which libgdx roots at the user's home directory on
     * desktop.
     */
    private static final String EXTERNAL_DIR = ".biotensor/tasks/";

    /**
     * Insertion-ordered: a later definition with the same id replaces the value but keeps the slot
     * of the first one, so an override of a builtin keeps the builtin's position in all().
     */
    private static final Map<String, Task>     tasks      = new LinkedHashMap<>();
    /**
     * Holds only ids read from the external folder; isCustom and deleteCustom use it.
     */
    private static final Map<String, String>   customFiles = new HashMap<>();  // id -> path
    /**
     * Keeps the parsed definitions so that offersFor can read preconditionState and rawOf can
     * return them.
     */
    private static final Map<String, JsonTask> rawDefs    = new HashMap<>();
    /**
     * Refilled on every load(); each entry is prefixed with the file name it came from.
     */
    private static final List<String>          loadErrors = new ArrayList<>();
    private static final Json                  json       = new Json();

    private TaskRegistry() {}

    /**
     * Builtins are read before external files, so an external definition with the same id replaces
     * the builtin and is also marked as custom.
     */
    public static void load() {
        tasks.clear();
        customFiles.clear();
        rawDefs.clear();
        loadErrors.clear();

        // 1. Встроенные задачи
        FileHandle internal = Gdx.files.internal(INTERNAL_DIR);
        if (internal.exists()) {
            for (FileHandle f : internal.list("json")) loadFile(f, /*builtin*/ true);
        }

        // 2. Внешние задачи (можно перезаписать по id)
        FileHandle external = Gdx.files.external(EXTERNAL_DIR);
        if (external.exists()) {
            for (FileHandle f : external.list("json")) loadFile(f, false);
        }
    }

    /**
     * A parse or I/O exception drops the rest of that file but keeps the definitions already added
     * from it. A single invalid definition is only skipped, with an error recorded.
     */
    private static void loadFile(FileHandle f, boolean builtin) {
        String ctx = f.name();
        try {
            JsonTask[] defs = json.fromJson(JsonTask[].class, f.readString("UTF-8"));
            // Covers a file whose parse yields null rather than an array.
            if (defs == null) {
                loadErrors.add(ctx + ": пустой файл");
                return;
            }
            for (JsonTask d : defs) {
                String err = validate(d);
                if (err != null) {
                    loadErrors.add(ctx + ": " + err);
                    continue;
                }
                Task t = toTask(d);
                rawDefs.put(t.id, d);
                tasks.put(t.id, t);
                // Every id in a multi-task file maps to the same absolute path, so deleting one of
                // them removes the whole file.
                if (!builtin) customFiles.put(t.id, f.file().getAbsolutePath());
            }
        } catch (Exception e) {
            loadErrors.add(ctx + ": " + e.getMessage());
        }
    }

    /** Возвращает null если ок, иначе описание проблемы. */
    private static String validate(JsonTask d) {
        // Returns the first problem found. It also replaces a null checks array with an empty one,
        // which lets toTask iterate d.checks without a null test.
        if (d == null)                                    return "null-задача";
        if (d.id == null || d.id.trim().isEmpty())        return "задача без id";
        if (d.title == null || d.title.trim().isEmpty())  return "задача '" + d.id + "' без заголовка";
        if (d.checks == null)                             d.checks = new JsonCheck[0];
        for (int i = 0; i < d.checks.length; i++) {
            JsonCheck c = d.checks[i];
            // Guarantees toCheck never switches on a null type, which would throw.
            if (c == null || c.type == null)
                return "задача '" + d.id + "': check[" + i + "] без type";
        }
        return null;
    }

    private static Task toTask(JsonTask d) {
        // valueOf is case-sensitive and throws on null, so a missing, misspelled or lower-case
        // name falls back to VECTOR.
        Faction faction; try { faction = Faction.valueOf(d.faction); }
        catch (Exception e) { faction = Faction.VECTOR; }

        WorldEffect effect; try { effect = WorldEffect.valueOf(d.effect); }
        catch (Exception e) { effect = WorldEffect.NONE; }

        // Unknown check types come back as null from toCheck and are dropped here without any load
        // error.
        List<Check> checks = new ArrayList<>();
        for (JsonCheck c : d.checks) {
            Check ch = toCheck(c);
            if (ch != null) checks.add(ch);
        }

        // Missing brief, seed and template become empty strings, so a Task never receives null for
        // them.
        Task t = new Task(
                d.id, d.title,
                d.brief != null ? d.brief : "",
                faction,
                d.seed != null ? d.seed : "",
                d.template != null ? d.template : "",
                checks,
                d.trustDelta, effect);
        // An absent or empty scope defaults to "node".
        t.scope = (d.scope != null && !d.scope.isEmpty()) ? d.scope : "node";
        // Without a rig block, rigInit keeps whatever values Task gave it.
        if (d.rig != null) {
            t.rigInit.seconds = d.rig.seconds;
            t.rigInit.dt      = d.rig.dt;
            t.rigInit.oxy     = d.rig.oxy;
            t.rigInit.co2     = d.rig.co2;
            t.rigInit.waste   = d.rig.waste;
            t.rigInit.stress  = d.rig.stress;
            t.rigInit.hull    = d.rig.hull;
            t.rigInit.awake   = d.rig.awake;
            t.rigInit.budget  = d.rig.budget;
        }
        return t;
    }

    private static Check toCheck(JsonCheck c) {
        switch (c.type) {
            case "sandbox_acc":
                return new Checks.SandboxAcc(c.ref, c.value);
            case "graph_link_weight":
                return new Checks.LinkWeight(c.ref, parseOp(c.op), c.value);
            case "graph_link_exists":
                return new Checks.LinkExists(c.ref, c.exists);
            case "graph_neuron_exists":
                return new Checks.NeuronExists(c.id, c.exists);
            case "graph_layer_min":
                return new Checks.LayerMembers(c.layer, c.min);
            case "console_contains":
                return new Checks.ConsoleContains(c.text);
            case "trace_always":
                return new Checks.TraceAlways(c.ref, parseOp(c.op), c.value);
            case "trace_never":
                return new Checks.TraceNever(c.ref, parseOp(c.op), c.value);
            case "trace_eventually":
                return new Checks.TraceEventually(c.ref, parseOp(c.op), c.value);
            case "trace_final":
                return new Checks.TraceFinal(c.ref, parseOp(c.op), c.value);
            case "trace_events_min":
                return new Checks.TraceEventsMin(c.ref, c.threshold, c.min);
            case "trace_budget_max":
                return new Checks.TraceBudgetMax(c.value);
            // The null is filtered out in toTask.
            default:
                return null;  // неизвестный тип — пропускаем
        }
    }

    /**
     * Only the four exact strings map to an ordering; anything else, including null, "=" or "==",
     * gives EQ.
     */
    private static Checks.Op parseOp(String op) {
        if ("<".equals(op))  return Checks.Op.LESS;
        if ("<=".equals(op)) return Checks.Op.LESS_OR_EQ;
        if (">".equals(op))  return Checks.Op.GREATER;
        if (">=".equals(op)) return Checks.Op.GREATER_OR_EQ;
        return Checks.Op.EQ;
    }

    // --- публичный API ---

    public static List<Task> all() { return new ArrayList<>(tasks.values()); }

    /**
     * Returns a copy, so callers cannot alter the stored error list.
     */
    public static List<String> getLoadErrors() { return new ArrayList<>(loadErrors); }

    /**
     * Also true for an external file that overrides a builtin id.
     */
    public static boolean isCustom(String taskId) { return customFiles.containsKey(taskId); }

    /**
     * A task with no preconditionState, or an empty one, is offered in every state. Otherwise it
     * must equal state.name() exactly; for example "IDLE" matches only a constant named IDLE.
     */
    public static List<Task> offersFor(String nodeId, Neuron.State state) {
        List<Task> out = new ArrayList<>();
        for (Task t : tasks.values()) {
            JsonTask meta = rawDefs.get(t.id);
            String need = meta != null ? meta.preconditionState : null;
            if (need != null && !need.isEmpty() && !need.equals(state.name())) continue;
            out.add(t);
        }
        return out;
    }

    /**
     * Returns the stored definition itself, so changing it changes what offersFor sees until the
     * next load().
     */
    public static JsonTask rawOf(String taskId) { return rawDefs.get(taskId); }

    // --- запись пользовательских задач ---

    /**
     * Сохраняет задачу в .biotensor/tasks/custom_<id>.json и добавляет в каталог.
     * Возвращает null при успехе или текст ошибки.
     */
    public static String saveCustom(JsonTask def) {
        // Validation can set def.checks on the caller's object.
        String err = validate(def);
        if (err != null) return err;
        try {
            FileHandle dir = Gdx.files.external(EXTERNAL_DIR);
            if (!dir.exists()) dir.mkdirs();
            // One file per id, and writing with append false overwrites a previous save of the
            // same id.
            FileHandle f = Gdx.files.external(EXTERNAL_DIR + "custom_" + def.id + ".json");
            JsonTask[] arr = new JsonTask[] { def };
            f.writeString(json.prettyPrint(json.toJson(arr)), false, "UTF-8");
            // A full reload, so the new task appears and the load errors from all files are
            // recomputed.
            load();
            return null;
        } catch (Exception e) {
            return "ошибка записи: " + e.getMessage();
        }
    }

    /** Удаляет файл пользовательской задачи и убирает её из каталога. */
    public static String deleteCustom(String taskId) {
        // Only ids from external files have a path; builtins are refused here.
        String path = customFiles.get(taskId);
        if (path == null) return "задача '" + taskId + "' не пользовательская";
        try {
            // After the reload, a builtin that this file overrode becomes visible again.
            Gdx.files.absolute(path).delete();
            load();
            return null;
        } catch (Exception e) {
            return "ошибка удаления: " + e.getMessage();
        }
    }
}
