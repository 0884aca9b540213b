package com.garrobex.security;

import android.os.ServiceManager;
import android.util.Log;

import com.garrobex.tokenservice.ITokenService;

/** Class providing checking for proper DDT token */

public class DdtTokenChecker {

    private DdtTokenChecker() {
        // Prevent instantiation
    }

    private static final String TAG = DdtTokenChecker.class.getName();

    private static final String DDT_TOKEN_NAME = "ddt.tkn";
    /**
     * Permission bits for the mask of isDdtPermitted. They combine, so 0x3 admits both roles that
     * need 0x1 or 0x2.
     */
    private static final int BB_PERMITTED = 0x1;
    private static final int EXTB_PERMITTED = 0x2;
    private static final int CARRIER_PERMITTED = 0x4;

    /**
     * Role codes returned by parseRole. END_CUSTOMER is the value before any token is read.
     */
    private static final int BLACK_BERRY = 0;
    private static final int CARRIER_TESTER = 1;
    private static final int EXTERNAL_BETA_TESTER = 3;
    private static final int END_CUSTOMER = 4;

    /**
     * Static state written as a side effect of isDdtPermitted and parseRole.
     */
    private static String ddtStatus = "NO_DDT_TOKEN";
    private static int userRole = END_CUSTOMER;

    private static String roleName = "BlackBerry";
    private static int sfilabBuild = -1;

    /**
     * This function checks a DDT token.
     *  Input: role mask (see mask constant definition)
     *    If the mask is 0 - permission is granted for any role found in ddt.tkn.
     *    Otherwise the bit of the role found in ddt.tkn must be set in the mask:
     *     BB_PERMITTED      0b001 - BlackBerry employee role
     *     EXTB_PERMITTED    0b010 - external beta tester role
     *     CARRIER_PERMITTED 0b100 - carrier tester role
     *    On an insecure device the token check is bypassed.
     *
     * @return true if the token role is permitted (or the device is insecure) and diagnostics are enabled,
     *         false otherwise.
    * */
    public static boolean isDdtPermitted(int mask) {
        boolean tokenPresent = false;
        String tokenPayload = null;
        try {
            // Any failure reaching the service, including its absence, is caught below and counts
            // as no token.
            ITokenService tokenService = ITokenService.Stub.asInterface(ServiceManager.getService("TokenService"));

            tokenPresent = tokenService.isTokenPresent(DDT_TOKEN_NAME) == 1;

            if (tokenPresent) {
                tokenPayload = tokenService.getTokenPayload(DDT_TOKEN_NAME);
            }
        } catch (Throwable t) {
            Log.w(TAG, "isTokenPresent error: " + t.getMessage());
        }

        if (!tokenPresent) {
            Log.d(TAG, "ddt token is absent");
        }

        if (tokenPresent) {
            // A token without a payload denies access outright, without the insecure-device
            // bypass.
            if (null == tokenPayload) {
                Log.e(TAG, "Token payload empty. Unable to determine user role.");
                return false;
            }

            Log.d(TAG, "Token payload received");
            userRole = parseRole(tokenPayload);
            ddtStatus = "DDT_" + getRoleName(userRole).replace(" ", "_");
            // From here tokenPresent means the token is present and its role is permitted. A
            // rejected role falls through to the insecure-device check.
            tokenPresent = isRoleSupported(mask, userRole);
        }

        // On an insecure device, a missing or rejected token is overridden and the role becomes
        // BLACK_BERRY.
        if (!tokenPresent && shouldBypassOnInsecureDevice()) {
            userRole = BLACK_BERRY;
            tokenPresent = true;
        }

        // Diagnostics must be enabled even when the token check passed or was bypassed.
        return (tokenPresent) && SystemProps.isDiagnosticsEnabled();
    }

    private static boolean shouldBypassOnInsecureDevice() {
        boolean result = false;
        if (!SystemProps.isDeviceSecure()) {
            result = true;
            Log.d(TAG, "ddt token check ignored on insecure device");
            ddtStatus = "DDT_NO_TOKEN_INSECURE";
        }
        return result;
    }

    private static boolean isRoleSupported(final int mask, final int role) {
        boolean isSupported = false;
        if (0 == mask) { // if binary mask all set to 0 - permission is granted for any role
            isSupported = true;
            Log.d(TAG, "DDT Feature permitted for user role " + getRoleName(role));
        } else {
            // Maps the role to its mask bit. END_CUSTOMER and unknown codes map to 0 and are
            // refused whenever the mask is nonzero. For example, mask 0x3 with a carrier tester
            // needs 0x4, so it fails.
            final int requiredPermission =
                    (role == BLACK_BERRY) ? BB_PERMITTED
                    : ((role == CARRIER_TESTER) ? CARRIER_PERMITTED
                    : ((role == EXTERNAL_BETA_TESTER) ? EXTB_PERMITTED : 0));
            if (0 == requiredPermission) {
                Log.e(TAG, "isUserRoleSupported() failed due to invalid role");
            } else {
                isSupported = (mask & requiredPermission) == requiredPermission;
                Log.d(TAG, "DDT feature permitted for user role " + getRoleName(role)
                    + ((isSupported) ? ": true" : ": false"));
            }
        }
        return isSupported;
    }

    /* Derives the role from the token payload:
     * "carrier" -> Carrier Tester
     * "ext"     -> External Beta Tester
     * otherwise -> BlackBerry
     * */
    private static int parseRole(String strPayload) {
        int role = BLACK_BERRY;
        // Substring match with "carrier" tested first, so a payload containing both words yields
        // the carrier role.
        if (strPayload.contains("carrier")) {
            role = CARRIER_TESTER;
            roleName = getRoleName(CARRIER_TESTER);
        } else if (strPayload.contains("ext")) {
            role = EXTERNAL_BETA_TESTER;
            roleName = getRoleName(EXTERNAL_BETA_TESTER);
        } else {
                roleName = "BlackBerry";
        }
        return role;
    }

    public static String getRoleName(int role) {
        String name;
        switch (role) {
            case BLACK_BERRY:
                name = "BlackBerry Employee";
                break;
            case CARRIER_TESTER:
                name = "Carrier Tester";
                break;
            case EXTERNAL_BETA_TESTER:
                name = "External Beta Tester";
                break;
            case END_CUSTOMER:
                name = "End Customer";
                break;
            default:
                name = "Unknown";
        }
        return name;
    }

    /**
     * Returns true if build is sfilab flavored or
     * ro.boot.inproductionflag is set to true
     * */
    public static boolean isSfilabBuild() {
        // sfilabBuild caches the flavour test: -1 means not checked yet, then 1 or 0. The
        // production flag is read again on every call.
        boolean result = false;

        // acquire build flavor
        if (-1 == sfilabBuild) {
            String buildFlavor = getBuildFlavor();
            if (null != buildFlavor && buildFlavor.contains("sfilab")) {
                Log.i(TAG, "Special sfilab build found");
                sfilabBuild = 1;
            } else {
                sfilabBuild = 0;
            }
        }

        if ((sfilabBuild == 1) || isProductionFlag()) {
            result = true;
        }

        return result;
    }

    private static String getBuildFlavor() {
        String buildFlavour = SystemProps.get("ro.build.flavor");
        if ((null == buildFlavour) || buildFlavour.isEmpty()) {
            Log.e(TAG, "ro.build.flavor is not available");
        }
        // Gives "" rather than null when the property is missing, because SystemProps.get never
        // returns null.
        return buildFlavour;
    }

    private static boolean isProductionFlag() {
        return SystemProps.getBoolean("ro.boot.inproductionflag", false);
    }
}
