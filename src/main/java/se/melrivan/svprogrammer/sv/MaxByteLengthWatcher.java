/*
 * Trims edited text from its end, one code point at a time, until its bytes in the named charset
 * fit within maxBytes, then deletes the part that was cut from the Editable.
 */
package se.melrivan.svprogrammer.sv;

import android.text.Editable;
import android.text.TextWatcher;

import java.io.UnsupportedEncodingException;

/**
 * Keeps the text within maxBytes when encoded in the given charset, dropping whole characters
 * from its end.
 */
public class MaxByteLengthWatcher implements TextWatcher {
	private final int maxBytes;
	private final String charsetName;

	public MaxByteLengthWatcher(int maxBytes, String charsetName) {
		this.maxBytes = maxBytes;
		this.charsetName = charsetName;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		int end = text.length();
		try {
			// Stepping back by code points never splits a surrogate pair; with UTF-8 and maxBytes
			// 3, "aé€" (1+2+3 bytes) drops € and stops at "aé", which is 3 bytes.
			while (text.substring(0, end).getBytes(charsetName).length > maxBytes)
				end = text.offsetByCodePoints(end, -1);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset throws on the first getBytes, so end stays at the full length and
			// nothing is cut.
			e.printStackTrace();
		}
		// The delete runs this watcher again, and that pass finds the text fits.
		if (end < text.length())
			s.delete(end, text.length());
	}
}
