/*
 * Recursive-descent parser that turns tokens from a SimpleTokenizer into a binary tree of
 * ParseNodes. It keeps one token of lookahead: next is the upcoming token and current is the one
 * just consumed. parseA handles + and -, parseB handles * and /, and parseC handles operands and
 * parentheses. Their loops nest earlier operations to the left, making the operators
 * left-associative. Call init, then parse, then getParseRoot.
 */
package edu.garvodor.hcs.ppw.pdm.highlevel;

/*
    Parses an expression with integer addition, subtraction,
    multiplication, and division with precedence of * and / over
    + and -. Supports parentheses.

    A -> B
    A -> B + A
    A -> B - A
    B -> C
    B -> C * B
    B -> C / B
    C -> Token
    C -> (A)
*/

public class ExpressionParser {
    /**
     * Leaves have both children null; operator nodes have both set.
     */
    public class ParseNode {
        ParseNode leftChild;
        ParseNode rightChild;
        SimpleTokenizer.Token tok;

        public ParseNode(ParseNode left, ParseNode right, SimpleTokenizer.Token tok) {
            leftChild = left;
            rightChild = right;
            this.tok = tok;
        }

        public ParseNode getLeftChild() {
            return leftChild;
        }

        public ParseNode getRightChild() {
            return rightChild;
        }

        public SimpleTokenizer.Token getToken() {
            return tok;
        }

        public String toString() {
            return toString(1);
        }

        /**
         * Indents by level spaces, and children by two more; children are printed only when both
         * exist.
         */
        public String toString(int level) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < level; i++) {
                sb.append(" ");
            }
            sb.append(tok);

            if (leftChild != null && rightChild != null) {
                sb.append("\n");
                sb.append(leftChild.toString(level + 2));
                sb.append("\n");
                sb.append(rightChild.toString(level + 2));
            }

            return sb.toString();
        }
    }

    ParseNode root;
    SimpleTokenizer tokenizer;
    SimpleTokenizer.Token current, next;

    public ExpressionParser(SimpleTokenizer tokenizer) {
        this.tokenizer = tokenizer;
        root = null;
        current = null;
        next = null;
    }

    public void init(String s) {
        tokenizer.init(s);
    }

    /**
     * Primes the lookahead; input with only skipped tokens leaves the root null, which the
     * evaluator treats as 0.
     */
    public void parse() throws EvaluationException {
        readNextToken();

        if (next == null) {
            root = null;
        } else {
            root = parseA();
            checkDone();
        }
    }

    public ParseNode getParseRoot() {
        return root;
    }

    // Token types: 1 = identifier, 2 = integer, 3 = operator,
    // 4 = skipped, 5 = open parenthesis, 6 = close parenthesis
    void readNextToken() throws EvaluationException {
        current = next;
        SimpleTokenizer.Token maybeNext = tokenizer.getNextToken();

        while (maybeNext != null && maybeNext.getType() == 4) {
            maybeNext = tokenizer.getNextToken();
        }

        next = maybeNext;
    }

    void advance() throws EvaluationException {
        readNextToken();
    }

    /**
     * Any token left after parseA becomes current and is rejected; for 1 2 the tree is the leaf 1
     * and checkDone fails on 2.
     */
    void checkDone() throws EvaluationException {
        readNextToken();

        if (current != null) {
            throw new EvaluationException("Invalid extra input");
        }
    }

    /**
     * The loop folds each new operand into the left side, so 1-2-3 becomes -(-(1, 2), 3) = -4, not
     * 1-(2-3).
     */
    ParseNode parseA() throws EvaluationException {
        ParseNode res = parseB();

        boolean done = false;

        while (!done) {
            done = true;

            if (next != null &&
                next.getType() == 3 &&
                (next.getText().equals("+") ||
                 next.getText().equals("-"))) {

                done = false;
                advance();
                // After advance, the operator just consumed is in current.
                SimpleTokenizer.Token op = current;

                res = new ParseNode(res, parseB(), op);
            }
        }

        return res;
    }

    ParseNode parseB() throws EvaluationException {
        ParseNode res = parseC();

        boolean done = false;

        while (!done) {
            done = true;

            if (next != null &&
                next.getType() == 3 &&
                (next.getText().equals("*") ||
                 next.getText().equals("/"))) {

                done = false;
                advance();
                SimpleTokenizer.Token op = current;

                res = new ParseNode(res, parseC(), op);
            }
        }

        return res;
    }

    /**
     * An identifier or integer becomes a leaf; an open parenthesis parses a full sum and must be
     * followed by a close parenthesis, and the parentheses add no node. For 1+, parseC finds no
     * token and reports a premature end.
     */
    ParseNode parseC() throws EvaluationException {
        if (next == null) {
            throw new EvaluationException("Premature end of input");
        }

        ParseNode res;

        switch (next.getType()) {
            case 1:
            case 2:
                advance();
                return new ParseNode(null, null, current);

            case 5:
                advance();
                res = parseA();

                if (next == null || next.getType() != 6) {
                    throw new EvaluationException("Expected: end parenthesis");
                }

                advance();
                return res;

            default:
                throw new EvaluationException("Expected: identifier, integer, operator, or parenthesis");
        }
    }

    void test(String input) {
        try {
            System.out.println("Input : " + input);
            init(input);
            parse();
            System.out.println(getParseRoot());
        } catch (EvaluationException e) {
            System.out.println(e);
        }
    }

    public static void main(String[] args) {
        ExpressionParser e = new ExpressionParser(new SimpleTokenizer());

        e.test("(3+4+5)*(6-7-8)");
        e.test("(3+4)-(4*threads*12)");
        e.test("1+2+3*4*5*6/7/8/9-10-11-12");
        e.test("1+");
        e.test("(1+2)+(3+)");
    }
}
