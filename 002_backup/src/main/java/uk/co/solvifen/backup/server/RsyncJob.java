package uk.co.solvifen.backup.server;

import java.io.Serializable;

/**
 * RsyncJob
 * The job that a LobbySession holds; nothing reads its content.
 */
public class RsyncJob implements Serializable {
}
