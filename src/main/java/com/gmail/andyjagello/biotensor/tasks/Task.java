/*
 * Holds a task definition with final fields plus two mutable ones, scope and rigInit. criteriaText
 * renders each check's description as a bulleted line for reports, and mutableChecks hands out an
 * editable copy of the rules.
 */
package com.gmail.andyjagello.biotensor.tasks;

import com.gmail.andyjagello.biotensor.sim.NodeRig;

import java.util.ArrayList;
import java.util.List;

/**
 * Задача: данные и список проверок.
 */
public class Task {
    public final String id;
    public final String title;
    public final String brief;
    public final Faction faction;    // VECTOR | RESISTANCE | AUTONOMOUS
    public final String seedCode;    // стартовый код
    public final String templateCode;// опц. заготовка-шаблон
    // проверки задачи, каталог {@link Checks}
    public final List<Check> checks;
    public final double trustDelta;  // изменение доверия за сдачу
    public final WorldEffect effect; // эффект принятого решения
    public String scope = "node";
    /**
     * Each Task gets its own RigInit from the no-argument constructor.
     */
    public NodeRig.RigInit rigInit = new NodeRig.RigInit();

    public Task(String id, String title, String brief, Faction faction,
                String seedCode, String templateCode, List<Check> checks,
                double trustDelta, WorldEffect effect) {
        this.id = id;
        this.title = title;
        this.brief = brief;
        this.faction = faction;
        this.seedCode = seedCode;
        this.templateCode = templateCode;
        // The list is stored as given, not copied, so the caller and this task share the same list
        // object.
        this.checks = checks;
        this.trustDelta = trustDelta;
        this.effect = effect;
    }

    /** Человекочитаемый список критериев для финального отчёта / вкладки проверки. */
    public String criteriaText() {
        StringBuilder sb = new StringBuilder();
        // Each criterion is two spaces, a bullet, its describe text and a newline; an empty list
        // gives an empty string.
        for (Check c : checks) sb.append("  • ").append(c.describe()).append('\n');
        return sb.toString();
    }

    /** Мутабельная копия правил. */
    public List<Check> mutableChecks() {
        // A new ArrayList, so adding or removing rules leaves checks unchanged, though the Check
        // objects are shared.
        return new ArrayList<>(checks);
    }
}
