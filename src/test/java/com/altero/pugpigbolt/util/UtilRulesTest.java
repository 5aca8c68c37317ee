/*
 * Robolectric tests of the JSON, string and time helpers, run under the plain Application with App
 * initialised for testing before each test. They check that the JSON helpers give empty values
 * instead of null for malformed, null or missing input, and that bundle string overrides win over
 * resources and substitute placeholders. They also check numeric version comparison, and the
 * parsing of ISO-8601 periods and durations with the positivity and elapsed-time checks built on
 * them.
 */
package com.altero.pugpigbolt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.time.Instant;
import java.time.Period;
import java.util.HashMap;
import java.util.Map;

/**
 * The Config swaps in the plain Application, so App state comes only from initForTesting in setUp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilRulesTest {
    @Before
    public void setUp() {
        App.INSTANCE.initForTesting(RuntimeEnvironment.getApplication());
    }

    @Test
    public void jsonHelpersNeverGiveNull() throws Exception {
        // Malformed or null input parses to an empty object or array rather than throwing.
        assertEquals(0, JSONUtils.parse("{broken").length());
        assertEquals(0, JSONUtils.parse(null).length());
        assertEquals(0, JSONUtils.parseArray("[1,").length());
        JSONObject object = JSONUtils.parse("{\"a\":\"x\",\"n\":null}");
        // A missing key and a JSON null both read as ""; only the three-argument form returns its
        // given default, here null.
        assertEquals("", JSONUtils.string(object, "missing"));
        assertEquals("", JSONUtils.string(object, "n"));
        assertNull(JSONUtils.string(object, "missing", null));
        // Element 0 is the number 1, not an array, so an empty array comes back.
        assertEquals(0, JSONUtils.getJSONArray(new JSONArray("[1]"), 0).length());

        JSONArray array = new JSONArray("[{\"i\":1},{\"i\":2}]");
        // Inserting at index 0 shifts the existing elements one place to the right.
        JSONUtils.insert(array, new JSONObject("{\"i\":0}"), 0);
        assertEquals("[{\"i\":0},{\"i\":1},{\"i\":2}]", array.toString());
    }

    @Test
    public void bundleStringsOverrideResourcesAndSubstitute() {
        Map<String, String> overrides = new HashMap<>();
        overrides.put("app_name", "Bundle name");
        overrides.put("version_nag_message", "%1$s < %2$s");
        overrides.put("greeting", "Buy {{price}} or {{unknown}}");
        // localizedOverrides is static, so the finally block resets it and other tests never see
        // this map.
        StringUtils.localizedOverrides = overrides;
        try {
            assertEquals("Bundle name", StringUtils.getLocalisableString(R.string.app_name));
            // An override keeps positional format specifiers, which are filled from the arguments:
            // "%1$s < %2$s" gives "1.0 < 2.0".
            assertEquals("1.0 < 2.0", StringUtils.getLocalisableString(R.string.version_nag_message, "1.0", "2.0"));
            assertEquals("", StringUtils.getNamedLocalisableString("absent"));
            // Only {{price}} is replaced; the lookup returns null for "unknown", so that
            // placeholder stays as written.
            assertEquals("Buy £1 or {{unknown}}", StringUtils.getNamedLocalisableStringWithSubstitutions("greeting",
                    key -> key.equals("price") ? "£1" : null));
            StringUtils.localizedOverrides = new HashMap<>();
            // With the overrides empty, the resource value is used again.
            assertEquals("Bolt", StringUtils.getLocalisableString(R.string.app_name));
        } finally {
            StringUtils.localizedOverrides = new HashMap<>();
        }
    }

    @Test
    public void versionsCompareNumerically() {
        // Segments are compared as numbers, 9 < 10, where a plain string comparison would put
        // "1.9" after "1.10".
        assertTrue(StringUtils.versionCompare("1.9", "1.10") < 0);
        assertTrue(StringUtils.versionCompare("2.0.1", "2.0") > 0);
        // A missing trailing segment counts as zero, so "3.1" equals "3.1.0".
        assertEquals(0, StringUtils.versionCompare("3.1", "3.1.0"));
    }

    @Test
    public void temporalAmountsRoundTripAndElapse() {
        // Period and Duration print in ISO-8601 form (P30D, PT6H) and must parse back to equal
        // values; free text and null give null.
        assertEquals(Period.ofDays(30), TimeUtils.temporalAmountFromString(Period.ofDays(30).toString()));
        assertEquals(Duration.ofHours(6), TimeUtils.temporalAmountFromString(Duration.ofHours(6).toString()));
        assertNull(TimeUtils.temporalAmountFromString("30 days"));
        assertNull(TimeUtils.temporalAmountFromString(null));

        // Zero and negative amounts are not positive.
        assertFalse(TimeUtils.isPositive(Period.ZERO));
        assertFalse(TimeUtils.isPositive(Duration.ofMinutes(-1)));
        assertTrue(TimeUtils.isPositive(Period.ofMonths(1)));

        Instant now = Instant.now();
        // One month is counted from the given instant: it has passed since 40 days ago but not
        // since 20.
        assertTrue(TimeUtils.hasElapsedAmountSinceInstant(Period.ofMonths(1), now.minus(Duration.ofDays(40))));
        assertFalse(TimeUtils.hasElapsedAmountSinceInstant(Period.ofMonths(1), now.minus(Duration.ofDays(20))));
    }
}
