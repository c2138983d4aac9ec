package edu.gallavan.cs.mssn.onoff;

/**
 * Callback through which a finished task hands back its result text.
 */
public interface TaskDelegate {

    void TaskCompletionResult(String result);
}
