/*
 * Builds a name-to-code map once, when the class loads, keeping the table's order. countryList
 * therefore returns the names in the order listed: USA first, then alphabetical. getCode matches a
 * name exactly and case-sensitively. Both list methods return a new ArrayList on each call, so
 * callers may change their copy without touching the tables.
 */
package com.syvavex.base.manageaccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The countries (display name and ISO code sent to the server) and the US states of the address forms. */
public class CountriesManager {

    /**
     * Each row is a display name, then its code. Names are map keys, so a repeated name would
     * replace the earlier code but keep the earlier position.
     */
    private static final String[][] COUNTRIES = {
            {"USA", "US"}, {"Argentina", "AR"}, {"Australia", "AU"}, {"Austria", "AT"}, {"Belgium", "BE"},
            {"Brazil", "BR"}, {"Bulgaria", "BG"}, {"Canada", "CA"}, {"Chile", "CL"}, {"China", "CN"},
            {"Colombia", "CO"}, {"Croatia", "HR"}, {"Czech Republic", "CZ"}, {"Denmark", "DK"}, {"Egypt", "EG"},
            {"Estonia", "EE"}, {"Finland", "FI"}, {"France", "FR"}, {"Germany", "DE"}, {"Greece", "GR"},
            {"Hong Kong", "HK"}, {"Hungary", "HU"}, {"Iceland", "IS"}, {"India", "IN"}, {"Indonesia", "ID"},
            {"Ireland", "IE"}, {"Israel", "IL"}, {"Italy", "IT"}, {"Japan", "JP"}, {"Latvia", "LV"},
            {"Lithuania", "LT"}, {"Luxembourg", "LU"}, {"Malaysia", "MY"}, {"Mexico", "MX"}, {"Netherlands", "NL"},
            {"New Zealand", "NZ"}, {"Norway", "NO"}, {"Philippines", "PH"}, {"Poland", "PL"}, {"Portugal", "PT"},
            {"Romania", "RO"}, {"Russia", "RU"}, {"Serbia", "RS"}, {"Singapore", "SG"}, {"Slovakia", "SK"},
            {"Slovenia", "SI"}, {"South Africa", "ZA"}, {"South Korea", "KR"}, {"Spain", "ES"}, {"Sweden", "SE"},
            {"Switzerland", "CH"}, {"Thailand", "TH"}, {"Turkey", "TR"}, {"Ukraine", "UA"},
            {"United Kingdom", "GB"}, {"Venezuela", "VE"}};

    /**
     * Plain names with no codes, including District of Columbia; no lookup is built from this
     * table.
     */
    private static final String[] US_STATES = {
            "Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado", "Connecticut", "Delaware",
            "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho", "Illinois", "Indiana", "Iowa", "Kansas",
            "Kentucky", "Louisiana", "Maine", "Maryland", "Massachusetts", "Michigan", "Minnesota", "Mississippi",
            "Missouri", "Montana", "Nebraska", "Nevada", "New Hampshire", "New Jersey", "New Mexico", "New York",
            "North Carolina", "North Dakota", "Ohio", "Oklahoma", "Oregon", "Pennsylvania", "Rhode Island",
            "South Carolina", "South Dakota", "Tennessee", "Texas", "Utah", "Vermont", "Virginia", "Washington",
            "West Virginia", "Wisconsin", "Wyoming"};

    /**
     * A LinkedHashMap keeps insertion order, which is what makes countryList follow COUNTRIES.
     */
    private static final Map<String, String> CODES = new LinkedHashMap<String, String>();

    static {
        for (String[] country : COUNTRIES) {
            CODES.put(country[0], country[1]);
        }
    }

    /** The ISO code of a country in countryList(), or null. */
    public static String getCode(String countryName) {
        // For example, "Germany" gives "DE", but "germany" gives null because keys are
        // case-sensitive.
        return CODES.get(countryName);
    }

    public static List<String> countryList() {
        return new ArrayList<String>(CODES.keySet());
    }

    public static List<String> USAStates() {
        return new ArrayList<String>(Arrays.asList(US_STATES));
    }
}
