/*
 * Holds the resource identifier of the XML file read for reset settings.
 */
package com.garrobex.device.reset;

public final class ResetResources {

    public static final class Xml {

        public static final int device_reset_configuration = 2131165188;
    }
}
