/*
 * Holds the byte length and the minimum and maximum given for an integer variable of the passed
 * SVType, storing them as passed with no reading, writing or range checks of its own.
 */
package se.melrivan.svprogrammer.sv;

public class Int extends Variable
{
  private final int length;
  private final long maxValue;
  private final long minValue;

  public Int(final SVType kind, final String name, final int svNr, final boolean canWrite, final String category,
            final boolean advanced, final int length, final long minValue, final long maxValue)
  {
    super(kind, name, svNr, canWrite, category, advanced);
    this.length = length;
    this.maxValue = maxValue;
    this.minValue = minValue;
  }

  public int getLength()
  {
    return length;
  }

  public long getMaxValue()
  {
    return maxValue;
  }

  public long getMinValue()
  {
    return minValue;
  }
}
