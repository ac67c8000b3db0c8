/*
 * The agent's view of an HTTP response; TxTrace puts getStatus in each ended transaction's line.
 */
package valvadex.agent.api.trace;

public interface Response {
	public int getStatus();

	public String getHeader(String key);

	public boolean setNewClientCookie(long wclientid);

	public boolean sendRedirect(String url);

	public boolean sendMessage(String message);

	public boolean sendHtml(String html);
}
