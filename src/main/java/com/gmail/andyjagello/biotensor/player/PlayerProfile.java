/*
 * Plain record of one player, written to and read from JSON by ProfileStore. It holds identity and
 * password hash, login times and session count, counters, saved source per neuron and for the
 * astrocyte, trust values, and Evolution Hall entries. Every field has a default, so a newly
 * constructed profile is complete.
 */
package com.gmail.andyjagello.biotensor.player;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Профиль игрока = файл на устройстве: код по нейронам, прогресс обучения, статистика.
 * Сохраняется в {@code .biotensor/profiles/<позывной>.json}.
 */
public class PlayerProfile {

    /** Позывной = идентификатор профиля. */
    public String callsign = "оператор";
    /** Хеш пароля (sha-256 позывного и пароля). "" = без пароля. */
    public String passHash = "";
    /**
     * Wall-clock milliseconds. ProfileStore sets both on creation and refreshes lastLoginMs and
     * sessions on each login.
     */
    public long createdMs = 0;
    public long lastLoginMs = 0;
    public int sessions = 0;

    public PlayerStats stats = new PlayerStats();

    /** Пройденные упражнения обучения (id). */
    public ArrayList<String> completedTasks = new ArrayList<>();

    /** Сохранённый код по нейронам: neuronId → исходник. */
    public HashMap<String, String> nodeCodes = new HashMap<>();
    /** Сохранённый код астроцита. */
    public String astrocyteCode = "";
    public HashMap<String, Double> trust = new HashMap<>();
    /** Включён ли апоптоз. */
    public boolean apoptosisEnabled = true;

    /** Записи Зала Эволюции. */
    public ArrayList<EvoHallEntry> evoHall = new ArrayList<>();
    /**
     * One saved program with its label, source text, fitness score, win count and generation.
     */
    public static class EvoHallEntry {
        public String label = "";
        public String source = "";
        public double fitness;
        public int wins;
        public int gen;
    }
}
