/*
 * Declares a two-value enum, AI_ORDER and RESISTANCE.
 */
package com.gmail.andyjagello.biotensor.tasks;

public enum TaskSource { AI_ORDER, RESISTANCE }
