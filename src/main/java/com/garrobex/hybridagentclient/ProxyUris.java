/*
 * Chooses the target profile and builds proxy Uris. getOtherUserId picks the target, and
 * buildProxyUri packs the user, the original Uri and the calling id into one Uri on the proxy
 * authority.
 */
package com.garrobex.hybridagentclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ProxyUris {
    /**
     * The proxy authority, a query path, then an inner content scheme. buildProxyUri appends the
     * user, an at sign and the encoded Uri.
     */
    private static String QUERY_PREFIX = "content://hybridclientcontentprovider/query?content://";

    /**
     * Returns the hash code of the first user profile that differs from the current one,
     * or the current user's hash code when there is no other profile.
     */
    public static int getOtherUserId(Context context) {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        UserHandle currentUser = Process.myUserHandle();
        if (um != null) {
            List<UserHandle> users = um.getUserProfiles();
            // The profile list includes the current user, which is skipped. With several other
            // profiles, the first in list order wins.
            for (UserHandle uh : users) {
                if (!currentUser.equals(uh)) {
                    return uh.hashCode();
                }
            }
        }

        return currentUser.hashCode();
    }

    public static Uri buildProxyUri(Uri uri, int userId, int calleeUid) {
        Uri result = null;
        try {
            String encodedUriString = URLEncoder.encode(uri.toString(), "UTF-8");
            String fullUri = QUERY_PREFIX + userId + "@" + encodedUriString;
            Uri proxyUri = Uri.parse(fullUri);
            result = proxyUri.buildUpon().fragment(Integer.toString(calleeUid)).build();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
