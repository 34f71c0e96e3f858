/*
 * Tests text against a pattern string compiled through a per-instance cache of up to 100 patterns;
 * a full match counts, and a prefix-only match counts just when isExcluded is true.
 */
package app.regex;

import patterns.PatternSource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexMatcher implements CharMatcher {

  private final PatternCache patternCache = new PatternCache(100);

  private RegexMatcher() {}

  public static CharMatcher create() {
    return new RegexMatcher();
  }

  /**
   * With pattern "abc": "abc" gives true, "abcd" gives isExcluded, and "xabc" gives false because
   * lookingAt anchors at the start.
   */
  private static boolean matchPattern(CharSequence charSequence, Pattern pattern, boolean isExcluded) {
    Matcher matcher = pattern.matcher(charSequence);
    if (!matcher.lookingAt()) {
      return false;
    } else if (matcher.matches()) {
      return true;
    } else {
      return isExcluded;
    }
  }

  @Override
  public boolean matches(CharSequence charSequence, PatternSource pattern, boolean isExcluded) {
    String str = pattern.getPattern();

    // An empty pattern never matches
    if (str.length() == 0) {
      return false;
    }
    return matchPattern(charSequence, patternCache.getPattern(str), isExcluded);
  }
}
