/*
 * Receives the outcome of an EventAction, with one method for success and one for failure.
 */
package unnamed;

public interface CallbackListener {
	void onSuccess(EventAction e);

	void onError(EventAction e);
}
