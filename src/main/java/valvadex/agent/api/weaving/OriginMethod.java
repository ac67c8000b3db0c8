package valvadex.agent.api.weaving;

import java.io.IOException;

import jakarta.servlet.ServletException;

/**
 * In a weaving method, a call of the woven class's own method of the same name and descriptor,
 * with the same arguments. The weaving engine replaces each call, so these bodies never run in a
 * woven class.
 */
public class OriginMethod {

	public static Object call() {
		throw new IllegalStateException("not woven");
	}

	public static Object callServletException() throws ServletException, IOException {
		throw new IllegalStateException("not woven");
	}
}
