package com.garrobex.common.util;

import com.garrobex.common.utils.StringMap;

import java.util.HashMap;

/**
 * The meeting info of an invitation message, unpacked: entries are separated by '\u0002' and
 * each key is separated from its value by '\u0001' (for example "UID\u0001abc\u0002TITLE\u0001Sync").
 */
public class IcsPropertyMap implements StringMap {
    private static final char ENTRY_SEPARATOR = '\u0002';
    private static final char VALUE_SEPARATOR = '\u0001';

    private final HashMap<String, String> values = new HashMap<>();

    public IcsPropertyMap(String meetingInfo) {
        if (meetingInfo == null) {
            return;
        }
        for (String entry : meetingInfo.split(String.valueOf(ENTRY_SEPARATOR))) {
            int split = entry.indexOf(VALUE_SEPARATOR);
            if (split > 0) {
                values.put(entry.substring(0, split), entry.substring(split + 1));
            }
        }
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }
}
