/*
 * Splits Heraclitus source text into tokens by the same rules the code editor uses to colour it:
 * whitespace (DEL included) is skipped, "//" comments run to the end of the line, the symbols
 * ~ # ! ? ( ) , . are single tokens, a number is an optional minus before a digit, ASCII digits
 * and an optional fraction with at least one digit, and an identifier starts with a letter or '_'
 * and goes on with letters, digits or '_'. Only '\n' counts lines. The list always ends with one
 * EOF token; any other character throws HeraclitException with its line.
 */
package com.gmail.andyjagello.biotensor.heraclitus;

import java.util.ArrayList;
import java.util.List;

/** Лексер: текст -> токены. */
public class Lexer {

    private final String src;

    public Lexer(String src) {
        this.src = src == null ? "" : src;
    }

    public List<Token> tokenize() {
        List<Token> out = new ArrayList<>();
        int line = 1;
        int i = 0;
        int n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            if (c == '\n') { line++; i++; continue; }
            if (Character.isWhitespace(c) || Character.isSpaceChar(c) || c == 127) { i++; continue; }
            // комментарий до конца строки
            if (c == '/' && i + 1 < n && src.charAt(i + 1) == '/') {
                while (i < n && src.charAt(i) != '\n') i++;
                continue;
            }
            Token.Type sym = symbol(c);
            if (sym != null) {
                out.add(new Token(sym, String.valueOf(c), 0, line));
                i++;
                continue;
            }
            // Example: "-0.8" is one number, while "1." is the number 1 followed by a dot.
            if (isDigit(c) || (c == '-' && i + 1 < n && isDigit(src.charAt(i + 1)))) {
                int start = i;
                if (c == '-') i++;
                while (i < n && isDigit(src.charAt(i))) i++;
                if (i + 1 < n && src.charAt(i) == '.' && isDigit(src.charAt(i + 1))) {
                    i++;
                    while (i < n && isDigit(src.charAt(i))) i++;
                }
                String text = src.substring(start, i);
                out.add(new Token(Token.Type.NUMBER, text, Double.parseDouble(text), line));
                continue;
            }
            if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_')) i++;
                out.add(new Token(Token.Type.ID, src.substring(start, i), 0, line));
                continue;
            }
            throw new HeraclitException(line, "неожиданный символ '" + c + "'");
        }
        out.add(new Token(Token.Type.EOF, "", 0, line));
        return out;
    }

    private static boolean isDigit(char c) { return c >= '0' && c <= '9'; }

    /** Single-character tokens; null for anything else. */
    private static Token.Type symbol(char c) {
        switch (c) {
            case '~': return Token.Type.TILDE;
            case '#': return Token.Type.HASH;
            case '!': return Token.Type.BANG;
            case '?': return Token.Type.QUESTION;
            case '(': return Token.Type.LPAREN;
            case ')': return Token.Type.RPAREN;
            case ',': return Token.Type.COMMA;
            case '.': return Token.Type.DOT;
            default: return null;
        }
    }
}
