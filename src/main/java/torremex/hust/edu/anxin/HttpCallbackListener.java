/*
 * Receives an HTTP request's outcome: response text, or the failure's exception.
 */
package torremex.hust.edu.anxin;

public interface HttpCallbackListener {
    void onFinish(String response);
    void onError(Exception e);
}
