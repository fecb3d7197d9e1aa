/*
 * Maps a string onto a fixed run of `length` registers holding one UTF-8 byte each: read collects
 * bytes up to the first zero or the end and decodes them, while write encodes the text and fills
 * the remaining registers with zeros.
 */
package se.melrivan.svprogrammer.sv;

import android.util.SparseIntArray;

import java.io.UnsupportedEncodingException;

public class CharArray extends Variable {
  private final int length;

  public CharArray(final String name, final int svNr, final boolean canWrite, final String category,
                   final boolean advanced, final int length)
  {
    super(SVType.string, name, svNr, canWrite, category, advanced);
    this.length = length;
  }

  public String read(final SparseIntArray svArray)
  {
    int stringLength;
    byte[] temp = new byte[length];
    stringLength = temp.length;
    for (int i = 0; i < temp.length; i++) {
      int currByte = svArray.get(getSvNumber() + i);
      // A zero byte ends the string early; without one, all length bytes are decoded.
      if (currByte == 0) {
        stringLength = i;
        break;
      }
      temp[i] = (byte)currByte;
    }
    byte[] arr = new byte[stringLength];
    System.arraycopy(temp, 0, arr, 0, stringLength);
    // Stays null, and is returned, if the charset lookup throws.
    String s = null;
    try {
      s =  new String(arr, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return s;
  }

  public void write(final SparseIntArray svArray, final String text)
  {
    try {
      byte[] arr = text.getBytes("UTF-8");
      // Encoded bytes beyond length are dropped, so the stored text is cut at length bytes.
      for (int i=0; i<length; i++) {
        if (i >= arr.length)
          svArray.put(getSvNumber()+i, 0);
        else
          svArray.put(getSvNumber()+i, arr[i]&0xFF);
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  public int getLength()
  {
    return length;
  }
}
