/*
 * Lists the tutorials a user can replay in a settings-style list and opens TutorialActivity for
 * the tapped row. Each tutorial is launched with EXTRA_BACKPRESS_QUIT, so leaving it only finishes
 * the tutorial and does not open the home screen. The environmental impact row is added only when
 * the user has CO2 access.
 */
package com.selvelor.esoftlink.android.view.tutorial;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;
import com.selvelor.esoftlink.android.view.setting.SettingListAdapter;
import com.selvelor.esoftlink.android.view.setting.SettingRowItem;

import java.util.ArrayList;
import java.util.List;

public class TutorialChoiceActivity extends ESoftLinkActivity implements AdapterView.OnItemClickListener {


    /**
     * Row ids given to each SettingRowItem; onItemClick matches the list's item id against these
     * values and does not use the position.
     */
    private static final int TUTORIAL_GENERAL = 0;
    private static final int TUTORIAL_HOME_COMPARATOR = 1;
    private static final int TUTORIAL_EXPERT_MODE = 2;
    private static final int TUTORIAL_ENV_IMPACT = 3;

    public TutorialChoiceActivity() {

        // Empty constructor
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial_choices);

        configureToolbar((ESoftLinkToolbar) findViewById(R.id.topbar));

        initFields();
    }

    /**
     * Back only finishes this screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }


    protected void initFields() {

        List<SettingRowItem> items = new ArrayList<>();

        items.add(new SettingRowItem(TUTORIAL_GENERAL, getString(R.string.tutoriel_general_title), SettingRowItem.SettingRowItemType.NEXT));
        items.add(new SettingRowItem(TUTORIAL_HOME_COMPARATOR, getString(R.string.tutoriel_home_comparator_title), SettingRowItem.SettingRowItemType.NEXT));
        items.add(new SettingRowItem(TUTORIAL_EXPERT_MODE, getString(R.string.tutoriel_expert_mode_title), SettingRowItem.SettingRowItemType.NEXT));

        // Same CO2 access check that initGeneralTutorial uses before setting the conso CO2 flag.
        if (PreferencesUtils.getInstance().hasUserAccessToCO2(this)) {

            items.add(new SettingRowItem(TUTORIAL_ENV_IMPACT, getString(R.string.tutoriel_env_impact_title), SettingRowItem.SettingRowItemType.NEXT));
        }

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new SettingListAdapter(this, R.layout.settings_list_item_next,
                items, null));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The long item id is cast to int to fit the switch on these small constants.
        int itemId = (int) id;
        switch (itemId) {

            case TUTORIAL_GENERAL:
            // default shares this branch, so any id that matches no constant opens the general
            // tutorial.
            default: {
                startActivity(TutorialActivity.newIntent(this, TutorialActivity.TutorialType.GENERAL, TutorialActivity.EXTRA_BACKPRESS_QUIT));
                break;
            }

            case TUTORIAL_HOME_COMPARATOR: {
                startActivity(TutorialActivity.newIntent(this, TutorialActivity.TutorialType.HOME_COMPARATOR, TutorialActivity.EXTRA_BACKPRESS_QUIT));
                break;
            }

            case TUTORIAL_EXPERT_MODE: {
                startActivity(TutorialActivity.newIntent(this, TutorialActivity.TutorialType.EXPERT_MODE, TutorialActivity.EXTRA_BACKPRESS_QUIT));
                break;
            }

            case TUTORIAL_ENV_IMPACT: {
                // FULL_ENV_IMPACT also includes the three conso CO2 pages, so this row shows eight
                // pages.
                startActivity(TutorialActivity.newIntent(this, TutorialActivity.TutorialType.FULL_ENV_IMPACT, TutorialActivity.EXTRA_BACKPRESS_QUIT));
                break;
            }
        }
    }
}
