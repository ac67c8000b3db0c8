/*
 * A mutable string holder; JdbcUrls.getURL stores the connection's URL in it.
 */
package valvadex.lang.value;

public class TextValue {
	public String value;
}
