/*
 * The result or error text of one asynchronous registration step, used by both GCM classes.
 */
package armor.browser.gcm;

public interface RegistrationCallback {
    void onSuccess(String result);

    void onError(String error);
}
