/*
 * Hosts a chart shown in a WebView, with a loading state, an error placeholder and an optional
 * period picker. Each load goes through the two-argument updateGraphView, which records the
 * expected URL, shows the loading state and hands the WebView to GraphUtils with the fragment as
 * its callbacks. onGraphLoadFinished then reveals the chart only for that expected URL. Pausing
 * loads a blank page, and resuming force-reloads the last graph URL. An auth error stores the
 * failed URL; the shared view model's auth callback reloads it once authorization succeeds.
 */
package com.selvelor.esoftlink.android.view.graph.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.GraphUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.BadgeView;
import com.selvelor.esoftlink.android.view.common.ESoftLinkFragment;
import com.selvelor.esoftlink.android.view.graph.GraphViewModel;
import com.selvelor.esoftlink.android.view.graph.utils.CustomWebView;
import com.selvelor.esoftlink.android.view.graph.utils.GraphWebView;
import com.selvelor.esoftlink.android.view.graph.utils.JavaScriptInterface;
import com.google.android.material.tabs.TabLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class GraphFragment extends ESoftLinkFragment
		implements
		JavaScriptInterface.OnHomeGraphJSResultCallback,
		GraphWebView.OnGraphWebViewLoadFinishedCallback,
		LifecycleObserver
{
	/**
	 * Day margins that keep a picked date away from the ends of the allowed range, by period type;
	 * PERIOD_DURATION_YEAR is how many years back the range reaches.
	 */
	private static final int PERIOD_WEEK_BOUNDARY_DAY  = 3;
	private static final int PERIOD_MONTH_BOUNDARY_DAY = 15;
	private static final int PERIOD_DURATION_YEAR      = 2;

	/**
	 * Passed to GraphUtils.initializeGraphViewWithAuth as its percentage argument on every load.
	 */
	private static final int OBJECTIVE_PCNT_NONE = 100;

	/**
	 * Loaded by pauseGraph to empty the WebView.
	 */
	protected static final String GRAPH_DEAULT_NO_URL = "about:blank";

	protected final AtomicBoolean isGraphPaused = new AtomicBoolean(false);

	protected TabLayout intervalTab;
	protected Spinner   typeSpinner;

	protected BadgeView typeSpinnerBadgeView;

	protected WebView graphView;

	protected ProgressBar progressBar;

	private   TextView   errorView;
	protected TextView   loadingView;
	protected TextView   graphInfoMessage;
	protected TextView   graphActionMessageDate;
	protected TextView   graphActionMessagePeriod;
	protected LinearLayout detailPanel;
	protected LinearLayout graphActionLayout;
	protected View       noDataView;

	/**
	 * URL of the most recent load request; used to skip repeated requests and to ignore finish
	 * events for other URLs.
	 */
	private String expectedUrlToFinish = null;
	/**
	 * URL whose load failed authorization, kept until the next auth callback.
	 */
	private String forceRefreshUrl     = null;
	/**
	 * Graph URL that onResume reloads.
	 */
	private String lastUsedUrl         = null;

	private GraphViewModel graphViewModel;


	@Nullable
	@Override
	public View onCreateView(
			final @NonNull LayoutInflater inflater,
			final @Nullable ViewGroup container,
			final @Nullable Bundle savedInstanceState
	                        )
	{
		return inflater.inflate(R.layout.fragment_graph, container, false);
	}


	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		initFields(view);
		// Scoped to the activity and keyed by class name, so fragments in the same activity share
		// one instance and its auth state.
		this.graphViewModel = new ViewModelProvider(requireActivity()).get(GraphViewModel.class.getName(), GraphViewModel.class);
		graphViewModel.observeAuthCallback().observe(getViewLifecycleOwner(), isAuthorized -> {
			// A forced reload is needed because expectedUrlToFinish still equals the failed URL,
			// which would otherwise be skipped as a repeat.
			if(forceRefreshUrl != null && isAuthorized)
			{
				runOnUiThread(() -> updateGraphView(forceRefreshUrl, true));
			}
			// Cleared on every result, so a failed refresh does not leave a URL that a later
			// success would reload.
			forceRefreshUrl = null;
		});
		getLifecycle().addObserver(this);
	}


	/**
	 * Any view may be missing from the layout, so each is null-checked; the starting state shows
	 * the progress bar and loading text and hides the chart, error view, info message and badge.
	 */
	protected void initFields(final View view)
	{
		// The cast throws ClassCastException if the layout puts another view type under this id.
		this.graphView               = (CustomWebView) view.findViewById(R.id.custom_webview);
		this.noDataView              = view.findViewById(R.id.no_data_img);
		this.detailPanel             = view.findViewById(R.id.detail_panel);
		this.intervalTab             = view.findViewById(R.id.graph_interval_tab);
		this.typeSpinner             = view.findViewById(R.id.graph_type_spinner);
		this.typeSpinnerBadgeView    = view.findViewById(R.id.graph_type_badgeview);
		this.progressBar             = view.findViewById(R.id.home_graph_progress);
		this.errorView               = view.findViewById(R.id.home_webview_error_placeholder);
		this.loadingView             = view.findViewById(R.id.home_loading_Text_View);
		this.graphInfoMessage        = view.findViewById(R.id.graph_info_message);
		this.graphActionLayout       = view.findViewById(R.id.graph_action_layout);
		this.graphActionMessageDate  = view.findViewById(R.id.graph_action_message_date);
		this.graphActionMessagePeriod = view.findViewById(R.id.graph_action_message_period);

		if(graphActionLayout != null)
		{
			detailPanel.setVisibility(View.GONE);
		}

		if(detailPanel != null)
		{
			detailPanel.setVisibility(View.INVISIBLE);
		}
		if(graphInfoMessage != null)
		{
			graphInfoMessage.setVisibility(View.GONE);
		}

		if(loadingView != null)
		{
			loadingView.setVisibility(View.VISIBLE);
		}

		if(errorView != null)
		{
			errorView.setVisibility(View.GONE);
		}

		if(progressBar != null)
		{
			progressBar.setVisibility(View.VISIBLE);
		}

		if(graphView != null)
		{
			graphView.setVisibility(View.INVISIBLE);
		}

		if(typeSpinnerBadgeView != null)
		{
			typeSpinnerBadgeView.hide();
		}
	}


	protected void initializeGraphView(View view, String url)
	{
		updateGraphView(url);
	}


	protected void updateGraphView(final String urlToLoad, boolean forceRefresh)
	{
		if(this.graphView != null)
		{
			// Skip reloading the URL already being loaded unless a refresh is forced.
			if(!forceRefresh && this.expectedUrlToFinish != null && this.expectedUrlToFinish.equalsIgnoreCase(urlToLoad))
			{
				return;
			}
			this.expectedUrlToFinish = urlToLoad;
			this.graphView.stopLoading();

			if(loadingView != null)
			{
				loadingView.setVisibility(View.VISIBLE);
			}
			if(errorView != null)
			{
				errorView.setVisibility(View.GONE);
			}
			if(progressBar != null)
			{
				progressBar.setVisibility(View.VISIBLE);
			}
			if(graphView != null)
			{
				graphView.setVisibility(View.INVISIBLE);
			}
			if(noDataView != null)
			{
				noDataView.setVisibility(View.INVISIBLE);
			}

			// The fragment itself is passed as the JS result callback and the load-finished
			// callback it implements.
			GraphUtils.initializeGraphViewWithAuth(getContext(), urlToLoad, this.graphView, this.progressBar, this.errorView, this.loadingView, OBJECTIVE_PCNT_NONE, this, this);

			if(detailPanel != null)
			{
				detailPanel.setVisibility(View.INVISIBLE);
			}
		}
	}


	/**
	 * Click events from the page are ignored here; subclasses may override this.
	 */
	@Override
	@JavascriptInterface
	public void setJSOnClickedEvent(final String jsonString)
	{
	}


	/**
	 * Records the URL for reload on resume. Pausing does not go through here, so lastUsedUrl keeps
	 * the graph URL after a pause.
	 */
	protected void updateGraphView(String urlToLoad)
	{
		this.lastUsedUrl = urlToLoad;
		updateGraphView(urlToLoad, false);
	}


	/**
	 * Unlike the other methods, this one needs detailPanel to be non-null.
	 */
	protected void showGraphDetailPanel(final boolean isVisible)
	{
		this.detailPanel.refreshDrawableState();

		this.detailPanel.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}


	@Override
	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	public void onResume()
	{
		super.onResume();
		isGraphPaused.set(false);
		// lastUsedUrl stays null until the one-argument updateGraphView has run, so nothing
		// reloads before the first graph load.
		if(lastUsedUrl != null)
		{
			updateGraphView(lastUsedUrl, true);
		}
	}


	@Override
	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	public void onPause()
	{
		// The WebView is blanked before the superclass handles the pause.
		pauseGraph();
		super.onPause();
	}


	protected void pauseGraph()
	{
		if(this.graphView != null)
		{
			isGraphPaused.set(true);
			// Using the two-argument overload leaves lastUsedUrl holding the graph URL for
			// onResume.
			updateGraphView(GRAPH_DEAULT_NO_URL, false);
			// Passing true also clears the WebView's cached files on disk.
			this.graphView.clearCache(true);
			this.graphView.clearHistory();
		}
	}


	@Override
	public void onAuthError(final WebView view, final String url)
	{
		// The reload itself happens in the auth observer set up in onViewCreated.
		forceRefreshUrl = url;
		graphViewModel.refreshAuth();
	}


	/**
	 * Does nothing unless all three action views exist.
	 */
	public void showPeriodAction(DateUtils.CenteredDate currentDate, String periodLabel, String periodType, Consumer<String> dateSetAction)
	{
		if(graphActionLayout != null && graphActionMessageDate != null && graphActionMessagePeriod != null)
		{
			graphActionLayout.setVisibility(View.VISIBLE);
			graphActionMessageDate.setText(getString(R.string.period_selection_graph_centered_date_format, currentDate.dayOfMonth, currentDate.month, currentDate.year));
			graphActionMessageDate.setOnClickListener(v -> {
				// The picker's month is zero-based while CenteredDate.month is one-based, hence
				// the -1 when opening it and the +1 in its callback.
				DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((view, year, monthOfYear, dayOfMonth) -> {
					graphActionMessageDate.setText(getString(R.string.period_selection_graph_centered_date_format, dayOfMonth, monthOfYear + 1, year));
					// The caller gets the date in year, month, day order, while the label shows it
					// in day, month, year order.
					dateSetAction.accept(getString(R.string.period_selection_graph_centered_date_ws_format, year, monthOfYear + 1, dayOfMonth));
				}, currentDate.year, currentDate.month - 1, currentDate.dayOfMonth);

				int dayMargin;

				// Any periodType other than "month", including null, uses the week margin.
				if("month".equalsIgnoreCase(periodType))
				{
					dayMargin = PERIOD_MONTH_BOUNDARY_DAY;
				}
				else
				{
					dayMargin = PERIOD_WEEK_BOUNDARY_DAY;
				}

				// Example with a month period: the earliest date is today minus 2 years plus 15
				// days, and the latest is today minus 15 days; with a week period both margins are
				// 3 days.
				Calendar minimumDate = Calendar.getInstance();
				minimumDate.add(Calendar.YEAR, -PERIOD_DURATION_YEAR);
				minimumDate.add(Calendar.DATE, dayMargin);
				datePickerDialog.setMinDate(minimumDate);

				Calendar maximumDate = Calendar.getInstance();

				maximumDate.add(Calendar.DATE, -dayMargin);
				datePickerDialog.setMaxDate(maximumDate);

				// showNow shows the dialog right away through the child fragment manager.
				datePickerDialog.showNow(getChildFragmentManager(), "DatePickerDialog");
			});
			graphActionMessagePeriod.setText(getString(R.string.period_selection_graph_period_part, periodLabel));
		}
	}


	public void hidePeriodAction()
	{
		if(graphActionLayout != null)
		{
			graphActionLayout.setVisibility(View.GONE);
		}
	}


	@Override
	public final void onGraphLoadFinished(final String urlFinished, final boolean hasError)
	{
		// Finish events for older or replaced loads are dropped, compared case-insensitively, so a
		// stopped load cannot hide the loading state of a newer one.
		if(urlFinished != null && urlFinished.equalsIgnoreCase(this.expectedUrlToFinish))
		{
			if(progressBar != null)
			{
				progressBar.setVisibility(View.GONE);
			}
			if(loadingView != null)
			{
				loadingView.setVisibility(View.GONE);
			}
			// When the load has an error, the chart stays invisible and this method does not touch
			// the error view.
			if(!hasError)
			{
				graphView.setVisibility(View.VISIBLE);
				errorView.setVisibility(View.GONE);
			}
			// The hook runs after a matching finish whether or not it had an error.
			onGraphLoaded();
		}
	}


	/**
	 * Empty hook for subclasses, called after each load that matches the expected URL.
	 */
	public void onGraphLoaded()
	{
	}
}
