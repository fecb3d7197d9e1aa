/*
 * Describes a field of `length` bits that starts `start` bits into the register at getSvNumber()
 * and may run into later registers, one byte each, with the first register least significant. read
 * and write convert the span to and from a BigInteger, and write keeps neighbouring bits.
 * markDirty and isDirty use matching byte masks so only the field's own bits count.
 */
package se.melrivan.svprogrammer.sv;

import android.util.SparseIntArray;

import java.math.BigInteger;

public class Bits extends Variable
{
  /**
   * Modulus used by write to take the lowest byte of the shifted value.
   */
  private final static BigInteger ONE_BYTE = BigInteger.valueOf(256);

  private final int start;
  private final int length;
  private final int bytesLength;
  private final BigInteger maxValue;
  private final BigInteger minValue;

  public Bits(final String name, final int svNr, final boolean canWrite, final String category,
              final boolean advanced, final int start, final int length)
  {
    this(name, svNr, canWrite, category, advanced, start, length, null, null);
  }

  public Bits(final String name, final int svNr, final boolean canWrite, final String category,
              final boolean advanced, final int start, final int length, final BigInteger minValue,
              final BigInteger maxValue) {
    super(SVType.bits, name, svNr, canWrite, category, advanced);
    this.start = start;
    this.length = length;
    // Registers touched: with start 3 and length 10, (3+10-1)/8+1 gives 2.
    this.bytesLength = (start + length - 1) / 8 + 1;
    // this.maxValue is still unset here, so getMaxValue gives 2^length-1 and a custom maximum is
    // kept only below it.
    if (maxValue != null && getMaxValue().compareTo(maxValue) > 0) {
      this.maxValue = maxValue;
    }
    else {
      this.maxValue = null;
    }
    // A minimum is kept only above zero and below the maximum just settled; otherwise getMinValue
    // gives zero.
    if (minValue != null && BigInteger.ZERO.compareTo(minValue) < 0 && getMaxValue().compareTo(minValue) > 0) {
      this.minValue = minValue;
    }
    else
      this.minValue = null;
  }

  public int getStart()
  {
    return start;
  }

  public int getLength()
  {
    return length;
  }

  public int getBytesLength()
  {
    return bytesLength;
  }

  public BigInteger read(final SparseIntArray svArray)
  {
    // Element 0 stays zero as a sign byte, so the value is never negative; registers go in
    // reversed, so with start 3 and length 10 the result is (b1<<8|b0)>>3 masked to 0x3FF.
    byte[] array = new byte[bytesLength + 1];
    for (int i = 0; i < bytesLength; i++)
      array[bytesLength - i] = (byte) svArray.get(getSvNumber() + i);

    return new BigInteger(array).shiftRight(start).and(BigInteger.ONE.shiftLeft(length).subtract(BigInteger.ONE));
  }

  public void write(final SparseIntArray svArray, final BigInteger toWrite)
  {
    BigInteger integer = toWrite.shiftLeft(start);
    for (int i = 0; i < bytesLength; i++) {
      int currentByte = integer.mod(ONE_BYTE).intValue();
      if (i == 0) {
        int lastValue = svArray.get(getSvNumber());
        // Keep the old bits below start in the first byte.
        lastValue = lastValue & (1 << start) - 1;
        currentByte = currentByte | lastValue;
      }
      if (i == bytesLength - 1) {
        int lastValue = svArray.get(getSvNumber() + i);
        // Field bits in the last byte: 5 for start 3, length 10, so old bits 5–7 survive; a
        // one-byte field gets both merges.
        int numberOfBits = (start + length - 1) % 8 + 1;
        lastValue = lastValue & ~((1 << numberOfBits) - 1);
        currentByte = currentByte | lastValue;
      }
      svArray.put(getSvNumber()+i, currentByte);
      integer = integer.shiftRight(8);
    }
  }

  public BigInteger getMaxValue() {
    return maxValue != null ? maxValue : BigInteger.ONE.shiftLeft(length).subtract(BigInteger.ONE);
  }

  public BigInteger getMinValue() {
    return minValue != null ? minValue : BigInteger.ZERO;
  }

  public void markDirty(final SVLibrary lib)
  {
    for (int i = 0; i < bytesLength; i++) {
      // Edge bytes get partial masks, 0xF8 and 0x1F for start 3, length 10; inner bytes are marked
      // whole.
      if (i == 0 || i == bytesLength - 1) {
        int mask = 0xFF;
        if (i == 0)
          mask = mask & ~((1 << start) - 1);
        if (i == bytesLength - 1)
        {
          int numberOfBits = (start + length - 1) % 8 + 1;
          mask = mask & (1 << numberOfBits) - 1;
        }

        lib.markDirty(getSvNumber() + i, mask);
      }
      else {
        lib.markDirty(getSvNumber() + i);
      }
    }
  }

  public boolean isDirty(final SVLibrary lib)
  {
    // Same masks as markDirty; returns at the first dirty byte.
    for (int i = 0; i < bytesLength; i++) {
      if (i == 0 || i == bytesLength - 1) {
        int mask = 0xFF;
        if (i == 0)
          mask = mask & ~((1 << start) - 1);
        if (i == bytesLength - 1)
        {
          int numberOfBits = (start + length - 1) % 8 + 1;
          mask = mask & (1 << numberOfBits) - 1;
        }

        if (lib.isDirty(getSvNumber() + i, mask))
          return true;
      }
      else {
        if (lib.isDirty(getSvNumber() + i))
          return true;
      }
    }
    return false;
  }
}
