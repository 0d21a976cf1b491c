/*
 * Wraps one date and its list of price periods for display, and turns a period, picked by its
 * position, into tariff code, colour, index, price and start/end times. A period with no pricing
 * yields defaults (empty code, opaque black, index 0, price 0.0) instead of failing.
 */
package com.selvelor.esoftlink.android.view.price;

import android.graphics.Color;

import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.entity.Pricing;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class Price {

    private DateTime date;
    private List<PricePeriod> pricePeriods;

    public Price(DateTime date, List<PricePeriod> pricePeriods) {
        this.date = date;
        // A null list becomes an empty one, so the getters never hit a null list, but any `which`
        // still has to be a valid index or `get` throws IndexOutOfBoundsException.
        this.pricePeriods = pricePeriods != null ? pricePeriods : new ArrayList<>();
    }

    public List<PricePeriod> getPricePeriods() {
        return pricePeriods;
    }

    public String getTarif(int which) {
        Pricing pricing = pricePeriods.get(which).getPricing();
        return pricing != null ? pricing.getCode() : "";
    }

    public int getColor(int which) {
        Pricing pricing = pricePeriods.get(which).getPricing();
        // `Color.parseColor` throws IllegalArgumentException if the stored colour string is not a
        // recognised colour; 0xFF000000 is fully opaque black.
        return pricing != null ? Color.parseColor(pricing.getColor()) : 0xFF000000;
    }
    public int getIndex(int which) {
        Pricing pricing = pricePeriods.get(which).getPricing();
        return pricing != null ? pricing.getIndex() : 0;
    }

    public DateTime getDate() {
        return date;
    }

    public Double getPrice(int which) {
        Double price = 0.0;
        Pricing pricing = pricePeriods.get(which).getPricing();
        return pricing != null ? pricing.getCostTTC() : price;
    }

    public DateTime getStart(int which) {
        return pricePeriods.get(which).getStart();
    }

    public DateTime getEnd(int which) {
        return pricePeriods.get(which).getEnd();
    }
}
