package uk.co.solvifen.backup.client;

/**
 * Interface for classes which need to be notified of FileCounter
 * events.
 */

public interface FileCountListener {
  public void updateFileCount (FileCounter fileCount);
  /**
   * Receives null for selected nodes that exist or are virtual.
   */
  public void missingFile (FileTreeNode node);
  public void finishedFileCount (FileCounter fileCount);
}
