package com.kk.poem.view;

/**
 * A simple text list provider that can produce a list of numbers between the
 * minimum and maximum values specified in the constructor.
 * 
 */
public class NumberRange implements TextListProvider {
  public static final int DEFAULT_MAX = 9;
  private static final int DEFAULT_MIN = 0;
  private int min, max;
  private String format;

  /**
   * Creates a text list provider that generates a list of integers between
   * {@value #DEFAULT_MIN} and {@value #DEFAULT_MAX}.
   */
  public NumberRange() {
    this(DEFAULT_MIN, DEFAULT_MAX);
  }

  /**
   * Creates a text list provider that generates a list of integers between the
   * specified values.
   * 
   * @param min
   *          The minimum value of the range of integers
   * @param max
   *          The maximum value of the range of integers
   */
  public NumberRange(int min, int max) {
    this(min, max, null);
  }

  /**
   * Create number range with custom format string
   * 
   * @param min
   *          The minimum value of the range of integers
   * @param max
   *          The maximum value of the range of integers
   * @param format
   *          Number format string
   */
  public NumberRange(int min, int max, String format) {
    this.min = min;
    this.max = max;
    this.format = format;
  }

  /**
   * Indices outside 0..getCount()-1 return null. Otherwise the result is min + i, e.g. min 5 and i
   * 2 give 7, or "07" with format "%02d".
   */
  @Override
  public String getText(int i) {
    String text = null;
    if (i >= 0 && i < getCount()) {
      int num = min + i;
      if (format != null) {
        text = String.format(format, num);
      } else {
        text = Integer.toString(num);
      }
    }
    return text;
  }

  @Override
  public int getCount() {
    // The range is inclusive at both ends, e.g. 0..9 gives 10. If max < min the count is zero or
    // negative, and getText always returns null.
    return max - min + 1;
  }

  /*
   * Number of characters of the widest value, including a minus sign when
   * the range starts below zero.
   */
  @Override
  public int getStyle() {
    // For example, min -12 and max 5: "12" has length 2, plus 1 for the sign, giving 3.
    int styleNum = Integer.toString(Math.max(Math.abs(max), Math.abs(min)))
        .length();
    return (min < 0) ? styleNum+1 : styleNum;
  }

}
