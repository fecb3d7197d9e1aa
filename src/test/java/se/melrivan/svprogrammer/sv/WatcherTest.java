/*
 * Tests how the input watchers rewrite an EditText as text is set: they clamp numbers between
 * bounds and cut text at a byte length.
 */
package se.melrivan.svprogrammer.sv;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatcherTest {
	private final EditText field = new EditText(RuntimeEnvironment.getApplication());

	@Test
	public void numberWatchersKeepTheFieldANumberWithinTheirBounds() {
		field.addTextChangedListener(new MaxSizeTextWatcher(BigInteger.valueOf(100)));
		// Both watchers stay on the field for the whole test and act on every setText.
		field.addTextChangedListener(new MinSizeTextWatcher(BigInteger.valueOf(5)));
		field.setText("250");
		assertEquals("100", field.getText().toString());
		field.setText("3");
		assertEquals("5", field.getText().toString());
		field.setText("");
		// With a minimum present, an empty field becomes that minimum, 5.
		assertEquals("5", field.getText().toString());
		field.setText("42");
		assertEquals("42", field.getText().toString());
	}

	@Test
	public void maxWatcherAloneTurnsAnEmptyFieldIntoZero() {
		field.addTextChangedListener(new MaxSizeTextWatcher(BigInteger.valueOf(2048)));
		field.setText("");
		// With only a maximum, an empty field becomes 0.
		assertEquals("0", field.getText().toString());
	}

	@Test
	public void byteLengthWatcherDropsWholeCharactersPastTheLimit() {
		field.addTextChangedListener(new MaxByteLengthWatcher(4, "UTF-8"));
		field.setText("abcdef");
		assertEquals("abcd", field.getText().toString());
		field.setText("aåö");
		// In UTF-8, a takes one byte and å and ö two each, 5 in all; ö is dropped whole, leaving 3
		// bytes rather than a split character.
		assertEquals("aå", field.getText().toString());
	}
}
