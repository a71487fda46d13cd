/*
 * Holds one immutable header name and body pair that only this package can create; toString joins
 * them as "name: body".
 */
package org.jaltavia.header;

public final class HeaderField {
	private final String name;
	private final String body;

	HeaderField(final String name, final String body) {
		this.name = name;
		this.body = body;
	}

	public final String getName() {
		return name;
	}

	public final String getBody() {
		return body;
	}

	@Override
	public final String toString() {
		return name + ": " + body;
	}
}
