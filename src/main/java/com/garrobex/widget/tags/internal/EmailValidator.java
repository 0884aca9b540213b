/*
 * Accepts a string only if, after trimming, its first '@' is neither the first nor the last
 * character: "a@b" passes, while "@b", "a@" and null fail.
 */
package com.garrobex.widget.tags.internal;

public class EmailValidator {

  public EmailValidator() {

  }

  public static boolean isValidEmail(final String emailAddress) {
    if (emailAddress == null) {
      return false;
    } else {
      final String trimmedEmail = emailAddress.trim();
      if (trimmedEmail.isEmpty()) {
        return false;
      }

      final int atPos = trimmedEmail.indexOf('@');
      if (atPos > 0 && atPos != trimmedEmail.length() - 1) {
        return true;
      } else {
        return false;
      }
    }
  }
}
