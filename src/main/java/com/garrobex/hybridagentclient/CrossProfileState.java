/*
 * Values for the hybrid agent's cross-profile communication state, read back from a Bundle as a
 * serializable.
 */
package com.garrobex.hybridagentclient;

/**
 * Cross-profile communication state as the hybrid agent reports it (read back with
 * Bundle.getSerializable). DISABLED_RECHECK is a disabled state worth asking about again later.
 */
public enum CrossProfileState {
    UNKNOWN,
    ENABLED,
    DISABLED,
    DISABLED_RECHECK
}
