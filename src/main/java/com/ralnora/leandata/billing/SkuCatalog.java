/*
 * Maps a Play product type string to the fixed list of product ids sold under that type. The lists
 * are used for details lookups and by IabService to recognise subscriptions.
 */
package com.ralnora.leandata.billing;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The product ids sold in the app: one-time products ("inapp": the unlock and the donations) and
 * subscriptions ("subs").
 */
public class SkuCatalog {
    private static final List<String> IN_APP = Arrays.asList("buy_unlock", "donate_one_dollar",
            "donate_two_dollars", "donate_five_dollars", "donate_ten_dollars");
    private static final List<String> SUBSCRIPTIONS = Arrays.asList("subscription_1_month_09062018",
            "subscription_6_months_09062018", "subscription_1_year_20190205");

    public static List<String> getSkuIds(String type) {
        if ("inapp".equals(type))
            return IN_APP;
        if ("subs".equals(type))
            return SUBSCRIPTIONS;
        // Any other type, including null, gets an empty list rather than an exception, because
        // equals is called on the literals.
        return Collections.emptyList();
    }
}
