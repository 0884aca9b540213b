/*
 * Declares a provider whose behaviour comes wholly from BaseKeepAliveProvider; it adds no members.
 */
package com.garrobex.calendar.provider;

import keepalive.BaseKeepAliveProvider;

public class KeepAliveProvider extends BaseKeepAliveProvider {
}
