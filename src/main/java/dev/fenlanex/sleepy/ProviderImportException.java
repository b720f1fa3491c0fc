/*
 * Checked exception whose message is one of the fixed code strings below. rate() builds
 * "SLEEPY_RATE_LIMIT:" followed by the retry-after value, so callers must read that number from
 * the message.
 */
package dev.fenlanex.sleepy;

final class ProviderImportException extends Exception {
  static final String AUTH = "SLEEPY_IMPORT_AUTH_REQUIRED";
  static final String FORBIDDEN = "SLEEPY_IMPORT_FORBIDDEN";
  static final String NOT_FOUND = "SLEEPY_IMPORT_NOT_FOUND";
  static final String INVALID = "SLEEPY_IMPORT_INVALID_PAGE";
  static final String PROVIDER = "SLEEPY_IMPORT_PROVIDER_ERROR";
  static final String INCOMPLETE = "SLEEPY_IMPORT_INCOMPLETE_METADATA";

  ProviderImportException(String code) {
    super(code);
  }

  static ProviderImportException rate(long retryAfter) {
    return new ProviderImportException("SLEEPY_RATE_LIMIT:" + retryAfter);
  }
}
