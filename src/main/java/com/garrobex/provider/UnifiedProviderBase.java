package com.garrobex.provider;

/**
 * Common base class for the unified provider URI helpers
 */

public abstract class UnifiedProviderBase {

}
