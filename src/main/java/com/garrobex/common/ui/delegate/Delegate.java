package com.garrobex.common.ui.delegate;

/**
 * An object that a {@link DelegateFragment} hands its work to, supplied by the fragment's activity
 * through {@link DelegateFragment.DelegateProvider}.
 */
public interface Delegate {
}
