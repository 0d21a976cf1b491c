/*
 * Builds a help screen of collapsible question-and-answer entries and routes the user to related
 * screens from links inside the answers. The LED-colour entry is a static part of the layout, and
 * the firmware version chooses which of its two variants is shown; onClick toggles it open and
 * closed. Every other entry is a FaqWidget made by an initFaq helper, given its start state by
 * withInitState and added to the container in a fixed order in onCreate. Intent extras choose
 * which entries start expanded and whether the disconnected entry appears. After the first layout
 * in onStart, initCollapseExpandState either opens the LED section or scrolls to the first
 * expanded widget. Links open a video player, the contact screen, an issue-resolution screen, a
 * Wi-Fi help screen or a reconfiguration dialog; confirming that dialog can lead to
 * hasResetedConfiguration, which starts the installation steps and closes this screen.
 */
package com.selvelor.esoftlink.android.view.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.UserWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.utils.SimpleWebServiceTask;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.utils.style.CustomTypefaceSpan;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;
import com.selvelor.esoftlink.android.view.common.VideoPlayerMonoTriphaseActivity;
import com.selvelor.esoftlink.android.view.help.HelpWifiNetworkActivity;
import com.selvelor.esoftlink.android.view.installation.InstallationStepsInfoActivity;
import com.selvelor.esoftlink.android.view.setting.resolutionTools.IssueResolutionToolActivity;
import com.selvelor.esoftlink.android.view.setting.widget.FaqWidget;
import com.selvelor.esoftlink.android.view.setting.widget.FaqWidgetAnimationUtils;

/**
 * Displays the faqs.
 */
public class SettingsFaqActivity extends ESoftLinkActivity implements View.OnClickListener, ApplicationUtils.ResetAndReconfigureAtomeListener {

    /**
     * Key of an optional int array extra holding the FAQ ids below that should start expanded. It
     * is read once in onCreate and matched by isInitExpanded.
     */
    public static final String EXTRA_EXPANDED_CATEGORY_IDS = "EXPANDED_CATEGORY_IDS";
    /**
     * Key of a boolean extra. When it is true, the disconnected entry is added at the top of the
     * list. It defaults to false when absent.
     */
    public static final String EXTRA_DISPLAY_DISCONNECTED_ATOME_CATEGORY = "DISPLAY_DISCONNECTED_ATOME_CATEGORY";
    /**
     * FAQ ids accepted in the expanded-ids extra. Each widget added in onCreate is paired with
     * exactly one of these through withInitState. FAQ_LED_COLOR_ID instead refers to the static
     * layout section handled by initCollapseExpandState. The numbering does not follow display
     * order.
     */
    public static final int FAQ_HOW_TO_UNPLUG_KEY_ID = 1;
    public static final int FAQ_HOW_TO_PLUG_KEY_ID = 2;
    public static final int FAQ_HOW_TO_REMOVE_COVER_ID = 3;
    public static final int FAQ_METER_CLOSED_ID = 4;
    public static final int FAQ_LED_COLOR_ID = 5;
    public static final int FAQ_I1I2_CABLES_ID = 6;
    public static final int FAQ_C1C2_CABLES_ID = 7;
    public static final int FAQ_FIND_LINKY_ID = 8;
    public static final int FAQ_ATOME_DISCONNECTED_ID = 9;
    public static final int FAQ_METER_FAILED_ID = 10;
    public static final int FAQ_RECONFIGURE_WIFI_ID = 11;
    public static final int FAQ_WIFI_DIAGNOSTIC_ID = 12;
    public static final int FAQ_ATOME_DISCONNECTED_REGULARY_ID = 13;
    public static final int FAQ_GPDR_ID = 14;
    public static final int FAQ_RTE_CO2_VARIATION = 15;
    public static final int FAQ_RTE_CO2_CALCULATION = 16;
    public static final int FAQ_RTE_CO2_PREVISION = 17;
    public static final int FAQ_RTE_CO2_THRESHOLD = 18;

    /**
     * The first faq widget to focus when no faq is expanded at the start of the screen.
     */
    private FaqWidget firstFaqWidgetToFocus = null;

    /**
     * Ids requested through the intent. It is null when the extra is absent, which isInitExpanded
     * treats as nothing requested. It is set back to null after the LED section has been opened.
     */
    private int[] expandedCategoriesId;

    /**
     * Reads the intent extras first, because every withInitState call below depends on
     * expandedCategoriesId being set. The views must exist before anything else, so setContentView
     * runs before all findViewById lookups, including the one inside newFaqWidget.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_faq);
        configureToolbar((ESoftLinkToolbar) findViewById(R.id.topbar));

        // getIntArrayExtra returns null when the extra is missing; every later reader handles that
        // null case.
        this.expandedCategoriesId = getIntent().getIntArrayExtra(EXTRA_EXPANDED_CATEGORY_IDS);
        boolean mustDisplayDisconnectedAtome = getIntent().getBooleanExtra(EXTRA_DISPLAY_DISCONNECTED_ATOME_CATEGORY, false);

        LinearLayout widgetContainer = findViewById(R.id.faq_widget_container);

        // Firmware versions at or above 1060001 get the new LED-colour content, and lower ones get
        // the old content. Each branch hides the other variant, collapses faq5_content and wires
        // the title click.
        if (PreferencesUtils.getInstance().getFirmwareVersion(getApplicationContext()) >= 1060001) {
            initFaq5();
        } else {
            initFaq5OldFirmware();
        }

        // The disconnected entry is added before all the others, so when it is shown it appears
        // first in the list.
        if (mustDisplayDisconnectedAtome) {
            widgetContainer.addView(withInitState(initFaq5Bis(), FAQ_ATOME_DISCONNECTED_ID));
        }
        // The order of these addView calls is the display order. Because withInitState runs in
        // this same order, the first requested entry in display order becomes the scroll target.
        widgetContainer.addView(withInitState(initFaq11(), FAQ_ATOME_DISCONNECTED_REGULARY_ID));
        widgetContainer.addView(withInitState(initFaq9(), FAQ_RECONFIGURE_WIFI_ID));
        widgetContainer.addView(withInitState(createSimpleTextWidget(R.string.faq_question8, R.string.faq_text8), FAQ_METER_FAILED_ID));
        widgetContainer.addView(withInitState(initFaq6(), FAQ_FIND_LINKY_ID));
        widgetContainer.addView(withInitState(initFaq1(), FAQ_HOW_TO_PLUG_KEY_ID));
        widgetContainer.addView(withInitState(initFaq1Bis(), FAQ_HOW_TO_UNPLUG_KEY_ID));
        widgetContainer.addView(withInitState(initFaq2(), FAQ_HOW_TO_REMOVE_COVER_ID));
        widgetContainer.addView(withInitState(initFaq3(), FAQ_METER_CLOSED_ID));
        widgetContainer.addView(withInitState(initFaq4(), FAQ_I1I2_CABLES_ID));
        widgetContainer.addView(withInitState(initFaq7(), FAQ_C1C2_CABLES_ID));
        // The four CO2 entries are only created when this preference allows it. Without that
        // access, ids 15 to 18 have no widget, so requesting them expands nothing.
        if (PreferencesUtils.getInstance().hasUserAccessToCO2(this)) {
            widgetContainer.addView(withInitState(createSimpleTextWidget(R.string.faq_question16, R.string.faq_text16), FAQ_RTE_CO2_CALCULATION));
            widgetContainer.addView(withInitState(createSimpleTextWidget(R.string.faq_question15, R.string.faq_text15), FAQ_RTE_CO2_VARIATION));
            widgetContainer.addView(withInitState(createSimpleTextWidget(R.string.faq_question17, R.string.faq_text17), FAQ_RTE_CO2_PREVISION));
            widgetContainer.addView(withInitState(createSimpleTextWidget(R.string.faq_question18, R.string.faq_text18), FAQ_RTE_CO2_THRESHOLD));
        }

        widgetContainer.addView(withInitState(initFaq12(), FAQ_GPDR_ID));
        widgetContainer.addView(withInitState(initFaq10(), FAQ_WIFI_DIAGNOSTIC_ID));
    }

    /**
     * Linear search of the requested ids. It returns false when no array was passed, and duplicate
     * ids are harmless. Example: with requested ids {4, 9}, a query for 9 returns true and a query
     * for 5 returns false.
     */
    private boolean isInitExpanded(int faqId) {
        if (this.expandedCategoriesId != null) {
            for (int expandedCategoryId : this.expandedCategoriesId) {
                if (expandedCategoryId == faqId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs once after the first global layout following onStart, when view positions are known. A
     * request for the LED section takes priority: the section is opened and no scrolling happens.
     * Otherwise, if some widget was expanded in onCreate, the screen scrolls to that widget after
     * 250 ms.
     */
    private void initCollapseExpandState() {
        if (isInitExpanded(FAQ_LED_COLOR_ID)) {
            // The title's click listener is this activity, so this goes through onClick. The title
            // starts unselected, so the click expands the content.
            findViewById(R.id.faq5_title_layout).performClick();
            // The requested ids are cleared so that a later onStart leaves the user's state alone.
            this.expandedCategoriesId = null;
            this.firstFaqWidgetToFocus = null;
        } else if (this.firstFaqWidgetToFocus != null) {
            ScrollView scrollView = findViewById(R.id.faq_scrollview);
            // The runnable checks the field again, because it runs later than the call that
            // scheduled it. It then clears the field so that only this first pass scrolls.
            scrollView.postDelayed(() -> {
                if (scrollView != null && this.firstFaqWidgetToFocus != null) {
                    scrollView.smoothScrollTo(0, this.firstFaqWidgetToFocus.getTop());
                }
                this.firstFaqWidgetToFocus = null;
            }, 250);
        }
    }

    /**
     * Answer text whose click_here_1 phrase opens the video player. The player receives two video
     * links and a title taken from the question string.
     */
    private FaqWidget initFaq1() {
        FaqWidget faqWidget = newFaqWidget();
        faqWidget.build(
                getString(R.string.faq_question1),
                TextUtils.configureClickableSpannable(getString(R.string.faq_text1), getString(R.string.click_here_1),
                        () -> {
                            Intent goToVideoPlayer = new Intent(this, VideoPlayerMonoTriphaseActivity.class);
                            goToVideoPlayer.putExtra("EXTRA_MONOPHASE_VIDEO_LINK", Constants.YOUTUBE_LINK_PLUG_ATOME);
                            goToVideoPlayer.putExtra("EXTRA_TRIPHASE_VIDEO_LINK", Constants.YOUTUBE_LINK_PLUG_ATOME_TRIPHASE);
                            goToVideoPlayer.putExtra("EXTRA_TITLE_VIDEO_LINK", getString(R.string.faq_question1));
                            startActivity(goToVideoPlayer);
                        })

        );
        return faqWidget;
    }

    /**
     * Same pattern as initFaq1, with its own pair of video ids and this entry's question as the
     * title.
     */
    private FaqWidget initFaq1Bis() {
        FaqWidget faqWidget = newFaqWidget();
        faqWidget.build(
                getString(R.string.faq_question1_bis),
                TextUtils.configureClickableSpannable(getString(R.string.faq_text1_bis), getString(R.string.click_here_1),
                        () -> {
                            Intent goToVideoPlayer = new Intent(this, VideoPlayerMonoTriphaseActivity.class);
                            goToVideoPlayer.putExtra("EXTRA_MONOPHASE_VIDEO_LINK", "1fxqwaAHBjo");
                            goToVideoPlayer.putExtra("EXTRA_TRIPHASE_VIDEO_LINK", "e5-ZBBCIVuU");
                            goToVideoPlayer.putExtra("EXTRA_TITLE_VIDEO_LINK", getString(R.string.faq_question1_bis));
                            startActivity(goToVideoPlayer);
                        }));
        return faqWidget;
    }

    /**
     * Same video-player pattern, with another pair of video ids.
     */
    private FaqWidget initFaq2() {
        FaqWidget faqWidget = newFaqWidget();
        faqWidget.build(
                getString(R.string.faq_question2),
                TextUtils.configureClickableSpannable(getString(R.string.faq_text2), getString(R.string.click_here_1),
                        () -> {
                            Intent goToVideoPlayer = new Intent(this, VideoPlayerMonoTriphaseActivity.class);
                            goToVideoPlayer.putExtra("EXTRA_MONOPHASE_VIDEO_LINK", "VPiNCnGLOFk");
                            goToVideoPlayer.putExtra("EXTRA_TRIPHASE_VIDEO_LINK", "7HTKVcbsDEQ");
                            goToVideoPlayer.putExtra("EXTRA_TITLE_VIDEO_LINK", getString(R.string.faq_question2));
                            startActivity(goToVideoPlayer);
                        })
        );
        return faqWidget;
    }

    /**
     * The click_here_2 phrase in the answer opens the contact screen.
     */
    private FaqWidget initFaq3() {
        FaqWidget faqWidget = newFaqWidget();
        faqWidget.build(
                getString(R.string.faq_question3),
                TextUtils.configureClickableSpannable(getString(R.string.faq_text3), getString(R.string.click_here_2),
                        this::openContactView));
        return faqWidget;
    }

    /**
     * The clickable phrase here is the faq_contact_us_4 string; it also opens the contact screen.
     */
    private FaqWidget initFaq4() {
        FaqWidget faqWidget = newFaqWidget();
        faqWidget.build(
                getString(R.string.faq_question4),
                TextUtils.configureClickableSpannable(getString(R.string.faq_text4), getString(R.string.faq_contact_us_4),
                        this::openContactView));
        return faqWidget;
    }

    /**
     * Prepares the new-firmware LED section. It hides the old content, then for each colour
     * explanation it colours and bolds the label before the first colon. Three of the texts get
     * tap targets. Two LED images are given a blinking animation. Finally the section title is
     * wired to onClick and the content starts hidden.
     */
    private void initFaq5() {
        TextView explanationBlueFix = findViewById(R.id.faq_text5_blue_fix);
        TextView explanationBlueFlashing = findViewById(R.id.faq_text5_blue_flashing);
        TextView explanationRedFix = findViewById(R.id.faq_text5_red_fix);
        TextView explanationWhiteFix = findViewById(R.id.faq_text5_white_fix);
        TextView explanationPurpleFix = findViewById(R.id.faq_text5_purple_fix);
        TextView explanationYellowFix = findViewById(R.id.faq_text5_yellow_fix);
        TextView explanationGreenFlashing = findViewById(R.id.faq_text5_green_flashing);
        ImageView blueFlashingImage = findViewById(R.id.led_blue_flashing);
        ImageView greenFlashingImage = findViewById(R.id.led_green_flashing);

        findViewById(R.id.faq5_content_old).setVisibility(View.GONE);

        // A single Animation instance is shared by both LED images. It fades from opaque to
        // transparent over 1000 ms and then reverses, endlessly, so one full blink takes 2
        // seconds.
        Animation ledAnimation = new AlphaAnimation(1.0f, 0.0f);
        ledAnimation.setDuration(1000);
        ledAnimation.setInterpolator(new LinearInterpolator());
        ledAnimation.setRepeatCount(Animation.INFINITE);
        ledAnimation.setRepeatMode(Animation.REVERSE);

        Spannable explanationBlueFlashingSpannable = new SpannableString(explanationBlueFlashing.getText());
        // The label length is the text before the first colon plus one, so the styled range
        // includes the colon itself. Example: for "Blue: connected", the part before the colon has
        // length 4, so the label length is 5 and the span covers "Blue:".
        final int labelLengthBlueFlashing = explanationBlueFlashing.getText().toString().split(":")[0].length() + 1;
        // SPAN_INCLUSIVE_EXCLUSIVE makes the span grow if text is inserted at its start but not at
        // its end.
        explanationBlueFlashingSpannable.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.dark_sky_blue, null)), 0, labelLengthBlueFlashing, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationBlueFlashingSpannable.setSpan(new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred()), 0, labelLengthBlueFlashing, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Calling super.updateDrawState keeps the default link colour, and the underline is then
        // turned off. A tap opens the reconfiguration dialog.
        final ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                reconfigureAlterDialog();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The clickable range is the first occurrence of the click_here_1 text inside the
        // explanation.
        int startIndex = explanationBlueFlashing.getText().toString().indexOf(getString(R.string.click_here_1));
        explanationBlueFlashingSpannable.setSpan(clickableSpan, startIndex, startIndex + getString(R.string.click_here_1).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationBlueFlashing.setText(explanationBlueFlashingSpannable, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpan.
        explanationBlueFlashing.setMovementMethod(LinkMovementMethod.getInstance());
        blueFlashingImage.setAnimation(ledAnimation);

        Spannable explanationWhiteFixSpannable = new SpannableString(explanationWhiteFix.getText());
        final int labelLengthWhiteFix = explanationWhiteFix.getText().toString().split(":")[0].length() + 1;
        explanationWhiteFixSpannable.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.gray, null)), 0, labelLengthWhiteFix, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationWhiteFixSpannable.setSpan(new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred()), 0, labelLengthWhiteFix, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        final ClickableSpan clickableWhiteFixSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                reconfigureAlterDialog();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The white explanation looks for the click_here_2 phrase, but a tap still opens the same
        // reconfiguration dialog as the blue one.
        int startWhiteFixIndex = explanationWhiteFix.getText().toString().indexOf(getString(R.string.click_here_2));
        explanationWhiteFixSpannable.setSpan(clickableWhiteFixSpan, startWhiteFixIndex, startWhiteFixIndex + getString(R.string.click_here_2).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationWhiteFix.setText(explanationWhiteFixSpannable, TextView.BufferType.SPANNABLE);
        explanationWhiteFix.setMovementMethod(LinkMovementMethod.getInstance());

        // The purple, yellow and blue-fixed explanations only get the coloured bold label and have
        // no tap target.
        Spannable explanationPurpleSpannable = new SpannableString(explanationPurpleFix.getText());
        final int labelLengthPurpleFix = explanationPurpleFix.getText().toString().split(":")[0].length() + 1;
        explanationPurpleSpannable.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.purple, null)), 0, labelLengthPurpleFix, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationPurpleSpannable.setSpan(new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred()), 0, labelLengthPurpleFix, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationPurpleFix.setText(explanationPurpleSpannable, TextView.BufferType.SPANNABLE);

        Spannable explanationYellowSpannable = new SpannableString(explanationYellowFix.getText());
        final int labelLengthYellowFix = explanationYellowFix.getText().toString().split(":")[0].length() + 1;
        explanationYellowSpannable.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.yellow, null)), 0, labelLengthYellowFix, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationYellowSpannable.setSpan(new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred()), 0, labelLengthYellowFix, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationYellowFix.setText(explanationYellowSpannable, TextView.BufferType.SPANNABLE);

        Spannable explanationBlueFixSpannable = new SpannableString(explanationBlueFix.getText());
        final int labelLengthBlueFix = explanationBlueFix.getText().toString().split(":")[0].length() + 1;
        explanationBlueFixSpannable.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.dark_sky_blue, null)), 0, labelLengthBlueFix, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationBlueFixSpannable.setSpan(new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred()), 0, labelLengthBlueFix, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationBlueFix.setText(explanationBlueFixSpannable, TextView.BufferType.SPANNABLE);

        Spannable explanationRedSpannable = new SpannableString(explanationRedFix.getText());
        final int labelLengthRed = explanationRedFix.getText().toString().split(":")[0].length() + 1;
        explanationRedSpannable.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.cherry, null)), 0, labelLengthRed, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationRedSpannable.setSpan(new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred()), 0, labelLengthRed, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // A tap opens the contact screen. A SecurityException or ActivityNotFoundException from
        // the launch is swallowed, so a failed launch does nothing.
        final ClickableSpan clickableContactUsSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                try {
                    openContactView();
                } catch (SecurityException | ActivityNotFoundException ex) {
                    //do nothing
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        int startRedIndex = explanationRedFix.getText().toString().indexOf(getString(R.string.faq_contact_us_1));
        // Unlike the other links, this span runs from the start of the contact phrase to the end
        // of the whole text, not just to the end of the phrase.
        explanationRedSpannable.setSpan(clickableContactUsSpan, startRedIndex, explanationRedFix.getText().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationRedFix.setText(explanationRedSpannable, TextView.BufferType.SPANNABLE);
        explanationRedFix.setMovementMethod(LinkMovementMethod.getInstance());

        Spannable explanationGreenSpannable = new SpannableString(explanationGreenFlashing.getText());
        final int labelLengthGreen = explanationGreenFlashing.getText().toString().split(":")[0].length() + 1;
        explanationGreenSpannable.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.dark_grass_green, null)), 0, labelLengthGreen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationGreenSpannable.setSpan(new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred()), 0, labelLengthGreen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationGreenFlashing.setText(explanationGreenSpannable, TextView.BufferType.SPANNABLE);
        greenFlashingImage.setAnimation(ledAnimation);

        // The title click toggles faq5_content through onClick. The content starts GONE, which
        // matches the unselected state of the title.
        findViewById(R.id.faq5_title_layout).setOnClickListener(this);
        findViewById(R.id.faq5_content).setVisibility(View.GONE);
    }

    /**
     * Prepares the old-firmware LED section. It hides the new content, styles five colour
     * explanations in the same colon-label way and makes four LED images blink with one shared
     * animation. Only the blue flashing text gets a tap target, which opens the reconfiguration
     * dialog. Its title wiring and initial collapse are the same as in initFaq5.
     */
    private void initFaq5OldFirmware() {
        findViewById(R.id.faq5_content_new).setVisibility(View.GONE);

        ImageView redFlashingImageOld = findViewById(R.id.led_red_flashing_old);
        ImageView blueFlashingImageOld = findViewById(R.id.led_blue_flashing_old);
        ImageView greenFlashingOld = findViewById(R.id.led_green_flashing_old);
        ImageView yellowFlashingOld = findViewById(R.id.led_yellow_flashing_old);
        TextView explanationRedFlashingOld = findViewById(R.id.faq_text5_red_flashing_old);
        TextView explanationBlueFixOld = findViewById(R.id.faq_text5_blue_fix_old);
        TextView explanationBlueFlashingOld = findViewById(R.id.faq_text5_blue_flashing_old);
        TextView explanationGreenFlashingOld = findViewById(R.id.faq_text5_green_flashing_old);
        TextView explanationYellowFlashingOld = findViewById(R.id.faq_text5_yellow_flashing_old);

        // Same blink settings as the new-firmware animation: 1000 ms per fade, reversed, repeated
        // forever.
        Animation ledAnimationOld = new AlphaAnimation(1.0f, 0.0f);
        ledAnimationOld.setDuration(1000);
        ledAnimationOld.setInterpolator(new LinearInterpolator());
        ledAnimationOld.setRepeatCount(Animation.INFINITE);
        ledAnimationOld.setRepeatMode(Animation.REVERSE);

        Spannable explanationBlueFlashingOldSpannable = new SpannableString(explanationBlueFlashingOld.getText());
        final int labelLengthBlueFlashingOld = explanationBlueFlashingOld.getText().toString().split(":")[0].length() + 1;
        explanationBlueFlashingOldSpannable.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.dark_sky_blue, null)), 0, labelLengthBlueFlashingOld, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationBlueFlashingOldSpannable.setSpan(new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred()), 0, labelLengthBlueFlashingOld, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        final ClickableSpan clickableSpanOld = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                reconfigureAlterDialog();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The span covers the first occurrence of click_here_1, the same lookup rule as in the
        // new-firmware variant.
        int startIndex = explanationBlueFlashingOld.getText().toString().indexOf(getString(R.string.click_here_1));
        explanationBlueFlashingOldSpannable.setSpan(clickableSpanOld, startIndex, startIndex + getString(R.string.click_here_1).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationBlueFlashingOld.setText(explanationBlueFlashingOldSpannable, TextView.BufferType.SPANNABLE);
        explanationBlueFlashingOld.setMovementMethod(LinkMovementMethod.getInstance());
        blueFlashingImageOld.setAnimation(ledAnimationOld);

        Spannable explanationBlueFixOldSpannable = new SpannableString(explanationBlueFixOld.getText());
        final int labelLengthBlueFixOld = explanationBlueFixOld.getText().toString().split(":")[0].length() + 1;
        explanationBlueFixOldSpannable.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.dark_sky_blue, null)), 0, labelLengthBlueFixOld, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationBlueFixOldSpannable.setSpan(new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred()), 0, labelLengthBlueFixOld, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationBlueFixOld.setText(explanationBlueFixOldSpannable, TextView.BufferType.SPANNABLE);
        explanationBlueFixOld.setMovementMethod(LinkMovementMethod.getInstance());

        Spannable explanationRedFlashingOldSpannable = new SpannableString(explanationRedFlashingOld.getText());
        final int labelLengthRedFlashingOld = explanationRedFlashingOld.getText().toString().split(":")[0].length() + 1;
        explanationRedFlashingOldSpannable.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.cherry, null)), 0, labelLengthRedFlashingOld, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationRedFlashingOldSpannable.setSpan(new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred()), 0, labelLengthRedFlashingOld, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationRedFlashingOld.setText(explanationRedFlashingOldSpannable, TextView.BufferType.SPANNABLE);
        redFlashingImageOld.setAnimation(ledAnimationOld);

        Spannable explanationGreenFlashingOldSpannable = new SpannableString(explanationGreenFlashingOld.getText());
        final int labelLengthGreenFlashingOld = explanationGreenFlashingOld.getText().toString().split(":")[0].length() + 1;
        explanationGreenFlashingOldSpannable.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.dark_grass_green, null)), 0, labelLengthGreenFlashingOld, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationGreenFlashingOldSpannable.setSpan(new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred()), 0, labelLengthGreenFlashingOld, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationGreenFlashingOld.setText(explanationGreenFlashingOldSpannable, TextView.BufferType.SPANNABLE);
        greenFlashingOld.setAnimation(ledAnimationOld);


        Spannable explanationYellowFlashingOldSpannable = new SpannableString(explanationYellowFlashingOld.getText());
        final int labelLengthYellowFlashingOld = explanationYellowFlashingOld.getText().toString().split(":")[0].length() + 1;
        explanationYellowFlashingOldSpannable.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.yellow, null)), 0, labelLengthYellowFlashingOld, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationYellowFlashingOldSpannable.setSpan(new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred()), 0, labelLengthYellowFlashingOld, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        explanationYellowFlashingOld.setText(explanationYellowFlashingOldSpannable, TextView.BufferType.SPANNABLE);
        yellowFlashingOld.setAnimation(ledAnimationOld);

        findViewById(R.id.faq5_title_layout).setOnClickListener(this);
        findViewById(R.id.faq5_content).setVisibility(View.GONE);
    }

    /**
     * Entry shown only when the disconnected extra is true. Its click_here_2 phrase opens
     * IssueResolutionToolActivity.
     */
    private FaqWidget initFaq5Bis() {
        FaqWidget faqWidget = newFaqWidget();
        faqWidget.build(
                getString(R.string.faq_question5_bis),
                TextUtils.configureClickableSpannable(getString(R.string.faq_text5_bis), getString(R.string.click_here_2),
                        () -> startActivity(new Intent(this, IssueResolutionToolActivity.class))));
        return faqWidget;
    }


    /**
     * Puts the stored prm value into the answer template and bolds it. indexOf finds the first
     * place the value appears in the formatted text. Example: for "Your number is 123.", the start
     * index is 15 and the end index is 18.
     */
    private FaqWidget initFaq6() {
        String prm = PreferencesUtils.getInstance().getPrm(getApplicationContext());
        String faq6Text = getString(R.string.faq_text6, prm);

        Spannable faq6TextSpannable = new SpannableString(faq6Text);
        final int startPrmIndex = faq6Text.indexOf(prm);
        final int endPrmIndex = startPrmIndex + prm.length();
        faq6TextSpannable.setSpan(new CustomTypefaceSpan("", FontUtils.getInstance().getMuseoSansRoundedSevenHundred()), startPrmIndex, endPrmIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        FaqWidget faqWidget = newFaqWidget();
        faqWidget.build(
                getString(R.string.faq_question6),
                faq6TextSpannable);
        return faqWidget;
    }

    /**
     * The click_here_2 phrase opens the contact screen, as in initFaq3.
     */
    private FaqWidget initFaq7() {
        FaqWidget faqWidget = newFaqWidget();
        faqWidget.build(
                getString(R.string.faq_question7),
                TextUtils.configureClickableSpannable(getString(R.string.faq_text7), getString(R.string.click_here_2),
                        this::openContactView)
        );
        return faqWidget;
    }

    /**
     * The click_here_1 phrase opens the reconfiguration dialog, the same dialog reached from the
     * LED explanations.
     */
    private FaqWidget initFaq9() {
        FaqWidget faqWidget = newFaqWidget();
        faqWidget.build(
                getString(R.string.faq_question9),
                TextUtils.configureClickableSpannable(getString(R.string.faq_text9), getString(R.string.click_here_1),
                        this::reconfigureAlterDialog));
        return faqWidget;
    }

    /**
     * The clickable phrase is taken from the text itself: it is the part between the first and
     * second colon, including any leading space. Example: "Tip: open help: now" yields " open
     * help". A tap opens the Wi-Fi help screen, and a failed launch is ignored.
     */
    private FaqWidget initFaq10() {
        FaqWidget faqWidget = newFaqWidget();
        String faq10Text = getString(R.string.faq_text10);

        String clickSection = faq10Text.split(":")[1];

        faqWidget.build(
                getString(R.string.faq_question10),
                TextUtils.configureClickableSpannable(faq10Text, clickSection,
                        () -> {
                            try {
                                startActivity(new Intent(this, HelpWifiNetworkActivity.class));
                            } catch (SecurityException | ActivityNotFoundException ex) {
                                //do nothing
                            }
                        }));
        return faqWidget;
    }

    /**
     * WifiManager.calculateSignalLevel with 6 levels maps the stored RSSI to a whole number from 0
     * to 5. That number is formatted into the answer as plain text, with no spans.
     */
    private FaqWidget initFaq11() {
        FaqWidget faqWidget = newFaqWidget();
        final int rssiPercentage = WifiManager.calculateSignalLevel(PreferencesUtils.getInstance().getRssiForSubscriptionr(this), 6);
        String faq11Text = getString(R.string.faq_text11, rssiPercentage);
        faqWidget.build(
                getString(R.string.faq_question11),
                SpannableString.valueOf(faq11Text));
        return faqWidget;
    }

    /**
     * Shows the loading message right away, then asks the web service for the GDPR status. When
     * the result arrives, configureGdprWidget rebuilds the same widget. Unlike the extraction
     * request further down, no dialog is passed for this first call.
     */
    private FaqWidget initFaq12() {
        FaqWidget faqWidget = newFaqWidget();
        UserWebServiceClientAdapter userWebServiceClientAdapter = new UserWebServiceClientAdapter(this);
        faqWidget.build(
                getString(R.string.faq_question12),
                SpannableString.valueOf(getString(R.string.default_loading_message)));
        // The widget is returned before the task finishes. It is added to the list with the
        // loading text and its content is rebuilt later.
        SimpleWebServiceTask.newTask(null, userWebServiceClientAdapter::getGdprStatus, isGdprEnabled -> configureGdprWidget(faqWidget, userWebServiceClientAdapter, isGdprEnabled));
        return faqWidget;
    }

    /**
     * Rebuilds the GDPR answer in place. When the flag is true, the text includes the subscribed
     * e-mail. Otherwise the text offers a link that sends an extraction request while a progress
     * dialog is shown. The request's boolean result goes back into this method, so success
     * switches to the e-mail text and failure shows the link again.
     */
    private void configureGdprWidget(FaqWidget faqWidget, UserWebServiceClientAdapter userWebServiceClientAdapter, boolean isGdprEnabled) {
        if (isGdprEnabled) {
            String faq12Text = getString(R.string.faq_text12_2, PreferencesUtils.getInstance().getSubscribedMail(getApplicationContext()));
            faqWidget.build(
                    getString(R.string.faq_question12),
                    SpannableString.valueOf(faq12Text));
        } else {
            String faq12Text = getString(R.string.faq_text12_1);
            faqWidget.build(
                    getString(R.string.faq_question12),
                    TextUtils.configureClickableSpannable(
                            faq12Text,
                            getString(R.string.click_here_1),
                            () -> SimpleWebServiceTask.newTask(ProgressDialog.show(this, "", getString(R.string.gdpr_sending_message)), userWebServiceClientAdapter::requestGdprExtract,
                                    isExtractionSuccessful -> configureGdprWidget(faqWidget, userWebServiceClientAdapter, isExtractionSuccessful))));
        }
    }

    /**
     * Entry with plain question and answer strings and no spans; it is used for the simple and CO2
     * entries.
     */
    private FaqWidget createSimpleTextWidget(@StringRes int question, @StringRes int text) {
        FaqWidget faqWidget = newFaqWidget();
        faqWidget.build(
                getString(question),
                SpannableString.valueOf(getString(text)));
        return faqWidget;
    }

    /**
     * Every widget is configured with the window and the shared scroll view, the same pair the LED
     * section passes to FaqWidgetAnimationUtils.expand. Because it looks up faq_scrollview, it
     * must run after setContentView.
     */
    private FaqWidget newFaqWidget() {
        FaqWidget faqWidget = new FaqWidget(this);
        faqWidget.configure(getWindow(), findViewById(R.id.faq_scrollview));
        return faqWidget;
    }

    /**
     * Expands or collapses the widget according to the requested ids and returns it, so it can be
     * used inside addView. The first expanded widget in call order becomes the scroll target.
     * Example: with ids {8, 2}, the find-Linky widget is added before the plug-key widget, so the
     * find-Linky widget is the target.
     */
    private FaqWidget withInitState(FaqWidget faqWidget, int faqId) {
        if (isInitExpanded(faqId)) {
            faqWidget.expand();
            if (firstFaqWidgetToFocus == null) {
                firstFaqWidgetToFocus = faqWidget;
            }
        } else {
            faqWidget.collapse();
        }
        return faqWidget;
    }

    /**
     * Registers a global layout listener that removes itself in its first callback. This way
     * initCollapseExpandState runs once per onStart, after layout has given the views their
     * positions.
     */
    @Override
    public void onStart() {
        super.onStart();
        final View rootView = getWindow().getDecorView().getRootView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        initCollapseExpandState();
                    }
                });
    }

    /**
     * Opens the contact screen; unlike the red LED link, this method itself catches no exceptions.
     */
    private void openContactView() {
        startActivity(new Intent(this, SettingsContactActivity.class));
    }

    /**
     * The selected state of the LED title stores whether its content is open. The animation chosen
     * depends on the old state, and the state is flipped afterwards. Views other than the LED
     * title are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.faq5_title_layout) {
            if (v.isSelected()) {
                FaqWidgetAnimationUtils.collapse(findViewById(R.id.faq5_content));
            } else {
                FaqWidgetAnimationUtils.expand(getWindow(), findViewById(R.id.faq5_content), findViewById(R.id.faq_scrollview));
            }
            v.setSelected(!v.isSelected());
        }
    }

    /**
     * Asks the user to confirm reconfiguration. Choosing yes calls
     * ApplicationUtils.reconfigureAtome with this activity as its ResetAndReconfigureAtomeListener
     * and closes the dialog. Choosing no only closes the dialog.
     */
    private void reconfigureAlterDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getString(R.string.reconfiguration_dialog_title));

        alertDialog.setMessage(R.string.reconfiguration_dialog_message);
        alertDialog.setIcon(R.mipmap.ic_launcher);

        alertDialog.setPositiveButton(getString(R.string.reconfiguration_dialog_yes), (dialog, which) -> {
            ApplicationUtils.reconfigureAtome(this, this);
            dialog.dismiss();
        });
        alertDialog.setNegativeButton(getString(R.string.reconfiguration_dialog_no), (dialog, which) -> dialog.dismiss());

        alertDialog.create().show();
    }

    /**
     * Listener callback after the configuration reset. It records the reset and the
     * reconfiguration flags in preferences, then opens the installation steps at step 3. finish()
     * removes this screen, so going back does not return to the FAQ.
     */
    @Override
    public void hasResetedConfiguration() {
        PreferencesUtils.getInstance().setHasResettedConnection(this, true);
        Intent goToConfigure = new Intent(this, InstallationStepsInfoActivity.class);
        PreferencesUtils.getInstance().setIsReconfigurationProcess(getApplicationContext(), true);
        goToConfigure.putExtra("EXTRA_STEP", 3);
        startActivity(goToConfigure);
        finish();
    }

}
