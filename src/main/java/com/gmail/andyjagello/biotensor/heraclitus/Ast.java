/*
 * Defines the node types of a Heraclitus program. A Program holds an ordered, flat list of
 * Statement subclasses, and each statement keeps the source line it came from. Interpreter walks
 * that list in order and picks its action by testing the concrete subclass, so a statement kind it
 * has no branch for is silently skipped. Every node field is final; only Program's list is filled
 * in place after construction.
 */
package com.gmail.andyjagello.biotensor.heraclitus;

import java.util.ArrayList;
import java.util.List;

/**
 * Синтаксическое дерево Heraclitus: плоский список операторов без вложенности.
 */
public final class Ast {

    /**
     * Ast only groups the nested node classes, and the private constructor keeps it from being
     * instantiated.
     */
    private Ast() {}

    public static abstract class Statement {
        /**
         * The source line number, which Interpreter puts into its warning lines and into every
         * HeraclitException it throws.
         */
        public final int line;
        protected Statement(int line) { this.line = line; }
    }

    /** Полная программа: плоский список операторов. */
    public static class Program {
        public final List<Statement> statements = new ArrayList<Statement>();
    }

    /** Объявление нейрона. */
    public static class NeuronDecl extends Statement {
        public final String id;
        public NeuronDecl(int line, String id) { super(line); this.id = id; }
    }

    /** Объявление слоя со списком участников. */
    public static class LayerDecl extends Statement {
        public final String id;
        /**
         * Member ids in the order they were written; Interpreter passes each one to
         * graph.addMember, and the logged member count is read back from the graph rather than
         * taken from this list's size.
         */
        public final List<String> members;
        public LayerDecl(int line, String id, List<String> members) {
            super(line); this.id = id; this.members = members;
        }
    }

    /**
     * Связь. Один AST-узел на пять форм: именованная /
     * анонимная связь нейрон->нейрон, слой->нейрон, нейрон->слой, слой->слой.
     * hasWeight=false значит вес не писали (интерпретатор тогда ставит 1.0).
     */
    public static class Link extends Statement {
        /**
         * Null for an anonymous link; Interpreter rejects a non-null name when either end
         * currently resolves to a layer.
         */
        public final String name;
        public final String from;
        public final String to;
        /**
         * Read only when hasWeight is true; whichever value is used, Interpreter clamps it into
         * the range -1.0 to 1.0 before applying it.
         */
        public final double weight;
        public final boolean hasWeight;
        public Link(int line, String name, String from, String to, double weight, boolean hasWeight) {
            super(line);
            this.name = name; this.from = from; this.to = to;
            this.weight = weight; this.hasWeight = hasWeight;
        }
    }

    /** Установка веса именованной связи. */
    public static class SetWeight extends Statement {
        public final String name;
        public final double weight;
        public SetWeight(int line, String name, double weight) {
            super(line); this.name = name; this.weight = weight;
        }
    }

    /** Удаление нейрона, слоя или связи (по имени или по паре). */
    public static class Remove extends Statement {
        public enum Kind { NEURON, LINK_NAME, LINK_PAIR, LAYER }
        public final Kind kind;
        public final String name;   // для NEURON, LAYER и LINK_NAME
        /**
         * from and to are read only for LINK_PAIR; the other kinds use just name.
         */
        public final String from;
        public final String to;
        public Remove(int line, Kind kind, String name, String from, String to) {
            super(line); this.kind = kind; this.name = name; this.from = from; this.to = to;
        }
    }

    /** Запрос о нейроне или связи. Результат идёт в лог, граф не меняет. */
    public static class Query extends Statement {
        /**
         * A LINK_PAIR query whose end names a layer makes Interpreter list the links between every
         * member pair instead of a single link.
         */
        public enum Kind { NEURON, LINK_NAME, LINK_PAIR }
        public final Kind kind;
        public final String name;   // NEURON, LINK_NAME
        public final String from;
        public final String to;
        public Query(int line, Kind kind, String name, String from, String to) {
            super(line); this.kind = kind; this.name = name; this.from = from; this.to = to;
        }
    }
}
