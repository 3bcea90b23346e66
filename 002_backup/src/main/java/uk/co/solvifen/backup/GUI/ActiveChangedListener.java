/*
 * Declares one callback that receives the new active state as a boolean.
 */
package uk.co.solvifen.backup.GUI;

public interface ActiveChangedListener {
	public void activeChanged(boolean newState);
}
