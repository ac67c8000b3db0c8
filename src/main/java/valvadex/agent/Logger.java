package valvadex.agent;

public class Logger {

	/**
	 * Prints one line to standard output, and the stack when a Throwable is given.
	 */
	public static void println(String message, Throwable t) {
		System.out.println("[VALVADEX] " + message);
		if (t != null) {
			t.printStackTrace(System.out);
		}
	}
}
