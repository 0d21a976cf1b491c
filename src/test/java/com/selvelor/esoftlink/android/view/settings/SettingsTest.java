/*
 * Walks the settings, FAQ, contact, advice, data-collection, rating, tutorial and issue-resolution
 * screens from sign-in, asserting where each tap leads and which preferences it changes. The
 * helpers build on one another: home() signs in and leaves the first-run tutorial by its cross,
 * menuTile() switches to the menu tab and clicks the clickable ancestor of a label, settings()
 * combines them, and tapRow() finds a ListView row by its label and follows it through
 * AppFlow.follow. Launches of outside apps (dialer, mail, browser, store) are taken from the queue
 * of started activities on Robolectric's shadow application through nextIntent. Preferences that
 * PreferencesUtils keeps package-private are set or read through preference() by reflection.
 */
package com.selvelor.esoftlink.android.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.custom.YoutubePlayerFragmentImpl;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.advice.AdviceActivity;
import com.selvelor.esoftlink.android.view.common.VideoPlayerMonoTriphaseActivity;
import com.selvelor.esoftlink.android.view.eligibility.EligibilityCguActivity;
import com.selvelor.esoftlink.android.view.authenticate.LoginActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.android.view.home.HomeActivity;
import com.selvelor.esoftlink.android.view.installation.InstallationStepsInfoActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsAdviceActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsContactActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsDataCollectionActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsLegalActivity;
import com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolActivity;
import com.selvelor.esoftlink.android.view.setting.widget.FaqWidget;
import com.selvelor.esoftlink.android.view.tutorial.InstallAndTrackActivity;
import com.selvelor.esoftlink.android.view.tutorial.TutorialActivity;
import com.selvelor.esoftlink.android.view.tutorial.TutorialChoiceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Settings, help and tutorials: each job reached from the app's start, against the REST stand-in. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    private static final String MAIL = "tde.home@example.com";
    private static final String PASSWORD = "Home-2026";

    @Before
    public void server() throws Exception {
        // Runs before each test, so every test signs in against the same seeded accounts.
        AppFlow.freshServer();
    }

    // ----- jobs -----

    @Test
    public void settingsRowsLeadWhereTheCodeSays() {
        // Every row is tapped from this one settings activity, and each tapRow returns the screen
        // that its row opened.
        Activity settings = settings(MAIL, PASSWORD);
        assertEquals(SettingsActivity.class, settings.getClass());
        assertEquals(SettingsLegalActivity.class, tapRow(settings, R.string.legal).getClass());
        Activity faq = tapRow(settings, R.string.faq);
        assertEquals(SettingsFaqActivity.class, faq.getClass());
        // the settings' FAQ lists the "Atome disconnected" entry
        assertTrue(AppFlow.visibleTexts(faq).contains(faq.getString(R.string.faq_question5_bis)));
        assertEquals(SettingsContactActivity.class, tapRow(settings, R.string.contact).getClass());
        assertEquals(TutorialChoiceActivity.class, tapRow(settings, R.string.tutoriel_intro_choice_title).getClass());
        assertEquals(SettingsDataCollectionActivity.class, tapRow(settings, R.string.data_collection_title).getClass());
    }

    @Test
    public void legalNoticeShowsItsText() {
        Activity legal = tapRow(settings(MAIL, PASSWORD), R.string.legal);
        assertEquals(SettingsLegalActivity.class, legal.getClass());
        // The whole rendered text must equal the resource, with nothing added or trimmed.
        assertEquals(legal.getString(R.string.legal_text), ((TextView) legal.findViewById(R.id.legal_tv)).getText().toString());
    }

    @Test
    public void contactCallsAndMailsTheSupport() {
        Activity contact = tapRow(settings(MAIL, PASSWORD), R.string.contact);
        contact.findViewById(R.id.contact_call).performClick();
        // nextIntent takes intents from the queue in start order, so the dial intent has to be
        // read before the mail tap.
        Intent call = nextIntent(contact);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The data string is compared with the resource as it stands, so the resource must hold
        // the complete dial URI.
        assertEquals(contact.getString(R.string.support_number), call.getDataString());
        contact.findViewById(R.id.contact_email).performClick();
        Intent mail = nextIntent(contact);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The scheme-specific part of the mailto URI is the bare address, without the scheme.
        assertEquals(contact.getString(R.string.contact_emailadress), mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void adviceListOpensTheCarouselOnTheChosenPage() {
        Activity advice = menuTile(home(MAIL, PASSWORD), R.string.tips_title);
        assertEquals(SettingsAdviceActivity.class, advice.getClass());
        // The third advice row must open the carousel on index 2, since pager positions count from
        // zero.
        advice.findViewById(R.id.rl_advice3).performClick();
        Activity carousel = AppFlow.follow(advice);
        assertEquals(AdviceActivity.class, carousel.getClass());
        ViewPager pager = carousel.findViewById(R.id.pager);
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // The page title is the advice_title format filled in with the one-based number 3.
        assertTrue(AppFlow.visibleTexts(carousel).contains(carousel.getString(R.string.advice_title, 3)));
        assertTrue(AppFlow.visibleTexts(carousel).contains(carousel.getString(R.string.advice3_title)));
    }

    @Test
    public void dataCollectionSwitchKeepsTheConsentAndItsTextsLeadOn() {
        // no signal price active (the seed gives tde.home one today, which locks the switch: next test)
        Activity settings = settings(MAIL, PASSWORD);
        // The seed gives this account a signal price for today, which locks the switch, so it is
        // turned off before the screen opens.
        PreferencesUtils.getInstance().setIsSignalPriceActive(settings, false);
        Activity data = tapRow(settings, R.string.data_collection_title);
        SwitchCompat consent = data.findViewById(R.id.setting_data_collection_opt2_firebase_switch);
        // Reads the stored consent first, because the seed may leave it either way; the switch has
        // to mirror it.
        boolean before = PreferencesUtils.getInstance().isUserDataCollectionEnable(data);
        assertEquals(before, consent.isChecked());
        consent.performClick();
        // One click flips the stored consent, so the preference is written as the switch changes.
        assertEquals(!before, PreferencesUtils.getInstance().isUserDataCollectionEnable(data));

        data.findViewById(R.id.setting_data_collection_intro_tv).performClick();
        // The intro text opens a VIEW intent, handed to an outside app rather than to an in-app
        // screen.
        assertEquals(Intent.ACTION_VIEW, nextIntent(data).getAction());
        data.findViewById(R.id.setting_data_collection_opt1_tv).performClick();
        assertEquals(SettingsContactActivity.class, AppFlow.follow(data).getClass());
        data.findViewById(R.id.setting_data_collection_final_tv).performClick();
        Activity faq = AppFlow.follow(data);
        assertEquals(SettingsFaqActivity.class, faq.getClass());
        // the GDPR answer is opened
        assertEquals(View.VISIBLE, answer(faq, R.string.faq_question12).getVisibility());
    }

    @Test
    public void faqAsksTheGdprStatusAndSendsTheExtractRequest() {
        Activity faq = tapRow(settings(MAIL, PASSWORD), R.string.faq);
        // Lets the FAQ's pending work settle before the answer texts are read.
        AppFlow.follow(faq);
        TextView gdpr = answer(faq, R.string.faq_question12);
        // nothing asked yet: the answer offers the request
        assertEquals(faq.getString(R.string.faq_text12_1), gdpr.getText().toString());
        // the old firmware's LED block is the one shown
        assertEquals(View.GONE, faq.findViewById(R.id.faq5_content_new).getVisibility());
        // a user with CO2 access gets the four answers on the grid's CO2
        for (int co2 : new int[] {R.string.faq_question15, R.string.faq_question16, R.string.faq_question17, R.string.faq_question18}) {
            // Both the question and its answer must mention CO2, and a question missing from the
            // screen fails inside answer().
            assertTrue(faq.getString(co2), faq.getString(co2).contains("CO2") && answer(faq, co2).getText().toString().contains("CO2"));
        }

        // questions open and close on a tap
        TextView question = (TextView) withText(faq.getWindow().getDecorView(), faq.getString(R.string.faq_question12));
        // The tap on the question makes its answer visible.
        question.performClick();
        assertEquals(View.VISIBLE, gdpr.getVisibility());

        // Fires the answer's first link, which sends the extract request, and the answer then
        // names the signed-in address.
        clickLink(gdpr);
        AppFlow.follow(faq);
        assertEquals(faq.getString(R.string.faq_text12_2, MAIL), gdpr.getText().toString());
        // opened again, the FAQ learns from the server that the request is pending
        Activity reopened = AppFlow.launch(SettingsFaqActivity.class, new Intent());
        // A fresh FAQ gets the pending state from the server and not from the previous screen.
        assertEquals(faq.getString(R.string.faq_text12_2, MAIL), answer(reopened, R.string.faq_question12).getText().toString());
    }

    @Test
    public void atomeWifiReconfigurationResetsTheKeyThenOpensStepThree() {
        Activity settings = settings(MAIL, PASSWORD);
        tapRow(settings, R.string.reconnect_atome_wifi);
        // The row asks for confirmation first; only the positive button resets the setup.
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Activity steps = AppFlow.follow(settings);
        assertEquals(InstallationStepsInfoActivity.class, steps.getClass());
        // -1 is the fallback, so a missing step extra fails here instead of passing as zero.
        assertEquals(3, steps.getIntent().getIntExtra("EXTRA_STEP", -1));
        // The ERL state is set back to 0 and the reconfiguration flag is set, for the installation
        // flow to read.
        assertEquals(0, (int) PreferencesUtils.getInstance().getErlState(steps));
        assertTrue(PreferencesUtils.getInstance().getIsReconfigurationProcess(steps));

        // the FAQ's answer does the same through ApplicationUtils.reconfigureAtome
        Activity faq = AppFlow.launch(SettingsFaqActivity.class, new Intent());
        assertTrue(faq.getString(R.string.faq_question9).contains("Wi-Fi") && answer(faq, R.string.faq_question9).getText().toString().contains("Wi-Fi"));
        // The FAQ's Wi-Fi answer has a link that goes through the same confirmation and lands on
        // the same step.
        clickLink(answer(faq, R.string.faq_question9));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Activity again = AppFlow.follow(faq);
        assertEquals(InstallationStepsInfoActivity.class, again.getClass());
        assertEquals(3, again.getIntent().getIntExtra("EXTRA_STEP", -1));
    }

    @Test
    public void ratingFromTheStartUpPromptIsSentAndOpensTheStore() throws Exception {
        Activity home = home(MAIL, PASSWORD);
        // the 20th start of the app asks for a rating
        preference("setLaunchCount", home, 20);
        Activity again = AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(HomeActivity.class, again.getClass());
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().toString().contains(again.getString(R.string.satisfaction_popup_ask)));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        // The rating dialog is the newest dialog once the first prompt has been accepted.
        RatingBar stars = ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar);
        stars.setRating(5);
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        assertTrue(nextIntent(again).getDataString().startsWith("market://details?id="));
        AppFlow.follow(again);
        // preference returns an Object, so the boxed getter result is compared with true.
        assertEquals(true, preference("getHasRatedNewVersionOfApp", again));

        // the settings row leads to the store too
        Activity settings = AppFlow.launch(SettingsActivity.class, new Intent());
        // clickRow and not tapRow, because the row starts an outside app and there is no in-app
        // activity to follow.
        clickRow(settings, R.string.rate_app);
        assertTrue(nextIntent(settings).getDataString().startsWith("market://details?id="));
    }

    @Test
    public void tutorialPagerRunsToItsEndAndOpensHome() {
        Activity tutorial = signIn(MAIL, PASSWORD);
        ViewPager pager = tutorial.findViewById(R.id.pager);
        // ten general pages and the expert mode page
        assertEquals(11, pager.getAdapter().getCount());
        for (int page = 0; page < 10; page++) {
            currentPage(pager).findViewById(R.id.tuto_button_action).performClick();
            // Following after each tap lets the pager settle on its next page before currentPage
            // reads it.
            AppFlow.follow(tutorial);
        }
        assertEquals(10, pager.getCurrentItem());
        currentPage(pager).findViewById(R.id.tuto_button_action).performClick();
        assertEquals(HomeActivity.class, AppFlow.follow(tutorial).getClass());
        // Finishing the pager marks both the general and the expert-mode tutorials as seen.
        assertTrue(PreferencesUtils.getInstance().hasShowTuto(tutorial));
        assertTrue(PreferencesUtils.getInstance().hasShownExpertModeTuto(tutorial));
    }

    @Test
    public void tutorialChoiceListOpensTheChosenTutorialAndComesBack() {
        Activity choices = tapRow(settings(MAIL, PASSWORD), R.string.tutoriel_intro_choice_title);
        Activity tutorial = tapRow(choices, R.string.tutoriel_home_comparator_title);
        assertEquals(TutorialActivity.class, tutorial.getClass());
        ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(AppFlow.visibleTexts(tutorial).contains(tutorial.getString(R.string.home_comparator_tutorial_p1_message)));
        // Back finishes the tutorial and still marks it as seen.
        tutorial.onBackPressed();
        AppFlow.follow(tutorial);
        assertTrue(tutorial.isFinishing());
        assertTrue(PreferencesUtils.getInstance().hasShownConsoHomeComparatorTuto(tutorial));
    }

    @Test
    public void installAndTrackLandingStartsTheInstallationOrTracksTheOrder() {
        Activity landing = signIn("tde.order@example.com", "Order-2026");
        assertEquals(InstallAndTrackActivity.class, landing.getClass());
        landing.findViewById(R.id.installandtrack_wait).performClick();
        // The wait button opens the order's tracking page in an outside app.
        assertEquals("https://tracking.example.com/orders/C0000208", nextIntent(landing).getDataString());
        landing.findViewById(R.id.installandtrack_install).performClick();
        // this key may be installed without an eligibility check: the installation starts with the terms
        assertEquals(EligibilityCguActivity.class, AppFlow.follow(landing).getClass());
        landing.findViewById(R.id.installandtrack_logout).performClick();
        // Logging out returns to the login screen.
        assertEquals(LoginActivity.class, AppFlow.follow(landing).getClass());
    }

    @Test
    public void faqVideoPlaysTheMeterTypesVideoAndSwitchesToTheOther() {
        Activity faq = tapRow(settings(MAIL, PASSWORD), R.string.faq);
        // The first link in the answer opens the video screen.
        clickLink(answer(faq, R.string.faq_question1));
        Activity video = AppFlow.follow(faq);
        assertEquals(VideoPlayerMonoTriphaseActivity.class, video.getClass());
        assertTrue(AppFlow.visibleTexts(video).contains(faq.getString(R.string.faq_question1)));
        assertTrue(((AppCompatActivity) video).getSupportFragmentManager().findFragmentById(R.id.video_youtube_view)
                instanceof YoutubePlayerFragmentImpl);
        // a single-phase meter is shown its video first, and may switch to the three-phase one
        TextView other = video.findViewById(R.id.mono_tri_link);
        assertEquals(video.getString(R.string.faq_change_video_to_tri), other.getText().toString());
        other.performClick();
        // One tap switches the link text to offer the other meter type.
        assertEquals(video.getString(R.string.faq_change_video_to_mono), other.getText().toString());
    }

    @Test
    public void issueResolutionToolEndsSolvedOrGoesThroughTheLedPicker() {
        Activity faq = tapRow(settings(MAIL, PASSWORD), R.string.faq);
        // Location permission is granted before the tool opens, so no permission request stops it.
        Shadows.shadowOf(faq.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        clickLink(answer(faq, R.string.faq_question5_bis));
        IssueResolutionToolActivity tool = (IssueResolutionToolActivity) AppFlow.follow(faq);
        ViewPager pager = tool.findViewById(R.id.pager);
        // Fifteen pages, and the assertions use the tool's own page constants, not raw indexes.
        assertEquals(15, pager.getAdapter().getCount());
        // "Solved" on the first page moves on to PAGE_2.
        currentPage(pager).findViewById(R.id.btnSolved).performClick();
        assertEquals(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_2, pager.getCurrentItem());

        // the LED colour picker (reached after the Wi-Fi, meter type and cover steps)
        tool.gotoPage(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_6);
        AppFlow.follow(tool);
        currentPage(pager).findViewById(R.id.led_blue_fixed_txt2).performClick();
        // The blue fixed LED leads to PAGE_10.
        assertEquals(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_10, pager.getCurrentItem());
        tool.onBackPressed();
        // Back from PAGE_10 returns to PAGE_6, the page the user came from, not to the page just
        // below 10.
        assertEquals(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_6, pager.getCurrentItem());

        // "solved?": the server says the key is connected again, the user goes home
        tool.gotoPage(IssueResolutionToolActivity.RESOLUTION_TOOL_PAGE_15);
        AppFlow.follow(tool);
        // The server reports the key as connected again, so "yes" goes to home.
        currentPage(pager).findViewById(R.id.btnYes).performClick();
        assertEquals(HomeActivity.class, AppFlow.follow(tool).getClass());
    }

    @Test
    public void tutorialPromptOfTheHousingComparatorLeadsToItsTutorial() {
        Activity comparator = menuTile(home(MAIL, PASSWORD), R.string.menu_tool_item_home_comparator);
        // The prompt is found by a tag built from the tutorial type's enum name; renaming either
        // side hides it.
        DialogFragment prompt = (DialogFragment) ((AppCompatActivity) comparator).getSupportFragmentManager()
                .findFragmentByTag("TutoChoiceDiag_" + TutorialActivity.TutorialType.HOME_COMPARATOR.name());
        assertNotNull(prompt);
        prompt.requireView().findViewById(R.id.tuto_button_action_see).performClick();
        Activity tutorial = AppFlow.follow(comparator);
        assertEquals(TutorialActivity.class, tutorial.getClass());
        ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // its last page tells of the comparison, not of the environmental impact
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertTrue(AppFlow.textsOf(currentPage(pager)).contains(tutorial.getString(R.string.home_comparator_tutorial_p3_message)));
    }

    // ----- rules and error paths -----

    @Test
    public void dataCollectionIsForcedOnAndLockedWhileASignalPriceIsActive() {
        Activity settings = settings(MAIL, PASSWORD);
        // Consent is stored as off and a signal price is marked active before the screen opens.
        PreferencesUtils.getInstance().setUserDataCollectionEnable(settings, false);
        PreferencesUtils.getInstance().setIsSignalPriceActive(settings, true);
        Activity data = tapRow(settings, R.string.data_collection_title);
        SwitchCompat consent = data.findViewById(R.id.setting_data_collection_opt2_firebase_switch);
        assertTrue(consent.isChecked());
        assertFalse(consent.isEnabled());
        // The switch shows checked and locked, but the stored consent stays false, so forcing it
        // on changes only what is displayed.
        assertFalse(PreferencesUtils.getInstance().isUserDataCollectionEnable(data));
    }

    @Test
    public void accountRowsAreForNonTdeUsersOnly() {
        Activity tde = settings(MAIL, PASSWORD);
        // The deletion row is left out for this account, which is checked through the adapter's
        // rows.
        assertFalse(rowLabels(tde).contains(tde.getString(R.string.account_deletion_title)));
        // Disconnecting before the second sign-in keeps the two accounts apart on the one device.
        tde.findViewById(R.id.disconnect_tv).performClick();
        AppFlow.follow(tde);
        // the tutorial was seen on this phone: the next user lands on the home screen
        Activity nonTde = menuTile(SignInTest.signIn("linky.fr@example.com", "Linky-2026"), R.string.configuration);
        List<String> rows = rowLabels(nonTde);
        assertTrue(rows.toString(), rows.contains(nonTde.getString(R.string.account_deletion_title)));
        // Both account rows must be present for the other user.
        assertTrue(rows.contains(nonTde.getString(R.string.account_migration_title)));
    }

    @Test
    public void proSubscriptionsGetTheProContact() throws Exception {
        Activity settings = settings(MAIL, PASSWORD);
        // The PRO subscription type is written by reflection before the contact screen opens,
        // since that screen reads it.
        preference("setSubscriptionType", settings, "PRO");
        Activity contact = tapRow(settings, R.string.contact);
        assertTrue(AppFlow.visibleTexts(contact).contains(contact.getString(R.string.contact_pro_text)));
        contact.findViewById(R.id.contact_call).performClick();
        // A PRO subscription changes the phone number and the mail address used.
        assertEquals(contact.getString(R.string.support_pro_number), nextIntent(contact).getDataString());
        contact.findViewById(R.id.contact_email).performClick();
        assertEquals(contact.getString(R.string.contact_pro_emailadress), nextIntent(contact).getData().getSchemeSpecificPart());
    }

    // ----- helpers -----

    /** A preference the app keeps to itself (package-private in PreferencesUtils). */
    private static Object preference(String method, Context context, Object... value) throws Exception {
        // Matches by name and by parameter count, one for the Context plus one per value. With no
        // value it calls a getter, with one a setter; among same-count overloads the first that
        // getDeclaredMethods returns wins.
        for (Method m : PreferencesUtils.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == value.length + 1) {
                m.setAccessible(true);
                // Only value[0] is passed on, and the method's return value, or null for a setter,
                // is returned.
                return value.length == 0 ? m.invoke(PreferencesUtils.getInstance(), context)
                        : m.invoke(PreferencesUtils.getInstance(), context, value[0]);
            }
        }
        // Reached when no declared method fits both the name and the count.
        throw new NoSuchMethodException(method);
    }

    /** Signs in; the JVM's first sign-in, cold and on a busy machine, may outlast one quiet spell of follow. */
    private static Activity signIn(String mail, String password) {
        Activity screen = SignInTest.signIn(mail, password);
        // If sign-in is still showing the login screen, one more follow is allowed before the
        // result is returned.
        return screen instanceof LoginActivity ? AppFlow.follow(screen) : screen;
    }

    /** Signs in, leaves the first-run tutorial by its cross and lands on the home screen. */
    private static Activity home(String mail, String password) {
        Activity tutorial = signIn(mail, password);
        assertEquals(TutorialActivity.class, tutorial.getClass());
        // The cross on the current tutorial page asks for confirmation before leaving.
        currentPage(tutorial.findViewById(R.id.pager)).findViewById(R.id.iw_cross).performClick();
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Activity home = AppFlow.follow(tutorial);
        assertEquals(HomeActivity.class, home.getClass());
        return home;
    }

    /** Taps a tile of the home's menu tab. */
    private static Activity menuTile(Activity home, int title) {
        ((TabHost) home.findViewById(R.id.homeActivityTabhost)).setCurrentTab(HomeActivity.TAB_MENU_FRAGMENT);
        // Follow lets the menu tab lay out its tiles before they are searched.
        AppFlow.follow(home);
        // withText returns the label's TextView, or null if no view shows that text, in which case
        // the climb below throws.
        View tile = withText(home.getWindow().getDecorView(), home.getString(title));
        while (!tile.isClickable()) tile = (View) tile.getParent();
        tile.performClick();
        return AppFlow.follow(home);
    }

    static Activity settings(String mail, String password) {
        return menuTile(home(mail, password), R.string.configuration);
    }

    /**
     * Each row is built fresh from the adapter with no recycled view, so labels cover every row,
     * including ones scrolled out of view.
     */
    private static List<String> rowLabels(Activity screen) {
        ListView list = screen.findViewById(R.id.listView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            labels.add(((TextView) row.findViewById(R.id.settings_label_tv)).getText().toString());
        }
        return labels;
    }

    /** Taps the row of a settings-style list that bears this label. */
    private static void clickRow(Activity screen, int label) {
        ListView list = screen.findViewById(R.id.listView);
        // indexOf takes the first row with that label and gives -1 when there is none, which the
        // assert then reports with the label.
        int position = rowLabels(screen).indexOf(screen.getString(label));
        assertTrue(screen.getString(label), position >= 0);
        // The click is sent with a freshly built row view, together with the adapter's position
        // and id for that row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Taps a row and follows where it leads. */
    static Activity tapRow(Activity screen, int label) {
        clickRow(screen, label);
        return AppFlow.follow(screen);
    }

    /** The next intent the app started (an outside app: dialer, mail, browser, store). */
    static Intent nextIntent(Activity activity) {
        // getNextStartedActivity removes the intent from the queue, so every call returns the next
        // launch; null means nothing was started.
        Intent intent = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    static View currentPage(ViewPager pager) {
        // the page's fragment, which the adapter already holds
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).requireView();
    }

    /** The answer of a FAQ question. */
    static TextView answer(Activity faq, int question) {
        // Climbs from the question's text to its enclosing FaqWidget and returns that widget's
        // content view.
        View widget = withText(faq.getWindow().getDecorView(), faq.getString(question));
        while (!(widget instanceof FaqWidget)) widget = (View) widget.getParent();
        return widget.findViewById(R.id.faq_widget_content);
    }

    static void clickLink(TextView text) {
        // The text must be a Spanned with at least one ClickableSpan; only the first span is
        // fired.
        Spanned spanned = (Spanned) text.getText();
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
    }

    private static View withText(View view, String text) {
        // contentEquals compares characters only, so styled text still matches; the search is
        // depth-first and returns the first hit.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
