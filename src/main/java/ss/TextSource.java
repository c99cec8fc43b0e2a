package ss;

/**
 * Gives the texts of the "texts" bundle, formatted with their parameters.
 */
public interface TextSource {
	String getString(String key, Object... params);
}
