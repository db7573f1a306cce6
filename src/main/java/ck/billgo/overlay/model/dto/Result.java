/*
 * Base for result objects that fill their own fields from a response string.
 */
package ck.billgo.overlay.model.dto;

public abstract class Result {
	
	
	public abstract void parseResponse(String response);
}
