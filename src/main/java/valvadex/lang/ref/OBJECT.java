package valvadex.lang.ref;

/**
 * A holder whose value a lambda can set.
 */
public class OBJECT<T> {
	public T value;
}
