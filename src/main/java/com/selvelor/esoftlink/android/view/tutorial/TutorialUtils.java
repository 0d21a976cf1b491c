/*
 * Decides whether to offer the tutorial choice popup and records which tutorials were seen, using
 * one PreferencesUtils flag per type. showNotGreenTutorialWithChoicePopupIfVisible posts a delayed
 * check for a view, replacing any pending one. If the view is on screen, the contract flag is set
 * and the user has CO2 access, the check calls showTutorialWithChoicePopupIfNeeded. That method
 * runs only on the FR market and only when the type's flag is unset, and it replaces any popup it
 * added earlier. markTutorialAsShown and isTutorialAlreadyShown map every type to the same flag,
 * and GENERAL and GENERAL_WITH_EXPERT_MODE share the default one.
 */
package com.selvelor.esoftlink.android.view.tutorial;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvelor.esoftlink.android.utils.FlavorUtil;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

public class TutorialUtils {

    /**
     * The last popup added by showTutorialWithChoicePopupIfNeeded, kept so the next call can
     * dismiss it first; read and written only under synchroObject.
     */
    private static TutorialChoiceDialogFragment currentDialogDisplayed;
    private static final Object synchroObject = new Object();
    /**
     * Maps each view to its still-pending check, so a later call for the same view can cancel it;
     * WeakHashMap holds the view keys weakly.
     */
    private static final Map<View, Runnable> pendingVisibilityChecks = new WeakHashMap<>();


    public static void showNotGreenTutorialWithChoicePopupIfVisible(final View viewToTest, final Context context, final FragmentManager childFragmentManager, final TutorialActivity.TutorialType tutoToDisplay, int backpressStategy, boolean isNotGreenEdfContract) {

        // Does nothing outside the FR market or when the view is null.
        if (FlavorUtil.isFrMarket() && viewToTest != null) {
            // Cancels only the earlier check posted for this view, so repeated calls collapse
            // into one delayed check.
            Runnable previousCheck = pendingVisibilityChecks.remove(viewToTest);
            if (previousCheck != null) {
                viewToTest.removeCallbacks(previousCheck);
            }
            Runnable visibilityCheck = () -> {
                // The check removes its own entry when it runs, so the map only holds checks that
                // have not run yet.
                pendingVisibilityChecks.remove(viewToTest);

                Rect r = new Rect();
                // getGlobalVisibleRect returns true when any part of the view is visible on
                // screen.
                boolean isVisible = viewToTest.getGlobalVisibleRect(r);

                boolean editedVisibleCondition = false;
                // A null context, a hidden view or a false contract flag each leave the condition
                // false, so no popup appears.
                if (context != null && isVisible && isNotGreenEdfContract) {
                    if (PreferencesUtils.getInstance().hasUserAccessToCO2(context)) {
                        // User has access to CO²/energy tab
                        editedVisibleCondition = true;
                    }
                }

                if (editedVisibleCondition) {
                    showTutorialWithChoicePopupIfNeeded(context, childFragmentManager, tutoToDisplay, backpressStategy);
                }

            };
            pendingVisibilityChecks.put(viewToTest, visibilityCheck);
            // Example: three calls for one view within 50 ms each cancel the previous post, so
            // only the last check runs, 50 ms after the last call.
            viewToTest.postDelayed(visibilityCheck, 50);
        }
    }

    public static void showTutorialWithChoicePopupIfNeeded(Context context, FragmentManager childFragmentManager, TutorialActivity.TutorialType tutoToDisplay, int backpressStategy) {

        // The lock keeps two callers from both seeing no popup and adding two.
        synchronized (synchroObject) {

            if (FlavorUtil.isFrMarket() && !isTutorialAlreadyShown(context, tutoToDisplay)) {

                // Any earlier popup is dismissed, whatever its type, so at most one stays tracked.
                if (currentDialogDisplayed != null) {
                    currentDialogDisplayed.dismissAllowingStateLoss();
                    currentDialogDisplayed = null;
                }
                currentDialogDisplayed = TutorialChoiceDialogFragment.newInstance(tutoToDisplay, backpressStategy);
                FragmentTransaction transaction = childFragmentManager.beginTransaction();
                // The tag includes the enum name, for example "TutoChoiceDiag_HOME_COMPARATOR".
                transaction.add(currentDialogDisplayed, "TutoChoiceDiag_" + tutoToDisplay.name());
                // Allows the commit after the host has saved its state, instead of throwing.
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Called from TutorialActivity.quitTutorial and from the popup's forget button; GENERAL and
     * GENERAL_WITH_EXPERT_MODE both fall to the default flag.
     */
    static void markTutorialAsShown(Context context, TutorialActivity.TutorialType tutorialToDisplay) {

        switch (tutorialToDisplay) {

            case FULL_ENV_IMPACT: {
                PreferencesUtils.getInstance().setHasShownEnvImpactTuto(context, true);
                break;
            }

            case CONSO_CO2: {
                PreferencesUtils.getInstance().setHasShownConsoCo2Tuto(context, true);
                break;
            }

            case HOME_COMPARATOR: {
                PreferencesUtils.getInstance().setHasShownConsoHomeComparatorTuto(context, true);
                break;
            }

            case EXPERT_MODE: {
                PreferencesUtils.getInstance().setHasShownExpertModeTuto(context, true);
                break;
            }

            default: {
                PreferencesUtils.getInstance().setHasShowTuto(context, true);
                break;
            }
        }
    }

    /**
     * Must read the same flag per type that markTutorialAsShown writes, or a finished tutorial
     * would keep being offered.
     */
    private static boolean isTutorialAlreadyShown(Context context, TutorialActivity.TutorialType tutorialToDisplay) {

        switch (tutorialToDisplay) {

            case FULL_ENV_IMPACT:
                return PreferencesUtils.getInstance().hasShownEnvImpactTuto(context);


            case CONSO_CO2:
                return PreferencesUtils.getInstance().hasShownConsoCo2Tuto(context);

            case HOME_COMPARATOR:
                return PreferencesUtils.getInstance().hasShownConsoHomeComparatorTuto(context);

            case EXPERT_MODE:
                return PreferencesUtils.getInstance().hasShownExpertModeTuto(context);

            default:
                return PreferencesUtils.getInstance().hasShowTuto(context);
        }
    }
}
