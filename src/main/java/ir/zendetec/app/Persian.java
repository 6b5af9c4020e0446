package ir.zendetec.app;

/** Writes numbers with Persian digits for the texts that the app shows. */
public final class Persian {
  private Persian() {}

  public static String digits(int n) {
    final StringBuilder s = new StringBuilder(Integer.toString(n));
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      if (c >= '0' && c <= '9') s.setCharAt(i, (char) ('۰' + (c - '0')));
    }
    return s.toString();
  }
}
