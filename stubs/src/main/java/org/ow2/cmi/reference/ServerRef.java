package org.ow2.cmi.reference;

/**
 * Stand-in for the clustering framework's reference on a server: the protocol that it is reached
 * by and its provider URL. Two references are equal when both are.
 */
public class ServerRef implements ServerId {

	private static final long serialVersionUID = 1L;

	private final String protocol;

	private final String providerURL;

	public ServerRef(String protocol, String providerURL) {
		this.protocol = protocol;
		this.providerURL = providerURL;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getProviderURL() {
		return providerURL;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ServerRef && protocol.equals(((ServerRef) other).protocol)
				&& providerURL.equals(((ServerRef) other).providerURL);
	}

	@Override
	public int hashCode() {
		return 31 * protocol.hashCode() + providerURL.hashCode();
	}

	@Override
	public String toString() {
		return protocol + ":" + providerURL;
	}
}
