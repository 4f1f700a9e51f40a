/*
 * Exercises the Heraclitus language end to end: the lexer's token rules, the parser's errors and
 * the interpreter's effect on a semantic graph. Programs go through the same pipeline each time:
 * the lexer tokenizes, the parser builds a program and the interpreter mutates the graph and
 * returns output lines. The graph outlives single runs, so successive runs on one graph build on
 * each other. One test also solves a generated task exactly as briefed and passes every check
 * against the shared graph and the collected output.
 */
package com.gmail.andyjagello.biotensor;

import com.gmail.andyjagello.biotensor.heraclitus.HeraclitException;
import com.gmail.andyjagello.biotensor.heraclitus.Interpreter;
import com.gmail.andyjagello.biotensor.heraclitus.Lexer;
import com.gmail.andyjagello.biotensor.heraclitus.Parser;
import com.gmail.andyjagello.biotensor.heraclitus.SemanticGraph;
import com.gmail.andyjagello.biotensor.heraclitus.Token;
import com.gmail.andyjagello.biotensor.model.Neuron;
import com.gmail.andyjagello.biotensor.tasks.Check;
import com.gmail.andyjagello.biotensor.tasks.Task;
import com.gmail.andyjagello.biotensor.tasks.TaskGenerator;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class HeraclitusTest {

    /**
     * Lexes, parses and interprets one source against the given graph, returning the interpreter's
     * output lines.
     */
    private static List<String> run(SemanticGraph g, String src) {
        return new Interpreter(g).run(new Parser(new Lexer(src).tokenize()).parseProgram());
    }

    /**
     * Lists only the token types, which makes sequence assertions compact.
     */
    private static List<Token.Type> types(String src) {
        List<Token.Type> out = new ArrayList<>();
        for (Token t : new Lexer(src).tokenize()) out.add(t.type);
        return out;
    }

    @Test
    void programBuildsGraphAndAnswersQueries() {
        SemanticGraph g = new SemanticGraph();
        // Neurons are declared, grouped into a layer, linked with a name and weight, reweighted by
        // name, then queried.
        List<String> out = run(g, "sense. core.\n#fast(sense, core).\n~relay(sense, core, 0.5).\n"
                + "~relay(-0.8).\n?~relay.\n?core.\n");
        assertTrue(g.hasNeuron("sense") && g.hasNeuron("core"));
        assertEquals(List.of("sense", "core"), new ArrayList<>(g.layer("fast").members));
        // The weight-only form "~relay(-0.8)" replaced the earlier 0.5 on the existing link
        // instead of adding one.
        assertEquals(-0.8, g.linkByPair("sense", "core").weight, 1e-9);
        assertTrue(out.contains("связь 'relay': sense -> core, вес -0.8"), out.toString());
        assertTrue(out.contains("нейрон 'core': слои [fast], связей 1"), out.toString());
    }

    @Test
    void aRemovedLinkIsReachedByNoneOfItsNames() {
        SemanticGraph g = new SemanticGraph();
        run(g, "a. b.\n~r(a, b, 0.5).\n~s(a, b, 0.7).\n");
        // Two names given to the same pair resolve to one shared link object.
        assertSame(g.linkByPair("a", "b"), g.linkByName("r"));
        assertSame(g.linkByPair("a", "b"), g.linkByName("s"));
        // Removing the link through one alias makes every alias stop resolving, and setting a
        // weight by the old name then reports false.
        run(g, "!~s.\n");
        assertNull(g.linkByName("r"));
        assertFalse(g.setWeightByName("r", 1));
    }

    @Test
    void overloadedVectorOfferPassesWhenSolvedAsBriefed() {
        Task task = null;
        for (Task t : TaskGenerator.offersFor("n1", Neuron.State.OVERLOADED))
            if (t.id.endsWith(".over.vector")) task = t;
        // The template leaves the weights blank, and the briefed values 0.3 and -0.5 are filled in
        // by text replacement.
        String program = task.templateCode.replace("~flow(relay, core, ).", "~flow(relay, core, 0.3).")
                .replace("~brake(relay, vent, ).", "~brake(relay, vent, -0.5).");
        SemanticGraph g = new SemanticGraph();
        Interpreter interpreter = new Interpreter(g);
        List<String> out = new ArrayList<>();
        // The seed and the player program run through one interpreter, so the graph and the output
        // accumulate across both.
        for (String src : List.of(task.seedCode, program))
            out.addAll(interpreter.run(new Parser(new Lexer(src).tokenize()).parseProgram()));
        for (Check c : task.checks) assertNull(c.verify(g, out));
    }

    @Test
    void numbersFollowTheEditorRule() {
        List<Token> t = new Lexer("~w(-0.8). 1.").tokenize();
        // The tokens are "~", "w", "(" and then the number, so index 3 is -0.8 with its minus
        // folded into the literal.
        assertEquals(Token.Type.NUMBER, t.get(3).type);
        assertEquals(-0.8, t.get(3).number, 1e-12);
        // "1." — число, затем точка
        assertEquals(List.of(Token.Type.NUMBER, Token.Type.DOT, Token.Type.EOF), types("1."));
        assertEquals("1", new Lexer("1.").tokenize().get(0).text);
        // минус без цифры — не число
        assertThrows(HeraclitException.class, () -> new Lexer("- 1").tokenize());
    }

    @Test
    void commentsAndCrlfAreSkippedAndLinesCounted() {
        assertEquals(List.of(Token.Type.EOF), types("// только комментарий"));
        List<Token> t = new Lexer("a. // c ~ @\r\n\r\n#b.").tokenize();
        assertEquals(List.of(Token.Type.ID, Token.Type.DOT, Token.Type.HASH, Token.Type.ID,
                Token.Type.DOT, Token.Type.EOF), types("a. // c ~ @\r\n\r\n#b."));
        assertEquals(1, t.get(0).line);
        assertEquals(3, t.get(2).line);
        // Even the EOF token carries non-null text.
        assertNotNull(t.get(t.size() - 1).text);
    }

    @Test
    void errorsCarryTheirLine() {
        // The stray '@' sits on the second line, and the message quotes the offending character.
        HeraclitException bad = assertThrows(HeraclitException.class, () -> new Lexer("a.\nb @ c.").tokenize());
        assertEquals(2, bad.line);
        assertTrue(bad.getMessage().contains("'@'"));
        HeraclitException noDot = assertThrows(HeraclitException.class,
                () -> new Parser(new Lexer("a.\n~(a, b)").tokenize()).parseProgram());
        assertEquals(2, noDot.line);
        assertTrue(noDot.getMessage().contains("ожидалась '.'"));
    }
}
