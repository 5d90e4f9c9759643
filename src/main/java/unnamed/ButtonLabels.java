/*
 * Holds three fixed label strings in one shared static array.
 */
package unnamed;

public final class ButtonLabels {
   public static final String[] LABELS = new String[]{"\u7ee7\u7eed", "\u5f00\u59cb", "\u8df3\u8fc7"};
}
