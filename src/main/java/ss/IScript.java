package ss;

/**
 * A script that can be run.
 */
public interface IScript {
	/** @return the name of the script to run next, or null */
	String run() throws InterruptedException;
}
