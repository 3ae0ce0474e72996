/*
 * Checked error raised by expression parsing and evaluation.
 */
package edu.garvodor.hcs.ppw.pdm.highlevel;

public class EvaluationException extends Exception {
    public EvaluationException(String message) {
        super(message);
    }
}
