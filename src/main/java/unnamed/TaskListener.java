/*
 * Callbacks screens pass to showDialog; both screens route onResult to onSuccess.
 */
package unnamed;

public interface TaskListener {
	void onSuccess();

	void onFailure();

	void onResult(Object result);
}
