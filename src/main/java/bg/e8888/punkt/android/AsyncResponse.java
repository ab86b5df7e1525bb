/*
 * Callback that receives a task's string output and an isCurrent flag.
 */
package bg.e8888.punkt.android;

public interface AsyncResponse {
    void processFinish(String output, boolean isCurrent);
}
