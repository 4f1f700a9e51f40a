/*
 * Turns a token list into an Ast.Program by recursive descent, one statement at a time, with each
 * statement ended by a dot. parseProgram loops over statements, and parseStatement picks a
 * sub-parser from the statement's first token. All parsers share one cursor, pos, and move it only
 * through peek, next and expect. The list must end with an EOF token, because peek does no bounds
 * check and next never moves past EOF. Every syntax error throws HeraclitException with the line
 * of the offending token.
 */
package com.gmail.andyjagello.biotensor.heraclitus;

import java.util.ArrayList;
import java.util.List;

/** Recursive-descent parser: tokens -> Ast.Program. */
public class Parser {

    /**
     * Read only through peek, next and expect, never indexed directly.
     */
    private final List<Token> tokens;
    /**
     * Index of the next unread token; only next advances it.
     */
    private int pos = 0;

    public Parser(List<Token> tokens) {
        this.tokens = tokens;
    }

    /**
     * For the tokens "a . EOF" the loop parses NeuronDecl a, consumes the dot, then sees EOF and
     * returns one statement. A list holding only EOF gives an empty program.
     */
    public Ast.Program parseProgram() {
        Ast.Program program = new Ast.Program();
        while (peek().type != Token.Type.EOF) {
            program.statements.add(parseStatement());
            Token t = peek();
            // The dot is required after every statement, including the last, so a missing final
            // dot reports the line of whatever token came instead (often EOF).
            if (t.type != Token.Type.DOT) {
                throw new HeraclitException(t.line,
                        "ожидалась '.' в конце утверждения; возможно, ты забыл точку");
            }
            // Consumes the dot so the next pass starts on the next statement.
            next();
        }
        return program;
    }

    /**
     * Each sub-parser consumes its own leading symbol, so this method only peeks, except for a
     * bare ID, which is a complete neuron declaration on its own.
     */
    private Ast.Statement parseStatement() {
        Token t = peek();
        switch (t.type) {
            case ID:
                next();
                return new Ast.NeuronDecl(t.line, t.text);
            case HASH:
                return parseLayerDecl();
            case TILDE:
                return parseTilde();
            case BANG:
                return parseRemove();
            case QUESTION:
                return parseQuery();
            default:
                throw new HeraclitException(t.line,
                        "неожиданное начало утверждения: '" + t.text + "'");
        }
    }

    /**
     * Accepts #name or #name(m1, m2, ...): "#fast(sense, route)" gives members [sense, route], and
     * a plain "#fast" gives an empty list. When a list is present it needs at least one name, so
     * "#fast()" fails at the first expect.
     */
    private Ast.LayerDecl parseLayerDecl() {
        Token hash = next();                       // '#'
        Token t = peek();
        if (t.type != Token.Type.ID) {
            // A '(' right after '#' gets its own message, since only links may be anonymous.
            if (t.type == Token.Type.LPAREN) {
                throw new HeraclitException(t.line,
                        "слой без имени: укажи имя, например #fast(sense, route); " +
                        "анонимными бывают только связи ~(a, b)");
            }
            throw new HeraclitException(t.line,
                    "после '#' ожидалось имя слоя, получено: '" + t.text + "'");
        }
        Token id = next();
        List<String> members = new ArrayList<>();
        if (peek().type == Token.Type.LPAREN) {
            next();
            members.add(expect(Token.Type.ID, "в списке слоя ожидалось имя нейрона").text);
            while (peek().type == Token.Type.COMMA) {
                next();
                members.add(expect(Token.Type.ID, "в списке слоя ожидалось имя нейрона").text);
            }
            expect(Token.Type.RPAREN, "ожидалась ')' после списка слоя");
        }
        return new Ast.LayerDecl(hash.line, id.text, members);
    }

    /**
     * Handles three forms: ~name(number) sets a weight, ~name(a, b[, w]) declares a named link,
     * and ~(a, b[, w]) declares an anonymous link.
     */
    private Ast.Statement parseTilde() {
        Token tilde = next();                      // '~'
        if (peek().type == Token.Type.ID) {
            Token name = next();
            expect(Token.Type.LPAREN, "после имени связи ожидалась '('");
            // One token of lookahead after '(' is enough, because link endpoints are always IDs
            // while a weight is always a NUMBER.
            if (peek().type == Token.Type.NUMBER) {
                // ~name(weight) — weight modification, weight IS required
                Token w = next();
                expect(Token.Type.RPAREN, "ожидалась ')' после веса");
                return new Ast.SetWeight(tilde.line, name.text, w.number);
            }
            String from = expect(Token.Type.ID, "ожидался нейрон или слой-источник").text;
            expect(Token.Type.COMMA, "ожидалась ',' между источником и приёмником");
            String to = expect(Token.Type.ID, "ожидался нейрон или слой-приёмник").text;
            // The weight defaults to 1.0, and has records whether it was written: "~r(a, b)" gives
            // 1.0 and false, while "~r(a, b, 0.5)" gives 0.5 and true.
            double w = 1.0;
            boolean has = false;
            if (peek().type == Token.Type.COMMA) {
                next();
                w = expect(Token.Type.NUMBER, "ожидался числовой вес").number;
                has = true;
            }
            expect(Token.Type.RPAREN, "ожидалась ')' в конце связи");
            return new Ast.Link(tilde.line, name.text, from, to, w, has);
        }
        // With no name, the only valid continuation is an anonymous link in parentheses.
        expect(Token.Type.LPAREN, "после '~' ожидалось имя связи или '('");
        String from = expect(Token.Type.ID, "ожидался нейрон или слой-источник").text;
        expect(Token.Type.COMMA, "ожидалась ',' между источником и приёмником");
        String to = expect(Token.Type.ID, "ожидался нейрон или слой-приёмник").text;
        double w = 1.0;
        boolean has = false;
        if (peek().type == Token.Type.COMMA) {
            next();
            w = expect(Token.Type.NUMBER, "ожидался числовой вес").number;
            has = true;
        }
        expect(Token.Type.RPAREN, "ожидалась ')' в конце связи");
        // A null name marks the link as anonymous.
        return new Ast.Link(tilde.line, null, from, to, w, has);
    }

    /**
     * Builds a Remove that fills only the fields its kind needs and leaves the rest null: name for
     * LAYER, LINK_NAME and NEURON, and from/to for LINK_PAIR.
     */
    private Ast.Remove parseRemove() {
        Token bang = next();                       // '!'
        if (peek().type == Token.Type.HASH) {      // !#layer
            next();
            Token id = expect(Token.Type.ID, "после '#' ожидалось имя слоя");
            return new Ast.Remove(bang.line, Ast.Remove.Kind.LAYER, id.text, null, null);
        }
        if (peek().type == Token.Type.TILDE) {     // !~name  or  !~(a, b)
            next();
            if (peek().type == Token.Type.LPAREN) {
                next();
                String from = expect(Token.Type.ID, "ожидался источник").text;
                expect(Token.Type.COMMA, "ожидалась ','");
                String to = expect(Token.Type.ID, "ожидался приёмник").text;
                expect(Token.Type.RPAREN, "ожидалась ')'");
                return new Ast.Remove(bang.line, Ast.Remove.Kind.LINK_PAIR, null, from, to);
            }
            Token name = expect(Token.Type.ID, "после '~' ожидалось имя связи");
            return new Ast.Remove(bang.line, Ast.Remove.Kind.LINK_NAME, name.text, null, null);
        }
        Token id = expect(Token.Type.ID, "после '!' ожидалось имя, '~' или '#'");   // !name
        return new Ast.Remove(bang.line, Ast.Remove.Kind.NEURON, id.text, null, null);
    }

    /**
     * Mirrors parseRemove but has no layer form, so "?#x" falls through to the final expect and
     * fails there.
     */
    private Ast.Query parseQuery() {
        Token q = next();                          // '?'
        if (peek().type == Token.Type.TILDE) {     // ?~name  or  ?~(a, b)
            next();
            if (peek().type == Token.Type.LPAREN) {
                next();
                String from = expect(Token.Type.ID, "ожидался источник").text;
                expect(Token.Type.COMMA, "ожидалась ','");
                String to = expect(Token.Type.ID, "ожидался приёмник").text;
                expect(Token.Type.RPAREN, "ожидалась ')'");
                return new Ast.Query(q.line, Ast.Query.Kind.LINK_PAIR, null, from, to);
            }
            Token name = expect(Token.Type.ID, "после '~' ожидалось имя связи");
            return new Ast.Query(q.line, Ast.Query.Kind.LINK_NAME, name.text, null, null);
        }
        Token id = expect(Token.Type.ID, "после '?' ожидалось имя нейрона или '~'");   // ?name
        return new Ast.Query(q.line, Ast.Query.Kind.NEURON, id.text, null, null);
    }

    private Token peek() { return tokens.get(pos); }

    private Token next() {
        Token t = tokens.get(pos);
        // EOF is sticky, so repeated calls at the end keep returning it, and loops and error
        // messages see EOF instead of running off the list.
        if (t.type != Token.Type.EOF) pos++;
        return t;
    }

    /**
     * Returns the consumed token so callers can read its text or number. On a mismatch it appends
     * the actual token text to the caller's message.
     */
    private Token expect(Token.Type type, String message) {
        Token t = peek();
        if (t.type != type) {
            throw new HeraclitException(t.line, message + ", получено: '" + t.text + "'");
        }
        return next();
    }
}
