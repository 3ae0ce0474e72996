/*
 * Evaluates a parse tree from ExpressionParser to an int, looking up named integer variables. The
 * result is cached, and both init and addVariable clear the cache, so variables may be added
 * before or after init as long as getValue comes last.
 */
package edu.garvodor.hcs.ppw.pdm.highlevel;

import java.util.HashMap;

public class ExpressionEvaluator {
    ExpressionParser.ParseNode root;
    /**
     * Cached result, valid only while calculated is true.
     */
    int val = -1;
    boolean calculated;
    HashMap variables;

    public ExpressionEvaluator() {
        variables = new HashMap();
        calculated = false;
    }

    public void init(ExpressionParser.ParseNode root) {
        this.root = root;
        calculated = false;
    }

    public void addVariable(String name, int val) {
        variables.put(name, new Integer(val));
        calculated = false;
    }

    public int getValue() throws EvaluationException {
        if (!calculated) {
            val = calculate(root);
            calculated = true;
        }
        return val;
    }

    // Token types: 1 = variable, 2 = integer, 3 = operator
    public int calculate(ExpressionParser.ParseNode node) throws EvaluationException {
        if (node == null) {
            return 0;
        }

        ExpressionParser.ParseNode l = node.getLeftChild();
        ExpressionParser.ParseNode r = node.getRightChild();
        SimpleTokenizer.Token t = node.getToken();

        if (l != null && r != null) {
            if (t.getType() != 3) {
                throw new EvaluationException("Expected operator");
            }
            String op = t.getText();
            if (op.equals("*")) return calculate(l)*calculate(r);
            if (op.equals("/")) {
                // Integer division by zero raises ArithmeticException, which is rethrown as an
                // EvaluationException.
                try {
                    return calculate(l)/calculate(r);
                } catch (ArithmeticException ex) {
                    throw new EvaluationException(ex.getMessage());
                }
            }
            if (op.equals("+")) return calculate(l)+calculate(r);
            if (op.equals("-")) return calculate(l)-calculate(r);

            throw new EvaluationException("Bad operator " + op);
        }

        switch(t.getType()) {
            case 2: return t.getValue();
            case 1:
                String varname = t.getText();

                if (variables.containsKey(varname)) {
                    return (Integer) variables.get(varname);
                } else {
                    throw new EvaluationException("Unknown variable " + varname);
                }

            default:
                throw new EvaluationException("Expected int or variable");
        }
    }

    /**
     * Parse errors are also EvaluationExceptions, so they are printed here too.
     */
    void test(String input) {
        System.out.println("Input: " + input);
        try {
            ExpressionParser ep = new ExpressionParser(new SimpleTokenizer());
            ep.init(input);
            ep.parse();
            init(ep.getParseRoot());
            System.out.println(getValue());
        } catch (EvaluationException e) {
            e.printStackTrace();
        }
    }



    public static void main(String[] args) {
        ExpressionEvaluator ee = new ExpressionEvaluator();
        ee.addVariable("THREADS", 4);
        ee.test("1+2");
        ee.test("3+4/2*5");
        ee.test("4*THREADS");
        ee.test("1+2+3*4*5*6/7/8/9-10-11-12");
        ee.test("  1+2+3*4*5*6/7/8\n/\t9- 10-11-12  ");
    }
}
