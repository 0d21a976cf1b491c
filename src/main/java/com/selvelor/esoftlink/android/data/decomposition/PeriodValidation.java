/*
 * Holds a feedback flag and the periods a reply is expected to carry. Only the periods are marked
 * with @Expose, so a Gson that keeps only exposed fields reads and writes them but never the flag.
 */
package com.selvelor.esoftlink.android.data.decomposition;

import com.google.gson.annotations.Expose;

import java.util.Collection;

public class PeriodValidation {

    public boolean feedbackStatus;

    @Expose
    public Collection<UsageDecompositionPeriod> expectedPeriods;
}
