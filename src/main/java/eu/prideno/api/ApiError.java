/*
 * Checked exception carrying an address string next to its message.
 */
package eu.prideno.api;

public class ApiError extends Exception {

	private final String address;

	public ApiError(String address, String message) {
		super(message);
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
