/*
 * Callback receiving whether an edited definition has changed.
 */
package uk.co.solvifen.backup.GUI;

public interface EditDefinitionChangedListener
{
	public void editDefinitionChanged(boolean changed);
}
