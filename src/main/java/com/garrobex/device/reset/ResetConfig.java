/*
 * Holds two reset flags that DeviceReset.performReset checks. The flags are read from an XML
 * resource, or left false by the empty Builder.
 */
package com.garrobex.device.reset;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.garrobex.common.logging.Logger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResetConfig {
    final boolean clearSharedPrefs;
    final boolean clearAppData;

    private ResetConfig(Builder builder) {
        this.clearSharedPrefs = builder.clearSharedPrefs;
        this.clearAppData = builder.clearAppData;
    }

    public static class Builder {
        /**
         * Both flags default to false, so absent tags or attributes leave that clearing off.
         */
        private boolean clearSharedPrefs = false;
        private boolean clearAppData = false;

        public Builder() {
        }

        public Builder(Context context, int resId) {
            try {
                XmlResourceParser asset = context.getResources().getXml(resId);
                if (asset == null) {
                    throw new IllegalArgumentException("Xml resource not found");
                }

                // Walks every pull-parser event. Only start tags named configuration or
                // shared-preferences are read, each through its clearAll attribute, and a later
                // matching tag overrides an earlier one.
                for (int eventType = asset.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = asset.next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String currentTag = asset.getName();

                        if ("configuration".equals(currentTag)) {
                            String attrVal = asset.getAttributeValue(null, "clearAll");
                            if (attrVal != null) {
                                // Boolean.valueOf yields true only for "true" in any letter case;
                                // any other text sets false.
                                clearAppData = Boolean.valueOf(attrVal);
                            }
                        } else if ("shared-preferences".equals(currentTag)) {
                            String attrVal = asset.getAttributeValue(null, "clearAll");
                            if (attrVal != null) {
                                clearSharedPrefs = Boolean.valueOf(attrVal);
                            }
                        }
                    }
                }
            } catch (IOException | XmlPullParserException exception) {
                // I/O and XML errors are logged and rethrown as IllegalArgumentException, so the
                // constructor fails and no Builder is produced.
                Logger.error("DeviceReset", "Unable to parse resource xml.", exception);
                throw new IllegalArgumentException(exception);
            }
        }

        public ResetConfig build() {
            return new ResetConfig(this);
        }
    }
}
