/*
 * Mutable JSON shape of a task with defaults for most fields; preconditionState and rig stay null
 * unless set. faction is kept as a string, and checks starts as an empty array rather than null.
 */
package com.gmail.andyjagello.biotensor.tasks;

/**
 * Мутабельная JSON-модель задачи.
 */
public class JsonTask {
    public String id = "";
    public String pack = "custom";
    public String title = "";
    public String faction = "VECTOR";     // VECTOR | RESISTANCE | AUTONOMOUS
    public String scope = "node";
    public String preconditionState;
    public String brief = "";
    public String seed = "";
    public String template = "";
    public JsonCheck[] checks = new JsonCheck[0];
    public double trustDelta = 0.1;
    public String effect = "NONE";
    public String author = "player";
    public JsonRig rig;                    // необязательные параметры стенда
}
