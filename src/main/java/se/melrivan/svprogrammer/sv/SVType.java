/*
 * Lists the kinds of SV variable, each with a readable description and a byte length; int2 and
 * int4 span 2 and 4 SVs, and every other type has length 1.
 */
package se.melrivan.svprogrammer.sv;

public enum SVType {

	int1("Integer 0 to 255"), int2("Integer 0 to 65535", 2), int4("Integer 0 to 4294967295", 4), bits("Separate bits"), valuelist(
			"Named values"), string("A text string");

	private final String readable;
	private final int length;

	private SVType(String readable) {
		this.readable = readable;
		this.length = 1;
	}

	private SVType(String readable, int length) {
		this.readable = readable;
		this.length = length;
	}

	public String getReadableRepresentation() {
		return readable;
	}

	public int getLength() {
		return length;
	}
}
