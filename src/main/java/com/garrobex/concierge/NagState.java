/*
 * Licence states as stored by name in the provider's "state" column.
 */
package com.garrobex.concierge;

/**
 * The licence state of an app as the infrastructure app's store reports it. INIT means the state
 * is not known yet.
 */
public enum NagState {
    INIT,
    NOT_PAID,
    TRIAL,
    PAID
}
