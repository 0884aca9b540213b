/*
 * Checked exception that carries only a detail message.
 */
package com.garrobex.widget.tags.internal.contacts;

public class LookupException extends Exception {

  public LookupException(String detailMessage) {
    super(detailMessage);
  }

}
