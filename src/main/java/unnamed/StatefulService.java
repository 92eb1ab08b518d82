/*
 * Contract for a service exposing a settable lifecycle State, an accumulated error collection and
 * a stop operation.
 */
package unnamed;

import java.util.Collection;

public interface StatefulService {
	public enum State {
		READY, ERROR, LOADING, STOPPING, STOPPED, READY_NO_CUST, ERROR_NOT_FOUND;
	}
	
	public State getState();
	public void setState(State state);
	public Collection<Throwable> getErrors(); 
	public void addError(Throwable t);
	public void stop();
}
