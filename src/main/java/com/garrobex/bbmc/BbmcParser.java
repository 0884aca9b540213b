/*
 * Turns a JSON payload into a BbmcInfo holding a primary number, an access code, a ready-to-dial
 * string, a list of labelled numbers and a list of typed access codes. parse reads the "PD" object
 * first and passes its raw number and access text to buildDialString. It then labels each
 * "NL"/"LL" pair through the shared static labelsByPrefix map and classifies each "CL" code
 * against the "PC" and "MC" codes from "ED". loadLabels fills that map from Android string
 * resources and must run before parse, or every entry's label comes back null. Any JSON failure
 * makes parse return an empty BbmcInfo instead of a partly filled one.
 */
package com.garrobex.bbmc;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.tollnumbers.TollNumberResources.TollNumberIds;

/**
 * Stateless apart from the static label map, so every method is static and callers never create an
 * instance.
 */
public class BbmcParser {
    /**
     * Shared by every caller and every parse call: loadLabels writes it and parse only reads it.
     * Lookups use the whole label code as an exact key, so "8" and "81" are separate entries
     * rather than one matching the other as a prefix. Calling loadLabels again overwrites the same
     * keys instead of adding duplicates.
     */
    public static final HashMap<String, String> labelsByPrefix = new HashMap<String, String>();

    /**
     * Parses BBMC JSON: "PD" holds the primary number ("PN") and access code ("AC"),
     * "ED" holds the "PC" and "MC" codes, "NL" and "LL" are parallel lists of numbers
     * and their label codes, and the optional "CL" lists the access codes.
     */
    public static BbmcInfo parse(String qrData) {
        // Starts from a default BbmcInfo, which is what callers get for empty input and after any
        // JSON failure. On the normal path this one object is filled field by field and returned.
        BbmcInfo info = new BbmcInfo();

        // Empty input returns early without logging. The method calls isEmpty on qrData directly,
        // so qrData must not be null: a null argument throws NullPointerException before the try
        // block is reached.
        if (qrData.isEmpty()) {
            return info;
        }

        // Everything that reads a required key sits inside this outer try. A missing "PD", "PN",
        // "AC", "ED", "NL" or "LL" therefore ends the whole parse through the catch at the bottom
        // rather than skipping one field.
        try {
            JSONObject o = new JSONObject(qrData);
            // "PD" is read before "ED". If "ED" turns out to be missing, the primary number and
            // access code already stored here are thrown away when the catch replaces info.
            JSONObject primaryData = o.getJSONObject("PD");
            String primaryNumber = primaryData.getString("PN");
            info.primaryNumber = new NumberEntry();
            info.primaryNumber.number = primaryNumber;
            // Keeps both forms: number is the text as given, for display, and digits strips every
            // non-digit run for comparisons. For example, "+1 (555) 010-0100" gives digits
            // "15550100100".
            info.primaryNumber.digits = primaryNumber.replaceAll("\\D+", "");

            // "AC" is required. JSONObject.getString throws JSONException when the key is absent,
            // which sends control to the outer catch.
            String primaryAccess = primaryData.getString("AC");
            info.accessCode = new AccessCode();
            info.accessCode.text = primaryAccess;
            info.accessCode.digits = primaryAccess.replaceAll("\\D+", "");

            // Receives the raw PN and AC text rather than the digit-only forms. This keeps letters
            // such as p, w or x, which buildDialString maps to pause and wait characters.
            info.dialString = buildDialString(primaryNumber, primaryAccess);

            // Both start empty and are only overwritten when the matching key reads successfully.
            // A missing "PC" or "MC" is therefore compared later as the empty string.
            String enterpriseConcierge = "";
            String mobileConcierge = "";
            // Unlike its "PC" and "MC" members, the "ED" object itself is required, because this
            // getJSONObject is outside the inner try blocks.
            JSONObject enterpriseData = o.getJSONObject("ED");
            try {
                // Stored as digits only, so the comparisons against access codes below ignore
                // spacing and punctuation. For example, "12-34" and "1234" both become "1234".
                enterpriseConcierge = enterpriseData.getString("PC").replaceAll("\\D+", "");
            } catch (JSONException e) {
                // optional, stays empty
            }

            try {
                mobileConcierge = enterpriseData.getString("MC").replaceAll("\\D+", "");
            } catch (JSONException e) {
                // optional, stays empty
            }

            // "NL" and "LL" are parallel arrays: index i of one pairs with index i of the other.
            JSONArray numbers = o.getJSONArray("NL");
            JSONArray labels = o.getJSONArray("LL");
            // Walks the numbers array and stops early when labels run out. With three numbers and
            // two labels, only two entries are built. Labels beyond the length of the numbers
            // array are never read.
            for (int i = 0; i < numbers.length(); ++i) {
                if (i >= labels.length()) {
                    break;
                }

                // An element that cannot be read as a string throws JSONException, which leaves
                // this loop and the whole parse through the outer catch.
                String number = numbers.getString(i);
                String label = labels.getString(i);

                NumberEntry entry = new NumberEntry();
                entry.number = number;
                entry.digits = number.replaceAll("\\D+", "");
                entry.code = label;
                // HashMap.get returns null for a code that loadLabels never put, or when
                // loadLabels has not run yet. So label can be null while code still holds the raw
                // value.
                entry.label = labelsByPrefix.get(label);
                // Matches on digits so that formatting differences do not matter: "555-0100" and
                // "(555) 0100" both compare as "5550100". If several entries share the primary
                // digits, the last one's label code is kept. If none match, primaryNumber.code
                // keeps its default.
                if (entry.digits.equals(info.primaryNumber.digits)) {
                    info.primaryNumber.code = label;
                }
                // Entries are appended in input order, including the one that matched the primary
                // number, so the primary number also appears in this list.
                info.numbers.add(entry);
            }

            try {
                // "CL" is optional. If it is missing, the catch below puts the very same
                // AccessCode object held in info.accessCode into the list, so a later change
                // through either reference shows in both. If an element fails partway, the entries
                // already added stay and the primary access code is appended after them.
                JSONArray codes = o.getJSONArray("CL");
                for (int i = 0; i < codes.length(); ++i) {
                    String code = codes.getString(i);
                    AccessCode entry = new AccessCode();
                    entry.text = code;
                    entry.digits = code.replaceAll("\\D+", "");
                    // 1 = matches the "PC" code, 2 = matches the "MC" code
                    if (entry.digits.equals(enterpriseConcierge)) {
                        entry.type = 1;
                    } else if (entry.digits.equals(mobileConcierge)) {
                        entry.type = 2;
                    }

                    // Copies the type onto the primary access code when a listed code has the same
                    // digits. For example, if AC is "1234" and CL has "12 34" matching "PC", the
                    // primary code becomes type 1. When several match, the last one wins.
                    if (entry.digits.equals(info.accessCode.digits)) {
                        info.accessCode.type = entry.type;
                    }
                    // Every listed code is kept, typed or not, in the order given.
                    info.accessCodes.add(entry);
                }
            } catch (JSONException e) {
                // The CL array could not be read, so just use the AC from PD
                info.accessCodes.add(info.accessCode);
            }
        } catch (JSONException e) {
            // Uses the same log tag as loadLabels. The stack trace is printed separately, not
            // attached to this log call.
            Log.w("BBMC parse", "Failed to parse BBMC JSON");
            e.printStackTrace();
            // Replacing the object discards whatever was filled before the failure. A payload with
            // a valid "PD" but no "NL" therefore yields the same empty result as empty input.
            info = new BbmcInfo();
        }

        // Returns either the fully parsed object or an empty default one, never null.
        return info;
    }

    /**
     * Returns a one-character string for use as the replacement argument of replaceAll. A comma
     * has no special meaning in a replacement string, where only '$' and '\' do, so it needs no
     * escaping.
     */
    private static String comma() {
        return String.valueOf(',');
    }

    /**
     * Same as comma() but for the semicolon, which is likewise inserted literally by replaceAll.
     */
    private static String semicolon() {
        return String.valueOf(';');
    }

    /**
     * Builds the string handed to a dialer: the number, an optional comma separator, the access
     * code, an optional trailing '#', and finally letter codes mapped to ',' and ';', which
     * Android dial strings treat as pause and wait. It is public and also used by parse, so it
     * works on any pair of raw strings.
     */
    public static String buildDialString(String primaryNumber, String primaryAccess) {
        String dialString;
        // String.matches must match the whole string, so this only tests the first character. An
        // access code beginning with '0', a letter, '#' or nothing at all is joined without a
        // comma.
        if (primaryAccess.matches("[1-9].*")) {
            // Access code starts with a digit 1-9, so separate it with a comma
            dialString = primaryNumber + comma() + primaryAccess;
        } else {
            // With an empty access code this is just the number, and the '#' test below then looks
            // at the number's last character.
            dialString = primaryNumber + primaryAccess;
        }

        // Only a final digit 1-9 adds '#'. For example, "5550100,123" becomes "5550100,123#",
        // while a string ending in '0', a letter or an existing '#' is left alone. The test runs
        // before the letter mapping, so a trailing 'p' or 'w' also blocks it.
        if (dialString.matches(".*[1-9]")) {
            // Ends with a digit 1-9, so add a #
            dialString += '#';
        }

        // map p/P/x/X to comma and w/W/! to semicolon
        dialString = dialString.replaceAll("[pPxX,]", comma()).replaceAll("[wW;!]", semicolon());
        // Worked example: number "5550100" with access "x987" gets no comma because 'x' is not
        // 1-9, then gains '#' because it ends in 7, giving "5550100x987#". The mapping then turns
        // it into "5550100,987#". With access "w42" the result is "5550100;42#".
        return dialString;
    }

    /**
     * Fills the shared map that parse uses to turn label codes into display text. It needs a
     * Context only to reach its Resources, and it should be called before parse so that
     * entry.label is not null.
     */
    public static void loadLabels(Context context) {
        // Logged under the same tag as parse's failure message.
        Log.v("BBMC parse", "Initializing");
        // Each getString below resolves to text for the configuration current at this call, so the
        // stored labels keep that language until loadLabels runs again. A missing resource id
        // would throw Resources.NotFoundException partway through, leaving the keys already put in
        // place.
        Resources resources = context.getResources();

        // Single-digit codes map to the general categories. Any code not put here or below leaves
        // entry.label null in parse.
        labelsByPrefix.put("0", resources.getString(TollNumberIds.bbmc_us_toll_free));
        labelsByPrefix.put("1", resources.getString(TollNumberIds.bbmc_canada_toll_free));
        labelsByPrefix.put("2", resources.getString(TollNumberIds.bbmc_internal));
        labelsByPrefix.put("3", resources.getString(TollNumberIds.bbmc_local));
        labelsByPrefix.put("4", resources.getString(TollNumberIds.bbmc_direct));
        labelsByPrefix.put("5", resources.getString(TollNumberIds.bbmc_other_toll_free));
        labelsByPrefix.put("6", resources.getString(TollNumberIds.bbmc_toll));
        labelsByPrefix.put("7", resources.getString(TollNumberIds.bbmc_uk_toll_free));
        labelsByPrefix.put("8", resources.getString(TollNumberIds.bbmc_dutch_toll_free));
        // For several codes in this run, the toll variant's key is the toll-free key with a "1"
        // appended, such as "8" and "81" or "9" and "91". These are still distinct exact keys, so
        // "81" never falls back to the "8" label.
        labelsByPrefix.put("81", resources.getString(TollNumberIds.bbmc_dutch_toll));
        labelsByPrefix.put("9", resources.getString(TollNumberIds.bbmc_france_toll_free));
        labelsByPrefix.put("91", resources.getString(TollNumberIds.bbmc_france_toll));
        labelsByPrefix.put("10", resources.getString(TollNumberIds.bbmc_germany_toll_free));
        labelsByPrefix.put("101", resources.getString(TollNumberIds.bbmc_germany_toll));
        labelsByPrefix.put("11", resources.getString(TollNumberIds.bbmc_italy_toll_free));
        labelsByPrefix.put("111", resources.getString(TollNumberIds.bbmc_italy_toll));
        labelsByPrefix.put("12", resources.getString(TollNumberIds.bbmc_spain_toll_free));
        labelsByPrefix.put("121", resources.getString(TollNumberIds.bbmc_spain_toll));
        // These three-digit codes are separate keys from the shorter ones above. For example,
        // "100" is looked up on its own and has no link to "10" or "1".
        labelsByPrefix.put("100", resources.getString(TollNumberIds.bbmc_na_toll_free));
        labelsByPrefix.put("107", resources.getString(TollNumberIds.bbmc_uk_other_toll_free));
        // Codes "200", "201" and "207" carry toll labels, and "300" and "307" pair with the
        // toll-free "100" and "107" above.
        labelsByPrefix.put("200", resources.getString(TollNumberIds.bbmc_us_toll));
        labelsByPrefix.put("201", resources.getString(TollNumberIds.bbmc_canada_toll));
        labelsByPrefix.put("207", resources.getString(TollNumberIds.bbmc_uk_toll));
        labelsByPrefix.put("300", resources.getString(TollNumberIds.bbmc_na_toll));
        labelsByPrefix.put("307", resources.getString(TollNumberIds.bbmc_uk_other_toll));

        // From here on, entries come in pairs with consecutive keys: the even key gets the
        // toll-free label and the next odd key the toll label, as in "386" and "387".
        labelsByPrefix.put("386", resources.getString(TollNumberIds.bbmc_afghanistan_toll_free));
        labelsByPrefix.put("387", resources.getString(TollNumberIds.bbmc_afghanistan_toll));
        labelsByPrefix.put("388", resources.getString(TollNumberIds.bbmc_algeria_toll_free));
        labelsByPrefix.put("389", resources.getString(TollNumberIds.bbmc_algeria_toll));
        labelsByPrefix.put("390", resources.getString(TollNumberIds.bbmc_albania_toll_free));
        labelsByPrefix.put("391", resources.getString(TollNumberIds.bbmc_albania_toll));
        labelsByPrefix.put("392", resources.getString(TollNumberIds.bbmc_angola_toll_free));
        labelsByPrefix.put("393", resources.getString(TollNumberIds.bbmc_angola_toll));
        labelsByPrefix.put("394", resources.getString(TollNumberIds.bbmc_anguilla_toll_free));
        labelsByPrefix.put("395", resources.getString(TollNumberIds.bbmc_anguilla_toll));
        labelsByPrefix.put("396", resources.getString(TollNumberIds.bbmc_antigua_toll_free));
        labelsByPrefix.put("397", resources.getString(TollNumberIds.bbmc_antigua_toll));
        labelsByPrefix.put("398", resources.getString(TollNumberIds.bbmc_argentina_toll_free));
        labelsByPrefix.put("399", resources.getString(TollNumberIds.bbmc_argentina_toll));
        labelsByPrefix.put("400", resources.getString(TollNumberIds.bbmc_australia_toll_free));
        labelsByPrefix.put("401", resources.getString(TollNumberIds.bbmc_australia_toll));
        labelsByPrefix.put("410", resources.getString(TollNumberIds.bbmc_austria_toll_free));
        labelsByPrefix.put("411", resources.getString(TollNumberIds.bbmc_austria_toll));
        labelsByPrefix.put("412", resources.getString(TollNumberIds.bbmc_armenia_toll_free));
        labelsByPrefix.put("413", resources.getString(TollNumberIds.bbmc_armenia_toll));
        labelsByPrefix.put("414", resources.getString(TollNumberIds.bbmc_aruba_toll_free));
        labelsByPrefix.put("415", resources.getString(TollNumberIds.bbmc_aruba_toll));
        labelsByPrefix.put("416", resources.getString(TollNumberIds.bbmc_azerbaijan_toll_free));
        labelsByPrefix.put("417", resources.getString(TollNumberIds.bbmc_azerbaijan_toll));
        labelsByPrefix.put("418", resources.getString(TollNumberIds.bbmc_bahamas_toll_free));
        labelsByPrefix.put("419", resources.getString(TollNumberIds.bbmc_bahamas_toll));
        // Insertion order does not affect lookups in a HashMap. That is why this block of "8xx"
        // keys can sit between "419" and "420" without changing any result.
        labelsByPrefix.put("800", resources.getString(TollNumberIds.bbmc_bahrain_toll_free));
        labelsByPrefix.put("801", resources.getString(TollNumberIds.bbmc_bahrain_toll));
        labelsByPrefix.put("802", resources.getString(TollNumberIds.bbmc_bangladesh_toll_free));
        labelsByPrefix.put("803", resources.getString(TollNumberIds.bbmc_bangladesh_toll));
        labelsByPrefix.put("804", resources.getString(TollNumberIds.bbmc_barbados_toll_free));
        labelsByPrefix.put("805", resources.getString(TollNumberIds.bbmc_barbados_toll));
        labelsByPrefix.put("806", resources.getString(TollNumberIds.bbmc_belgium_toll_free));
        labelsByPrefix.put("807", resources.getString(TollNumberIds.bbmc_belgium_toll));
        labelsByPrefix.put("808", resources.getString(TollNumberIds.bbmc_bermuda_toll_free));
        labelsByPrefix.put("809", resources.getString(TollNumberIds.bbmc_bermuda_toll));
        labelsByPrefix.put("810", resources.getString(TollNumberIds.bbmc_bolivia_toll_free));
        labelsByPrefix.put("811", resources.getString(TollNumberIds.bbmc_bolivia_toll));
        labelsByPrefix.put("812", resources.getString(TollNumberIds.bbmc_bonaire_st_eustatius_saba_toll_free));
        labelsByPrefix.put("813", resources.getString(TollNumberIds.bbmc_bonaire_st_eustatius_saba_toll));
        labelsByPrefix.put("814", resources.getString(TollNumberIds.bbmc_bosnia_herzegovina_toll_free));
        labelsByPrefix.put("815", resources.getString(TollNumberIds.bbmc_bosnia_herzegovina_toll));
        labelsByPrefix.put("816", resources.getString(TollNumberIds.bbmc_botswana_toll_free));
        labelsByPrefix.put("817", resources.getString(TollNumberIds.bbmc_botswana_toll));
        // The "4xx" sequence resumes here after the "8xx" block, still pairing even toll-free keys
        // with odd toll keys.
        labelsByPrefix.put("420", resources.getString(TollNumberIds.bbmc_brazil_toll_free));
        labelsByPrefix.put("421", resources.getString(TollNumberIds.bbmc_brazil_toll));
        labelsByPrefix.put("422", resources.getString(TollNumberIds.bbmc_bvi_toll_free));
        labelsByPrefix.put("423", resources.getString(TollNumberIds.bbmc_bvi_toll));
        labelsByPrefix.put("424", resources.getString(TollNumberIds.bbmc_bulgaria_toll_free));
        labelsByPrefix.put("425", resources.getString(TollNumberIds.bbmc_bulgaria_toll));
        labelsByPrefix.put("426", resources.getString(TollNumberIds.bbmc_cambodia_toll_free));
        labelsByPrefix.put("427", resources.getString(TollNumberIds.bbmc_cambodia_toll));
        labelsByPrefix.put("428", resources.getString(TollNumberIds.bbmc_cameroon_toll_free));
        labelsByPrefix.put("429", resources.getString(TollNumberIds.bbmc_cameroon_toll));
        labelsByPrefix.put("818", resources.getString(TollNumberIds.bbmc_cayman_islands_toll_free));
        labelsByPrefix.put("819", resources.getString(TollNumberIds.bbmc_cayman_islands_toll));
        labelsByPrefix.put("820", resources.getString(TollNumberIds.bbmc_chile_toll_free));
        labelsByPrefix.put("821", resources.getString(TollNumberIds.bbmc_chile_toll));
        labelsByPrefix.put("430", resources.getString(TollNumberIds.bbmc_china_toll_free));
        labelsByPrefix.put("431", resources.getString(TollNumberIds.bbmc_china_toll));
        labelsByPrefix.put("432", resources.getString(TollNumberIds.bbmc_columbia_toll_free));
        labelsByPrefix.put("433", resources.getString(TollNumberIds.bbmc_columbia_toll));
        labelsByPrefix.put("434", resources.getString(TollNumberIds.bbmc_costarica_toll_free));
        labelsByPrefix.put("435", resources.getString(TollNumberIds.bbmc_costarica_toll));
        labelsByPrefix.put("440", resources.getString(TollNumberIds.bbmc_croatia_toll_free));
        labelsByPrefix.put("441", resources.getString(TollNumberIds.bbmc_croatia_toll));
        labelsByPrefix.put("442", resources.getString(TollNumberIds.bbmc_curacao_toll_free));
        labelsByPrefix.put("443", resources.getString(TollNumberIds.bbmc_curacao_toll));
        labelsByPrefix.put("444", resources.getString(TollNumberIds.bbmc_cyprus_toll_free));
        labelsByPrefix.put("445", resources.getString(TollNumberIds.bbmc_cyprus_toll));
        labelsByPrefix.put("450", resources.getString(TollNumberIds.bbmc_czech_toll_free));
        labelsByPrefix.put("451", resources.getString(TollNumberIds.bbmc_czech_toll));
        labelsByPrefix.put("460", resources.getString(TollNumberIds.bbmc_denmark_toll_free));
        labelsByPrefix.put("461", resources.getString(TollNumberIds.bbmc_denmark_toll));
        labelsByPrefix.put("462", resources.getString(TollNumberIds.bbmc_dominica_toll_free));
        labelsByPrefix.put("463", resources.getString(TollNumberIds.bbmc_dominica_toll));
        labelsByPrefix.put("464", resources.getString(TollNumberIds.bbmc_dominican_republic_toll_free));
        labelsByPrefix.put("465", resources.getString(TollNumberIds.bbmc_dominican_republic_toll));
        labelsByPrefix.put("466", resources.getString(TollNumberIds.bbmc_ecuador_toll_free));
        labelsByPrefix.put("467", resources.getString(TollNumberIds.bbmc_ecuador_toll));
        labelsByPrefix.put("468", resources.getString(TollNumberIds.bbmc_egypt_toll_free));
        labelsByPrefix.put("469", resources.getString(TollNumberIds.bbmc_egypt_toll));
        labelsByPrefix.put("472", resources.getString(TollNumberIds.bbmc_el_salvador_toll_free));
        labelsByPrefix.put("473", resources.getString(TollNumberIds.bbmc_el_salvador_toll));
        labelsByPrefix.put("470", resources.getString(TollNumberIds.bbmc_estonia_toll_free));
        labelsByPrefix.put("471", resources.getString(TollNumberIds.bbmc_estonia_toll));
        labelsByPrefix.put("476", resources.getString(TollNumberIds.bbmc_fiji_toll_free));
        labelsByPrefix.put("477", resources.getString(TollNumberIds.bbmc_fiji_toll));
        labelsByPrefix.put("480", resources.getString(TollNumberIds.bbmc_finland_toll_free));
        labelsByPrefix.put("481", resources.getString(TollNumberIds.bbmc_finland_toll));
        labelsByPrefix.put("482", resources.getString(TollNumberIds.bbmc_french_guiana_toll_free));
        labelsByPrefix.put("483", resources.getString(TollNumberIds.bbmc_french_guiana_toll));
        labelsByPrefix.put("484", resources.getString(TollNumberIds.bbmc_gabon_toll_free));
        labelsByPrefix.put("485", resources.getString(TollNumberIds.bbmc_gabon_toll));
        labelsByPrefix.put("486", resources.getString(TollNumberIds.bbmc_georgia_toll_free));
        labelsByPrefix.put("487", resources.getString(TollNumberIds.bbmc_georgia_toll));
        labelsByPrefix.put("488", resources.getString(TollNumberIds.bbmc_ghana_toll_free));
        labelsByPrefix.put("489", resources.getString(TollNumberIds.bbmc_ghana_toll));
        labelsByPrefix.put("490", resources.getString(TollNumberIds.bbmc_greece_toll_free));
        labelsByPrefix.put("491", resources.getString(TollNumberIds.bbmc_greece_toll));
        labelsByPrefix.put("492", resources.getString(TollNumberIds.bbmc_grenada_toll_free));
        labelsByPrefix.put("493", resources.getString(TollNumberIds.bbmc_grenada_toll));
        labelsByPrefix.put("494", resources.getString(TollNumberIds.bbmc_guadeloupe_toll_free));
        labelsByPrefix.put("495", resources.getString(TollNumberIds.bbmc_guadeloupe_toll));
        labelsByPrefix.put("496", resources.getString(TollNumberIds.bbmc_guatemala_toll_free));
        labelsByPrefix.put("497", resources.getString(TollNumberIds.bbmc_guatemala_toll));
        labelsByPrefix.put("498", resources.getString(TollNumberIds.bbmc_guam_toll_free));
        labelsByPrefix.put("499", resources.getString(TollNumberIds.bbmc_guam_toll));
        labelsByPrefix.put("822", resources.getString(TollNumberIds.bbmc_guernsey_toll_free));
        labelsByPrefix.put("823", resources.getString(TollNumberIds.bbmc_guernsey_toll));
        labelsByPrefix.put("824", resources.getString(TollNumberIds.bbmc_guyana_toll_free));
        labelsByPrefix.put("825", resources.getString(TollNumberIds.bbmc_guyana_toll));
        labelsByPrefix.put("502", resources.getString(TollNumberIds.bbmc_haiti_toll_free));
        labelsByPrefix.put("503", resources.getString(TollNumberIds.bbmc_haiti_toll));
        labelsByPrefix.put("504", resources.getString(TollNumberIds.bbmc_honduras_toll_free));
        labelsByPrefix.put("505", resources.getString(TollNumberIds.bbmc_honduras_toll));
        labelsByPrefix.put("500", resources.getString(TollNumberIds.bbmc_hongkong_toll_free));
        labelsByPrefix.put("501", resources.getString(TollNumberIds.bbmc_hongkong_toll));
        labelsByPrefix.put("510", resources.getString(TollNumberIds.bbmc_hungary_toll_free));
        labelsByPrefix.put("511", resources.getString(TollNumberIds.bbmc_hungary_toll));
        labelsByPrefix.put("520", resources.getString(TollNumberIds.bbmc_iceland_toll_free));
        labelsByPrefix.put("521", resources.getString(TollNumberIds.bbmc_iceland_toll));
        labelsByPrefix.put("530", resources.getString(TollNumberIds.bbmc_india_toll_free));
        labelsByPrefix.put("531", resources.getString(TollNumberIds.bbmc_india_toll));
        labelsByPrefix.put("540", resources.getString(TollNumberIds.bbmc_indonesia_toll_free));
        labelsByPrefix.put("541", resources.getString(TollNumberIds.bbmc_indonesia_toll));
        labelsByPrefix.put("550", resources.getString(TollNumberIds.bbmc_ireland_toll_free));
        labelsByPrefix.put("551", resources.getString(TollNumberIds.bbmc_ireland_toll));
        labelsByPrefix.put("552", resources.getString(TollNumberIds.bbmc_isle_of_man_toll_free));
        labelsByPrefix.put("553", resources.getString(TollNumberIds.bbmc_isle_of_man_toll));
        labelsByPrefix.put("562", resources.getString(TollNumberIds.bbmc_ivory_coast_toll_free));
        labelsByPrefix.put("563", resources.getString(TollNumberIds.bbmc_ivory_coast_toll));
        labelsByPrefix.put("568", resources.getString(TollNumberIds.bbmc_jamaica_toll_free));
        labelsByPrefix.put("569", resources.getString(TollNumberIds.bbmc_jamaica_toll));
        labelsByPrefix.put("570", resources.getString(TollNumberIds.bbmc_japan_toll_free));
        labelsByPrefix.put("571", resources.getString(TollNumberIds.bbmc_japan_toll));
        labelsByPrefix.put("572", resources.getString(TollNumberIds.bbmc_jersey_toll_free));
        labelsByPrefix.put("573", resources.getString(TollNumberIds.bbmc_jersey_toll));
        labelsByPrefix.put("574", resources.getString(TollNumberIds.bbmc_jordan_toll_free));
        labelsByPrefix.put("575", resources.getString(TollNumberIds.bbmc_jordan_toll));
        labelsByPrefix.put("578", resources.getString(TollNumberIds.bbmc_kenya_toll_free));
        labelsByPrefix.put("579", resources.getString(TollNumberIds.bbmc_kenya_toll));
        labelsByPrefix.put("580", resources.getString(TollNumberIds.bbmc_korea_toll_free));
        labelsByPrefix.put("581", resources.getString(TollNumberIds.bbmc_korea_toll));
        labelsByPrefix.put("582", resources.getString(TollNumberIds.bbmc_kuwait_toll_free));
        labelsByPrefix.put("583", resources.getString(TollNumberIds.bbmc_kuwait_toll));
        labelsByPrefix.put("590", resources.getString(TollNumberIds.bbmc_latvia_toll_free));
        labelsByPrefix.put("591", resources.getString(TollNumberIds.bbmc_latvia_toll));
        labelsByPrefix.put("592", resources.getString(TollNumberIds.bbmc_lebanon_toll_free));
        labelsByPrefix.put("593", resources.getString(TollNumberIds.bbmc_lebanon_toll));
        labelsByPrefix.put("600", resources.getString(TollNumberIds.bbmc_lithuania_toll_free));
        labelsByPrefix.put("601", resources.getString(TollNumberIds.bbmc_lithuania_toll));
        labelsByPrefix.put("610", resources.getString(TollNumberIds.bbmc_luxembourg_toll_free));
        labelsByPrefix.put("611", resources.getString(TollNumberIds.bbmc_luxembourg_toll));
        labelsByPrefix.put("612", resources.getString(TollNumberIds.bbmc_macao_toll_free));
        labelsByPrefix.put("613", resources.getString(TollNumberIds.bbmc_macao_toll));
        labelsByPrefix.put("614", resources.getString(TollNumberIds.bbmc_macedonia_toll_free));
        labelsByPrefix.put("615", resources.getString(TollNumberIds.bbmc_macedonia_toll));
        labelsByPrefix.put("616", resources.getString(TollNumberIds.bbmc_madagascar_toll_free));
        labelsByPrefix.put("617", resources.getString(TollNumberIds.bbmc_madagascar_toll));
        labelsByPrefix.put("620", resources.getString(TollNumberIds.bbmc_malaysia_toll_free));
        labelsByPrefix.put("621", resources.getString(TollNumberIds.bbmc_malaysia_toll));
        labelsByPrefix.put("622", resources.getString(TollNumberIds.bbmc_malta_toll_free));
        labelsByPrefix.put("623", resources.getString(TollNumberIds.bbmc_malta_toll));
        labelsByPrefix.put("624", resources.getString(TollNumberIds.bbmc_martinique_toll_free));
        labelsByPrefix.put("625", resources.getString(TollNumberIds.bbmc_martinique_toll));
        labelsByPrefix.put("626", resources.getString(TollNumberIds.bbmc_mauritius_toll_free));
        labelsByPrefix.put("627", resources.getString(TollNumberIds.bbmc_mauritius_toll));
        labelsByPrefix.put("630", resources.getString(TollNumberIds.bbmc_mexico_toll_free));
        labelsByPrefix.put("631", resources.getString(TollNumberIds.bbmc_mexico_toll));
        labelsByPrefix.put("632", resources.getString(TollNumberIds.bbmc_moldova_toll_free));
        labelsByPrefix.put("633", resources.getString(TollNumberIds.bbmc_moldova_toll));
        labelsByPrefix.put("634", resources.getString(TollNumberIds.bbmc_mongolia_toll_free));
        labelsByPrefix.put("635", resources.getString(TollNumberIds.bbmc_mongolia_toll));
        labelsByPrefix.put("636", resources.getString(TollNumberIds.bbmc_montenegro_toll_free));
        labelsByPrefix.put("637", resources.getString(TollNumberIds.bbmc_montenegro_toll));
        labelsByPrefix.put("638", resources.getString(TollNumberIds.bbmc_montserrat_toll_free));
        labelsByPrefix.put("639", resources.getString(TollNumberIds.bbmc_montserrat_toll));
        labelsByPrefix.put("826", resources.getString(TollNumberIds.bbmc_morocco_toll_free));
        labelsByPrefix.put("827", resources.getString(TollNumberIds.bbmc_morocco_toll));
        labelsByPrefix.put("828", resources.getString(TollNumberIds.bbmc_mozambique_toll_free));
        labelsByPrefix.put("829", resources.getString(TollNumberIds.bbmc_mozambique_toll));
        labelsByPrefix.put("642", resources.getString(TollNumberIds.bbmc_namibia_toll_free));
        labelsByPrefix.put("643", resources.getString(TollNumberIds.bbmc_namibia_toll));
        labelsByPrefix.put("640", resources.getString(TollNumberIds.bbmc_new_zealand_toll_free));
        labelsByPrefix.put("641", resources.getString(TollNumberIds.bbmc_new_zealand_toll));
        labelsByPrefix.put("644", resources.getString(TollNumberIds.bbmc_nigeria_toll_free));
        labelsByPrefix.put("645", resources.getString(TollNumberIds.bbmc_nigeria_toll));
        labelsByPrefix.put("646", resources.getString(TollNumberIds.bbmc_nicaragua_toll_free));
        labelsByPrefix.put("647", resources.getString(TollNumberIds.bbmc_nicaragua_toll));
        labelsByPrefix.put("650", resources.getString(TollNumberIds.bbmc_norway_toll_free));
        labelsByPrefix.put("651", resources.getString(TollNumberIds.bbmc_norway_toll));
        labelsByPrefix.put("652", resources.getString(TollNumberIds.bbmc_oman_toll_free));
        labelsByPrefix.put("653", resources.getString(TollNumberIds.bbmc_oman_toll));
        labelsByPrefix.put("654", resources.getString(TollNumberIds.bbmc_pakistan_toll_free));
        labelsByPrefix.put("655", resources.getString(TollNumberIds.bbmc_pakistan_toll));
        labelsByPrefix.put("656", resources.getString(TollNumberIds.bbmc_panama_toll_free));
        labelsByPrefix.put("657", resources.getString(TollNumberIds.bbmc_panama_toll));
        labelsByPrefix.put("658", resources.getString(TollNumberIds.bbmc_paraguay_toll_free));
        labelsByPrefix.put("659", resources.getString(TollNumberIds.bbmc_paraguay_toll));
        labelsByPrefix.put("662", resources.getString(TollNumberIds.bbmc_peru_toll_free));
        labelsByPrefix.put("663", resources.getString(TollNumberIds.bbmc_peru_toll));
        labelsByPrefix.put("664", resources.getString(TollNumberIds.bbmc_phillipines_toll_free));
        labelsByPrefix.put("665", resources.getString(TollNumberIds.bbmc_phillipines_toll));
        labelsByPrefix.put("660", resources.getString(TollNumberIds.bbmc_poland_toll_free));
        labelsByPrefix.put("661", resources.getString(TollNumberIds.bbmc_poland_toll));
        labelsByPrefix.put("670", resources.getString(TollNumberIds.bbmc_portugal_toll_free));
        labelsByPrefix.put("671", resources.getString(TollNumberIds.bbmc_portugal_toll));
        labelsByPrefix.put("672", resources.getString(TollNumberIds.bbmc_puerto_rico_toll_free));
        labelsByPrefix.put("673", resources.getString(TollNumberIds.bbmc_puerto_rico_toll));
        labelsByPrefix.put("674", resources.getString(TollNumberIds.bbmc_qatar_toll_free));
        labelsByPrefix.put("675", resources.getString(TollNumberIds.bbmc_qatar_toll));
        labelsByPrefix.put("680", resources.getString(TollNumberIds.bbmc_romania_toll_free));
        labelsByPrefix.put("681", resources.getString(TollNumberIds.bbmc_romania_toll));
        labelsByPrefix.put("690", resources.getString(TollNumberIds.bbmc_russia_toll_free));
        labelsByPrefix.put("691", resources.getString(TollNumberIds.bbmc_russia_toll));
        labelsByPrefix.put("692", resources.getString(TollNumberIds.bbmc_st_kitts_and_nevis_toll_free));
        labelsByPrefix.put("693", resources.getString(TollNumberIds.bbmc_st_kitts_and_nevis_toll));
        labelsByPrefix.put("694", resources.getString(TollNumberIds.bbmc_st_lucia_toll_free));
        labelsByPrefix.put("695", resources.getString(TollNumberIds.bbmc_st_lucia_toll));
        labelsByPrefix.put("696", resources.getString(TollNumberIds.bbmc_st_maarten_toll_free));
        labelsByPrefix.put("697", resources.getString(TollNumberIds.bbmc_st_maarten_toll));
        labelsByPrefix.put("698", resources.getString(TollNumberIds.bbmc_st_vincent_and_grenadines_toll_free));
        labelsByPrefix.put("699", resources.getString(TollNumberIds.bbmc_st_vincent_and_grenadines_toll));
        labelsByPrefix.put("702", resources.getString(TollNumberIds.bbmc_samoa_toll_free));
        labelsByPrefix.put("703", resources.getString(TollNumberIds.bbmc_samoa_toll));
        labelsByPrefix.put("704", resources.getString(TollNumberIds.bbmc_saudi_arabia_toll_free));
        labelsByPrefix.put("705", resources.getString(TollNumberIds.bbmc_saudi_arabia_toll));
        labelsByPrefix.put("706", resources.getString(TollNumberIds.bbmc_senegal_toll_free));
        labelsByPrefix.put("707", resources.getString(TollNumberIds.bbmc_senegal_toll));
        labelsByPrefix.put("708", resources.getString(TollNumberIds.bbmc_serbia_toll_free));
        labelsByPrefix.put("709", resources.getString(TollNumberIds.bbmc_serbia_toll));
        labelsByPrefix.put("700", resources.getString(TollNumberIds.bbmc_singapore_toll_free));
        labelsByPrefix.put("701", resources.getString(TollNumberIds.bbmc_singapore_toll));
        labelsByPrefix.put("710", resources.getString(TollNumberIds.bbmc_slovakia_toll_free));
        labelsByPrefix.put("711", resources.getString(TollNumberIds.bbmc_slovakia_toll));
        labelsByPrefix.put("712", resources.getString(TollNumberIds.bbmc_slovenia_toll_free));
        labelsByPrefix.put("713", resources.getString(TollNumberIds.bbmc_slovenia_toll));
        labelsByPrefix.put("720", resources.getString(TollNumberIds.bbmc_south_africa_toll_free));
        labelsByPrefix.put("721", resources.getString(TollNumberIds.bbmc_south_africa_toll));
        labelsByPrefix.put("722", resources.getString(TollNumberIds.bbmc_sri_lanka_toll_free));
        labelsByPrefix.put("723", resources.getString(TollNumberIds.bbmc_sri_lanka_toll));
        labelsByPrefix.put("724", resources.getString(TollNumberIds.bbmc_stbarts_toll_free));
        labelsByPrefix.put("725", resources.getString(TollNumberIds.bbmc_stbarts_toll));
        labelsByPrefix.put("726", resources.getString(TollNumberIds.bbmc_suriname_toll_free));
        labelsByPrefix.put("727", resources.getString(TollNumberIds.bbmc_suriname_toll));
        labelsByPrefix.put("728", resources.getString(TollNumberIds.bbmc_swaziland_toll_free));
        labelsByPrefix.put("729", resources.getString(TollNumberIds.bbmc_swaziland_toll));
        labelsByPrefix.put("730", resources.getString(TollNumberIds.bbmc_sweden_toll_free));
        labelsByPrefix.put("731", resources.getString(TollNumberIds.bbmc_sweden_toll));
        labelsByPrefix.put("740", resources.getString(TollNumberIds.bbmc_switzerland_toll_free));
        labelsByPrefix.put("741", resources.getString(TollNumberIds.bbmc_switzerland_toll));
        labelsByPrefix.put("750", resources.getString(TollNumberIds.bbmc_taiwan_toll_free));
        labelsByPrefix.put("751", resources.getString(TollNumberIds.bbmc_taiwan_toll));
        labelsByPrefix.put("752", resources.getString(TollNumberIds.bbmc_tajikistan_toll_free));
        labelsByPrefix.put("753", resources.getString(TollNumberIds.bbmc_tajikistan_toll));
        labelsByPrefix.put("754", resources.getString(TollNumberIds.bbmc_tanzania_toll_free));
        labelsByPrefix.put("755", resources.getString(TollNumberIds.bbmc_tanzania_toll));
        labelsByPrefix.put("760", resources.getString(TollNumberIds.bbmc_thailand_toll_free));
        labelsByPrefix.put("761", resources.getString(TollNumberIds.bbmc_thailand_toll));
        labelsByPrefix.put("762", resources.getString(TollNumberIds.bbmc_trinidad_and_tobago_toll_free));
        labelsByPrefix.put("763", resources.getString(TollNumberIds.bbmc_trinidad_and_tobago_toll));
        labelsByPrefix.put("764", resources.getString(TollNumberIds.bbmc_tunisia_toll_free));
        labelsByPrefix.put("765", resources.getString(TollNumberIds.bbmc_tunisia_toll));
        labelsByPrefix.put("766", resources.getString(TollNumberIds.bbmc_turkey_toll_free));
        labelsByPrefix.put("767", resources.getString(TollNumberIds.bbmc_turkey_toll));
        labelsByPrefix.put("768", resources.getString(TollNumberIds.bbmc_turks_and_caicos_toll_free));
        labelsByPrefix.put("769", resources.getString(TollNumberIds.bbmc_turks_and_caicos_toll));
        labelsByPrefix.put("780", resources.getString(TollNumberIds.bbmc_uganda_toll_free));
        labelsByPrefix.put("781", resources.getString(TollNumberIds.bbmc_uganda_toll));
        labelsByPrefix.put("782", resources.getString(TollNumberIds.bbmc_ukraine_toll_free));
        labelsByPrefix.put("783", resources.getString(TollNumberIds.bbmc_ukraine_toll));
        labelsByPrefix.put("784", resources.getString(TollNumberIds.bbmc_uae_toll_free));
        labelsByPrefix.put("785", resources.getString(TollNumberIds.bbmc_uae_toll));
        labelsByPrefix.put("786", resources.getString(TollNumberIds.bbmc_uruguay_toll_free));
        labelsByPrefix.put("787", resources.getString(TollNumberIds.bbmc_uruguay_toll));
        labelsByPrefix.put("788", resources.getString(TollNumberIds.bbmc_venezuela_toll_free));
        labelsByPrefix.put("789", resources.getString(TollNumberIds.bbmc_venezuela_toll));
        labelsByPrefix.put("790", resources.getString(TollNumberIds.bbmc_vietnam_toll_free));
        // Last pair put. parse returns a null label for any code outside the keys put in this
        // method.
        labelsByPrefix.put("791", resources.getString(TollNumberIds.bbmc_vietnam_toll));
    }
}
