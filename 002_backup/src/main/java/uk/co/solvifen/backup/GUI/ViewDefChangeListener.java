/*
 * Callback interface told when a backup definition is selected or when none is selected.
 */
package uk.co.solvifen.backup.GUI;

import uk.co.solvifen.backup.client.BackupDefinition;

public interface ViewDefChangeListener{

    public void definitionSelected(final
                                   BackupDefinition definition);

    public void noDefinitionSelected();
}
