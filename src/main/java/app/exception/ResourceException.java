/*
 * Checked exception that carries a string resource id in place of a message.
 */
package app.exception;

public class ResourceException extends Exception {
	
	private int messageId;

	public ResourceException(int messageId) {
		super();
		this.messageId = messageId;
	}
	
	public int getMessageId() {
		return messageId;
	}
}
