/*
 * Wraps the list of usage periods with two flags: one says the user edited the breakdown and one
 * says it must be recalculated. toString leaves out needToBeRecalculate.
 */
package com.selvelor.esoftlink.android.data.decomposition;

import java.util.List;

public class UsagesDecomposition {

    public boolean updatedByUser;
    public boolean needToBeRecalculate;
    public List<UsageDecompositionPeriod> periods;

    @Override
    public String toString() {
        return "UsagesDecomposition{" +
                "updatedByUser=" + updatedByUser +
                ", periods=" + periods +
                '}';
    }
}
