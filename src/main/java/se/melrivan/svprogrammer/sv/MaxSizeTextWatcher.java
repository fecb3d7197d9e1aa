package se.melrivan.svprogrammer.sv;

import android.text.Editable;
import android.text.TextWatcher;

import java.math.BigInteger;

/**
 * Keeps the text a number no larger than max. Empty or unreadable text becomes 0, and a larger
 * number becomes max.
 */
public class MaxSizeTextWatcher implements TextWatcher {
	private final BigInteger max;

	public MaxSizeTextWatcher(BigInteger max) {
		this.max = max;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		BigInteger value = MinSizeTextWatcher.parse(s, BigInteger.ZERO);
		if (value.compareTo(max) > 0)
			value = max;
		MinSizeTextWatcher.replace(s, value);
	}
}
