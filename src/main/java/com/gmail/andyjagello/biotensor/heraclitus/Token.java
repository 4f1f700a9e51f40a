/*
 * One lexical unit of Heraclitus source: its kind, the characters it was read from, the value of a
 * number, and the 1-based line of its first character, which the parser quotes in its errors.
 */
package com.gmail.andyjagello.biotensor.heraclitus;

/** Токен Гераклита. */
public class Token {

    /** Kinds of token; the parser switches on these bare names. */
    public enum Type { ID, NUMBER, HASH, TILDE, BANG, QUESTION, LPAREN, RPAREN, COMMA, DOT, EOF }

    public final Type type;
    /** The source characters; empty for EOF, never null. */
    public final String text;
    /** Parsed value of a NUMBER; 0 for every other kind. */
    public final double number;
    public final int line;

    public Token(Type type, String text, double number, int line) {
        this.type = type;
        this.text = text;
        this.number = number;
        this.line = line;
    }
}
