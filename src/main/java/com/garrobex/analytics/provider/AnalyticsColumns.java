package com.garrobex.analytics.provider;

import android.provider.BaseColumns;

/**
 * AnalyticsColumns provides the base columns for Analytics tables.
 */
public class AnalyticsColumns implements BaseColumns {}
