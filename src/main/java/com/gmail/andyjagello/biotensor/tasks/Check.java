/*
 * Defines one task criterion: verify returns null on success or a readable reason, and describe
 * gives report text. resolveLink turns a text reference into a graph link.
 */
package com.gmail.andyjagello.biotensor.tasks;

import com.gmail.andyjagello.biotensor.heraclitus.SemanticGraph;

import java.util.List;

/**
 * Один проверяемый критерий задачи.
 */
public interface Check {
    /** Вердикт: null если критерий выполнен, иначе человекочитаемая причина. */
    String verify(SemanticGraph graph, List<String> console);

    /** Человекочитаемое описание критерия для финального отчёта. */
    String describe();

    /**
     * Разбор ссылки на связь. "A>B" — связь по паре концов;
     * без '>' — поиск связи по имени.
     */
    static SemanticGraph.Link resolveLink(SemanticGraph graph, String ref) {
        int gt = ref.indexOf('>');
        // Only the first '>' splits the reference, and both ends are trimmed, so "A > B" and "A>B"
        // resolve the same way.
        if (gt >= 0) {
            return graph.linkByPair(ref.substring(0, gt).trim(), ref.substring(gt + 1).trim());
        }
        return graph.linkByName(ref);
    }
}
