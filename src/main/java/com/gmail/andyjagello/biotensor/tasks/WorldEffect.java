/*
 * World effects a task can carry; toTask falls back to NONE for unparseable names.
 */
package com.gmail.andyjagello.biotensor.tasks;

public enum WorldEffect { NONE, HEAL, HACK, BURN }
