/*
 * Declares a service whose behaviour comes wholly from BaseKeepAliveService; it adds no members.
 */
package com.garrobex.calendar.service;

import keepalive.BaseKeepAliveService;

public class KeepAliveService extends BaseKeepAliveService {
}
