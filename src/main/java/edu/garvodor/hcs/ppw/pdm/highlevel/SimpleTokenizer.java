package edu.garvodor.hcs.ppw.pdm.highlevel;

/**
 * Splits an integer expression into tokens. Token types: 1 = identifier, 2 = integer,
 * 3 = operator (+ - * /), 4 = whitespace (skipped by the parser), 5 = "(", 6 = ")".
 */
public class SimpleTokenizer {
    /**
     * One token and its text; an integer token also has its value.
     */
    public static class Token {
        int type;
        String text;

        public Token(int type, String text) {
            this.type = type;
            this.text = text;
        }

        public int getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        public int getValue() {
            return Integer.parseInt(text);
        }

        public String toString() {
            return text;
        }
    }

    String input;
    int pos;

    public void init(String s) {
        input = s;
        pos = 0;
    }

    /**
     * Returns null at the end of the input. A character that starts no token throws
     * EvaluationException.
     */
    public Token getNextToken() throws EvaluationException {
        if (pos >= input.length()) {
            return null;
        }

        int start = pos;
        char c = input.charAt(pos++);

        if (Character.isWhitespace(c)) {
            while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) pos++;
            return new Token(4, input.substring(start, pos));
        }
        if (Character.isLetter(c) || c == '_') {
            while (pos < input.length() && (Character.isLetterOrDigit(input.charAt(pos)) || input.charAt(pos) == '_')) pos++;
            return new Token(1, input.substring(start, pos));
        }
        if (Character.isDigit(c)) {
            while (pos < input.length() && Character.isDigit(input.charAt(pos))) pos++;
            return new Token(2, input.substring(start, pos));
        }
        if ("+-*/".indexOf(c) >= 0) {
            return new Token(3, String.valueOf(c));
        }
        if (c == '(') {
            return new Token(5, "(");
        }
        if (c == ')') {
            return new Token(6, ")");
        }
        throw new EvaluationException("Unexpected character '" + c + "'");
    }
}
