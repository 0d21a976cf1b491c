/*
 * Stateless singleton comparator for price periods that hands every comparison to a static method
 * in PriceUtils, so it can be passed wherever a Comparator<PricePeriod> is needed.
 */
package com.selvelor.esoftlink.android.utils;

import com.selvelor.esoftlink.android.entity.PricePeriod;

import java.util.Comparator;

/**
 * Orders price periods by start date.
 */
public final class PricePeriodStartDateComparator implements Comparator<PricePeriod> {
    public static final PricePeriodStartDateComparator INSTANCE = new PricePeriodStartDateComparator();

	/**
	 * Private so that INSTANCE stays the only instance.
	 */
	private PricePeriodStartDateComparator() {
	}

	@Override
	public int compare(PricePeriod pricePeriod1, PricePeriod pricePeriod2) {
		return PriceUtils._lambda$orderPricePeriodListByStartDate$0(pricePeriod1, pricePeriod2);
	}
}
