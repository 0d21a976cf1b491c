package com.selvelor.esoftlink.android.harmony.view;

import com.selvelor.esoftlink.android.view.common.ESoftLinkFragment;

/**
 * Base fragment of the installation and tutorial screens hosted by a HarmonyFragmentActivity.
 */
public class HarmonyFragment extends ESoftLinkFragment {
}
