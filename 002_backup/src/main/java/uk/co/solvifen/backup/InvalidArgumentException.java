package uk.co.solvifen.backup;

/**
 *  Invalid means that the argument does not satisfy a local correctness
 *  assertion - e.g. bad hex digits.
 */
public class InvalidArgumentException
	extends BackupException
{
	public InvalidArgumentException() {
		super();
	}

	public InvalidArgumentException(String msg) {
		super(msg);
	}
}
