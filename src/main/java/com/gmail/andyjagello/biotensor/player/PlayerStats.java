/*
 * Mutable counters for one player, grouped by activity. The wallet starts with 50 credits and 20
 * neurotrophin, and every other field begins at zero or empty.
 */
package com.gmail.andyjagello.biotensor.player;

import java.util.ArrayList;

/** Статистика игрока — счётчики действий. */
public class PlayerStats {
    // обучение
    public int tasksVector, tasksResistance, tasksAutonomous;
    // проверка кода
    public int checkAttempts, checkFails;
    // работа с кодом
    public int runs, statementsExecuted, parseErrors;
    public int queries, heals, hacks, burns;
    // события
    public int overloadsSeen, deaths;
    // карта
    public ArrayList<String> visitedNodes = new ArrayList<>();
    // битвы
    public int battles, battleWins;
    // кошелёк игры
    public double credits = 50;
    public double neurotrophin = 20;
    public long playSeconds;
}
