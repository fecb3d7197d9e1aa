/*
 * Holds one SV variable's descriptive data: type, name, starting SV number, write permission,
 * category and advanced flag. Both its natural order and toString use the SV number, so sorting
 * arranges variables by SV number and a label reads like "12: name".
 */
package se.melrivan.svprogrammer.sv;

public class Variable implements Comparable<Variable> {
	private final SVType type;
	private final String name;
	private final int svNr;
	private final boolean canWrite;
	private final String category;
	private final boolean advanced;

	public Variable(SVType type, String name, int svNr, boolean canWrite, String category, boolean advanced) {
		this.type = type;
		this.name = name;
		this.svNr = svNr;
		this.canWrite = canWrite;
		this.category = category;
		this.advanced = advanced;
	}

	public String getName() {
		return name;
	}

	public int getSvNumber() {
		return svNr;
	}

	public SVType getType() {
		return type;
	}

	public boolean canWrite() {
		return canWrite;
	}

	public String getCategory() {
		return category;
	}

	@Override
	public String toString() {
		return svNr + ": " + name;
	}

	public boolean isAdvanced() {
		return advanced;
	}

	@Override
	public int compareTo(Variable another) {
		return getSvNumber() - another.getSvNumber();
	}
}
