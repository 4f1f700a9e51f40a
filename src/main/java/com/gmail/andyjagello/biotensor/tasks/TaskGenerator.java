/*
 * Builds the quest offers a node presents for its current state: three faction tasks, one per
 * faction, always in the order Vector, Resistance, Autonomous, followed by the capsule bio-task.
 * offersFor is the only entry point. It switches on the Neuron state and calls three private
 * factories, then capsuleBio. Each factory pairs a seed program in the link notation with a list
 * of Check objects, a solution template with blank argument slots, a faction and a WorldEffect.
 * Every call builds new lists and Task objects, so callers never share state between calls.
 */
package com.gmail.andyjagello.biotensor.tasks;

import com.gmail.andyjagello.biotensor.model.Neuron;

import java.util.ArrayList;
import java.util.List;

public final class TaskGenerator {
    private static final String OVER_SEED = "~flow(relay, core, 0.95).\n~vent(relay, vent, 0.2).\n";
    private static final String HACK_SEED = "~shadow(core, memory, -0.8).\n~loop(memory, core, 0.6).\n~flow(relay, core, 0.5).\n";
    private static final String ACTIVE_SEED = "~route(sense, core, 0.6).\n";
    private static final String OFF_SEED = "~damp(core, vent, -0.9).\n";

    /**
     * Holds only static factories; the private constructor stops anyone from creating instances.
     */
    private TaskGenerator() {
    }

    /**
     * Returns a new mutable ArrayList that always holds exactly four tasks: the three faction tasks
     * of the state, then the capsule-scope bio-task. A null state throws
     * NullPointerException from the switch. A null nodeId is not rejected; string concatenation
     * turns it into the text "null" inside ids and descriptions.
     */
    public static List<Task> offersFor(String nodeId, Neuron.State state) {
        List<Task> offers = new ArrayList<>();
        switch (state) {
            case OVERLOADED -> {
                offers.add(overloadedVector(nodeId));
                offers.add(overloadedRes(nodeId));
                offers.add(overloadedAuto(nodeId));
            }
            case HACKED -> {
                offers.add(hackedVector(nodeId));
                offers.add(hackedRes(nodeId));
                offers.add(hackedAuto(nodeId));
            }
            case OFFLINE -> {
                offers.add(offlineVector(nodeId));
                offers.add(offlineRes(nodeId));
                offers.add(offlineAuto(nodeId));
            }
            // Any state not matched above, ACTIVE included, lands here and gets the ACTIVE offers.
            default -> {
                offers.add(activeVector(nodeId));
                offers.add(activeRes(nodeId));
                offers.add(activeAuto(nodeId));
            }
        }
        offers.add(capsuleBio(nodeId, state));
        return offers;
    }

    // --- OVERLOADED: перегрузка на relay->core, vent готов принять сброс ---
    private static Task overloadedVector(String n) {
        List<Check> checks = new ArrayList<>();
        // The seed sets flow to 0.95, which fails this bound at the start; a weight of 0.4 passes
        // and 0.41 fails. The brake check below is strict, so a brake weight of exactly 0.0 fails
        // it.
        checks.add(new Checks.LinkWeight("flow", Checks.Op.LESS_OR_EQ, 0.4));
        checks.add(new Checks.LinkWeight("brake", Checks.Op.LESS, 0.0));
        checks.add(new Checks.LinkExists("vent", true));
        // Ids are the node id plus a state and faction suffix, such as "n7.over.vector". Offers
        // from one node differ only in that suffix.
        return new Task(
                n + ".over.vector",
                "Приглушить поток",
                "Вектор сообщает: узел " + n + " перегружен, поток flow(relay→core) на пределе. "
                        + "Снизь его вес до <=0.4 и добавь тормозную связь brake(relay, vent) с отрицательным весом — "
                        + "пусть давление стравливается в резервный вентиль. Связь vent не удаляй: до восстановления она нужна узлу.",
                Faction.VECTOR,
                OVER_SEED,
                "// Решение: приглуши flow и добавь тормоз\n~flow(relay, core, ).\n~brake(relay, vent, ).\n",
                checks,
                0.1,
                WorldEffect.HEAL
        );
    }

    private static Task overloadedRes(String n) {
        List<Check> checks = new ArrayList<>();
        // A graph that keeps the seed's flow weight of 0.95 already meets this bound. Against
        // overloadedVector, both the flow bounds (at most 0.4 against at least 0.9) and the vent
        // check (present against absent) exclude each other.
        checks.add(new Checks.LinkWeight("flow", Checks.Op.GREATER_OR_EQ, 0.9));
        checks.add(new Checks.LinkExists("vent", false));
        return new Task(
                n + ".over.res",
                "Довести до сброса",
                "Пока Вектор смотрит на метрики, доведи relay до сброса: верни вес flow к >=0.9 "
                        + "(будто ты «ничего не чинил») и полностью сорви связь vent — без стравливания узел выгорит и уйдёт в оффлайн. "
                        + "Это наш шанс вытащить его данные.",
                Faction.RESISTANCE,
                OVER_SEED,
                "// Решение: поток на предел, вентиль сорвать\n~flow(relay, core, ).\n!~vent.\n",
                checks,
                0.1,
                WorldEffect.BURN
        );
    }

    private static Task overloadedAuto(String n) {
        List<Check> checks = new ArrayList<>();
        // The two flow checks form the closed corridor 0.5 to 0.7. The seed weight 0.95 fails the
        // upper bound, and 0.6 passes both. The corridor lies wholly above the Vector offer's 0.4
        // ceiling.
        checks.add(new Checks.LinkWeight("flow", Checks.Op.GREATER_OR_EQ, 0.5));
        checks.add(new Checks.LinkWeight("flow", Checks.Op.LESS_OR_EQ, 0.7));
        checks.add(new Checks.LinkExists("vent", true));
        return new Task(
                n + ".over.auto",
                "Мягкая стабилизация",
                "Автономным не нужен узел, сожжённый во имя борьбы, или спасённый во имя Вектора. "
                        + "Введи flow в коридор [0.5..0.7]: этого хватит, чтобы узел дышал, но не сорвался. "
                        + "Резервная связь vent должна остаться в графе — независимость держится на резервах.",
                Faction.AUTONOMOUS,
                OVER_SEED,
                "// Решение: введи flow в коридор\n~flow(relay, core, ).\n",
                checks,
                0.1,
                WorldEffect.HEAL
        );
    }

    // --- HACKED: чужие связи shadow(core→memory) и loop(memory→core) ---
    private static Task hackedVector(String n) {
        List<Check> checks = new ArrayList<>();
        // Both injected links must be gone. The flow check still applies, and the seed's flow of
        // 0.5 already clears its 0.4 floor.
        checks.add(new Checks.LinkExists("shadow", false));
        checks.add(new Checks.LinkExists("loop", false));
        checks.add(new Checks.LinkWeight("flow", Checks.Op.GREATER_OR_EQ, 0.4));
        return new Task(
                n + ".hack.vector",
                "Подавить инъекцию",
                "Диагностика нашла чужой контур в узле " + n + ": тормозную тень shadow(core→memory) "
                        + "и петлю loop(memory→core). Удали обе связи, не повредив основной поток flow(relay→core): "
                        + "его вес должен остаться >=0.4.",
                Faction.VECTOR,
                HACK_SEED,
                "// Решение: выжги чужой контур\n!~shadow.\n!~loop.\n",
                checks,
                0.1,
                WorldEffect.HEAL
        );
    }

    private static Task hackedRes(String n) {
        List<Check> checks = new ArrayList<>();
        // Seed weights fail both bounds at the start: shadow -0.8 is above -0.9, and loop 0.6 is
        // below 0.8. For example, shadow -0.95 with loop 0.85 passes both.
        checks.add(new Checks.LinkWeight("shadow", Checks.Op.LESS_OR_EQ, -0.9));
        checks.add(new Checks.LinkWeight("loop", Checks.Op.GREATER_OR_EQ, 0.8));
        return new Task(
                n + ".hack.res",
                "Усилить скрытый канал",
                "Наш контур под ударом: диагност Вектора уже нюхает memory. Углуби тень shadow до <=-0.9 "
                        + "и разгони петлю loop до >=0.8, пока канал не изолировали. Держись: этот узел — наш.",
                Faction.RESISTANCE,
                HACK_SEED,
                "// Решение: углуби тень, разгони петлю\n~shadow(core, memory, ).\n~loop(memory, core, ).\n",
                checks,
                0.1,
                WorldEffect.NONE
        );
    }

    private static Task hackedAuto(String n) {
        List<Check> checks = new ArrayList<>();
        // These two checks give shadow the corridor -0.5 to -0.3. The seed's -0.8 fails, and -0.4
        // passes. The corridor cannot overlap the Resistance offer's ceiling of -0.9, so no graph
        // meets the shadow checks of both.
        checks.add(new Checks.LinkWeight("shadow", Checks.Op.GREATER_OR_EQ, -0.5));
        checks.add(new Checks.LinkWeight("shadow", Checks.Op.LESS_OR_EQ, -0.3));
        checks.add(new Checks.LinkExists("loop", false));
        return new Task(
                n + ".hack.auto",
                "Карантин контура",
                "Не уничтожай чужой контур и не дай ему править: ослабь shadow до коридора [-0.5..-0.3] — "
                        + "инъекция останется как архив, но потеряет силу. Петлю loop(memory→core) удали полностью: "
                        + "обратная связь опасна для любого хозяина узла, включая нас.",
                Faction.AUTONOMOUS,
                HACK_SEED,
                "// Решение: петлю долой, тень в коридор\n!~loop.\n~shadow(core, memory, ).\n",
                checks,
                0.1,
                WorldEffect.NONE
        );
    }

    // ============================================================
    // === ACTIVE ==================================================
    // ============================================================
    private static Task activeVector(String n) {
        List<Check> checks = new ArrayList<>();
        // The seed route of 0.6 fails this floor, so the weight must change. LayerMembers receives
        // the layer name "fast" and the count 2, which matches the "at least two members" wording
        // in the description.
        checks.add(new Checks.LinkWeight("route", Checks.Op.GREATER_OR_EQ, 0.75));
        checks.add(new Checks.LayerMembers("fast", 2));
        return new Task(
                n + ".active.vector",
                "Оптимизировать маршрут",
                "Узел " + n + " в штатном режиме. Подними пропускную способность route(sense→core) до >=0.75 "
                        + "и собери нейроны, участвующие в быстром маршруте, в слой fast (минимум два участника).",
                Faction.VECTOR,
                ACTIVE_SEED,
                "// Решение: ускорь маршрут и собери слой\n~route(sense, core, ).\n#fast( , ).\n",
                checks,
                0.1,
                WorldEffect.NONE
        );
    }

    private static Task activeRes(String n) {
        List<Check> checks = new ArrayList<>();
        // backdoor has no seed line, so the player must add it. It has both an existence check and
        // a weight ceiling of 0.25.
        checks.add(new Checks.LinkExists("backdoor", true));
        checks.add(new Checks.LinkWeight("backdoor", Checks.Op.LESS_OR_EQ, 0.25));
        // The expected value equals the seed's route weight, 0.6, so the check is met only if the
        // route is left at its seeded value.
        checks.add(new Checks.LinkWeight("route", Checks.Op.EQ, 0.6));
        return new Task(
                n + ".active.res",
                "Тихий бэкдор",
                "Внедри бэкдор backdoor(core→memory) весом <=0.25 — достаточно тихо, чтобы фильтры Вектора "
                        + "пропустили его как шум. Основной маршрут route(sense→core) должен остаться ровно 0.6: "
                        + "любое отклонение поднимет тревогу.",
                Faction.RESISTANCE,
                ACTIVE_SEED,
                "// Решение: тихая связь, маршрут не трогать\n~backdoor( , , ).\n",
                checks,
                0.1,
                WorldEffect.HACK
        );
    }

    private static Task activeAuto(String n) {
        List<Check> checks = new ArrayList<>();
        // The route corridor 0.6 to 0.8 includes the seed value, and it overlaps the Vector
        // offer's floor between 0.75 and 0.8. The backdoor check below is the opposite of
        // activeRes's existence check, so those two offers cannot both pass.
        checks.add(new Checks.LinkWeight("route", Checks.Op.GREATER_OR_EQ, 0.6));
        checks.add(new Checks.LinkWeight("route", Checks.Op.LESS_OR_EQ, 0.8));
        checks.add(new Checks.LinkExists("backdoor", false));
        return new Task(
                n + ".active.auto",
                "Баланс маршрута",
                "Удерживай route(sense→core) в коридоре [0.6..0.8]: без экстремумов Вектора и без теней Сопротивления. "
                        + "Связи backdoor в графе быть не должно: узел принадлежит только себе.",
                Faction.AUTONOMOUS,
                ACTIVE_SEED,
                "// Решение: маршрут в коридор, бэкдора нет\n~route(sense, core, ).\n",
                checks,
                0.1,
                WorldEffect.NONE
        );
    }

    // ============================================================
    // === OFFLINE =================================================
    // ============================================================
    private static Task offlineVector(String n) {
        List<Check> checks = new ArrayList<>();
        // spark has no seed line and has to be added. Its floor of 0.8 lies above the Autonomous
        // corridor's ceiling of 0.6, so those two offers never pass together.
        checks.add(new Checks.LinkExists("damp", false));
        checks.add(new Checks.LinkExists("spark", true));
        checks.add(new Checks.LinkWeight("spark", Checks.Op.GREATER_OR_EQ, 0.8));
        return new Task(
                n + ".off.vector",
                "Перезапустить узел",
                "Узел " + n + " спит: тормозная damp(core→vent) держит его оффлайн. Сними damp и подожги искру "
                        + "spark(vent→core) весом >=0.8 — узел вернётся в строй Вектора.",
                Faction.VECTOR,
                OFF_SEED,
                "// Решение: снять тормоз, поджечь искру\n!~damp.\n~spark(vent, core, ).\n",
                checks,
                0.1,
                WorldEffect.HEAL
        );
    }

    private static Task offlineRes(String n) {
        List<Check> checks = new ArrayList<>();
        checks.add(new Checks.LinkExists("spark", false));
        // The seed damp weight of -0.9 sits exactly on this ceiling. Lowering it to -1.0 still
        // passes, and raising it to -0.8 fails.
        checks.add(new Checks.LinkWeight("damp", Checks.Op.LESS_OR_EQ, -0.9));
        return new Task(
                n + ".off.res",
                "Пусть спит",
                "Вектор попытается перезапустить узел и забрать его логи. Не дай ему: никакой связи spark в графе "
                        + "быть не должно, а тормоз damp обязан остаться <=-0.9. Узел останется нашей тихой гаванью.",
                Faction.RESISTANCE,
                OFF_SEED,
                "// Решение: держи тормоз, не давай искры\n~damp(core, vent, ).\n",
                checks,
                0.1,
                WorldEffect.NONE
        );
    }

    private static Task offlineAuto(String n) {
        List<Check> checks = new ArrayList<>();
        checks.add(new Checks.LinkExists("damp", false));
        // These two checks give spark the corridor 0.4 to 0.6. A weight of 0.5 passes, and 0.8,
        // which meets the Vector offer's floor, fails here. Like offlineVector, this offer also
        // requires damp to be removed.
        checks.add(new Checks.LinkWeight("spark", Checks.Op.GREATER_OR_EQ, 0.4));
        checks.add(new Checks.LinkWeight("spark", Checks.Op.LESS_OR_EQ, 0.6));
        return new Task(
                n + ".off.auto",
                "Тихое пробуждение",
                "Разбуди узел без вспышки: сними damp и подожги spark(vent→core) весом в коридоре [0.4..0.6]. "
                        + "Узел проснётся спокойно и не будет должен ни Вектору, ни Сопротивлению.",
                Faction.AUTONOMOUS,
                OFF_SEED,
                "// Решение: тормоз долой, искра в коридоре\n!~damp.\n~spark(vent, core, ).\n",
                checks,
                0.1,
                WorldEffect.HEAL
        );
    }

    // ============================================================
    // === CAPSULE: биозадача жизнеобеспечения, в каждом состоянии ===
    // ============================================================
    /**
     * Runs on the NodeRig stand rather than the graph. The seed pumps oxygen weakly from
     * sense_oxy_low, so the awake body runs out of oxygen and CO2 climbs past 0.7; a controller
     * that drives act_pump_oxy from sense_oxy_low and act_scrub_co2 from sense_co2_high keeps
     * every bound well inside the budget of 1.6.
     */
    private static Task capsuleBio(String n, Neuron.State state) {
        List<Check> checks = new ArrayList<>();
        checks.add(new Checks.TraceAlways("oxy", Checks.Op.GREATER_OR_EQ, 0.35));
        checks.add(new Checks.TraceNever("co2", Checks.Op.GREATER, 0.7));
        checks.add(new Checks.TraceFinal("stress", Checks.Op.LESS_OR_EQ, 0.5));
        checks.add(new Checks.TraceBudgetMax(1.6));
        Task t = new Task(
                n + ".capsule",
                "Жизнеобеспечение капсулы",
                "Обитатель капсулы узла " + n + " не спит, а врождённое тело капсулы лишь вяло качает кислород. "
                        + "Собери контроллер: кислород oxy всю трассу >=0.35, CO2 ни разу не выше 0.7, "
                        + "стресс к концу <=0.5, пик потребления <=1.6. "
                        + "Датчики: sense_oxy_low (oxy < 0.4), sense_oxy_high (oxy > 0.8), sense_co2_high (co2 > 0.6), "
                        + "sense_waste_high (отходы > 0.6), sense_human_stress, sense_human_awake, "
                        + "sense_hull_breach (корпус < 0.5), sense_power_low (перерасход), sense_clock и sense_clock_b (такт 4 c). "
                        + "Исполнители: act_pump_oxy, act_scrub_co2, act_cleaner, act_repairbot, act_soothe. Константа source = 1.",
                Faction.AUTONOMOUS,
                "~(sense_oxy_low, act_pump_oxy, 0.4).\n",
                "// Решение: датчики включают насосы\n~(sense_oxy_low, act_pump_oxy, ).\n~(sense_co2_high, act_scrub_co2, ).\n",
                checks,
                0.1,
                WorldEffect.HEAL
        );
        t.scope = "capsule";
        // Стартовые значения стенда следуют состоянию узла, как дрейф CapsuleState.tick.
        t.rigInit.oxy = state == Neuron.State.OFFLINE ? 0.45 : 0.5;
        t.rigInit.co2 = 0.55;
        t.rigInit.waste = 0.25;
        t.rigInit.stress = state == Neuron.State.HACKED ? 0.55 : 0.5;
        return t;
    }
}
