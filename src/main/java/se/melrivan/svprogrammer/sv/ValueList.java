/*
 * Wraps another variable so its raw value can be shown and chosen by name, copying that variable's
 * name, SV number, write flag, category and advanced flag while reporting type valuelist.
 * values[i] pairs with names[i]. getName returns the first matching name or null, and getValue
 * returns the first matching value or -1.
 */
package se.melrivan.svprogrammer.sv;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class ValueList extends Variable {

	private final String[] names;
	private final BigInteger[] values;
	private final Variable variable;

	public ValueList(Variable variable, BigInteger[] values, String[] names) {
		super(SVType.valuelist, variable.getName(), variable.getSvNumber(), variable.canWrite(), variable.getCategory(), variable.isAdvanced());
		this.variable = variable;
		this.values = values;
		this.names = names;
	}

	public List<String> getNames() {
		return Arrays.asList(names);
	}

	public List<BigInteger> getValues() {
		return Arrays.asList(values);
	}

	public String getName(BigInteger value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return names[i];
			}
		}

		return null;
	}

	public BigInteger getValue(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return values[i];
			}
		}

		return BigInteger.valueOf(-1);
	}

	public Variable getVariable() {
		return variable;
	}
}
