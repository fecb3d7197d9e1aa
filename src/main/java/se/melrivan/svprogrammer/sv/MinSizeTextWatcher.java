package se.melrivan.svprogrammer.sv;

import android.text.Editable;
import android.text.TextWatcher;

import java.math.BigInteger;

/**
 * Keeps the text a number no smaller than min. Empty or unreadable text becomes min.
 */
public class MinSizeTextWatcher implements TextWatcher {
	private final BigInteger min;

	public MinSizeTextWatcher(BigInteger min) {
		this.min = min;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		BigInteger value = parse(s, min);
		if (value.compareTo(min) < 0)
			value = min;
		replace(s, value);
	}

	static BigInteger parse(CharSequence s, BigInteger fallback) {
		try {
			return new BigInteger(s.toString());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Replaces the text only when it differs, so the watchers that the replacement calls again
	 * leave it alone.
	 */
	static void replace(Editable s, BigInteger value) {
		if (!value.toString().contentEquals(s))
			s.replace(0, s.length(), value.toString());
	}
}
