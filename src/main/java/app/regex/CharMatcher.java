/*
 * Contract for testing a character sequence against a pattern source.
 */
package app.regex;

import patterns.PatternSource;

public interface CharMatcher {
  boolean matches(CharSequence charSequence, PatternSource pattern, boolean isExcluded);
}
