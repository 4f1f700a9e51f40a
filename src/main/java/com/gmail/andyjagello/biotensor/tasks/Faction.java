/*
 * Task factions, each with a display title returned by getTitle.
 */
package com.gmail.andyjagello.biotensor.tasks;

/** Фракция задачи: "Вектор", "Сопротивление" или "Автономные". */
public enum Faction {
    VECTOR("Вектор"),
    RESISTANCE("Сопротивление"),
    AUTONOMOUS("Автономные");

    private final String title;

    Faction(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
