/*
 * Builds one onboarding help screen from the screen name and the flags passed in the arguments.
 * The screen's configuration, its theme entry, its images and its localised strings, with
 * product-pricing substitutions, are all looked up by that name. When configured, a muted, looping
 * HLS video plays in the video frame. The Next, Skip and action buttons report to the hosting
 * OnboardingActivity. onResume themes the status bar, sets the analytics screen and resumes the
 * video, onPause pauses it, and onDestroy releases the player.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.util.ICallableWith;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.Locale;

public class OnboardingFragment extends Fragment {

    public static final String NAME = "NAME";
    public static final String IS_LAST_SCREEN = "IS_LAST_SCREEN";
    public static final String IS_NAVIGATION_VISIBLE = "IS_NAVIGATION_VISIBLE";

    private FragmentOnboardingBinding binding;
    private String analyticsScreenName;
    private BoltConfig.HelpScreen helpScreen;
    private boolean isLastScreen;
    private int backgroundColour;
    private ExoPlayer videoPlayer;

    /*** Fragment Lifecycle ***/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding, container, false);

        // Screen & Theme

        BoltTheme theme = App.getTheme();
        // Missing arguments give a null name and false for both flags.
        String screenName = getArguments() != null ? getArguments().getString(NAME) : null;
        isLastScreen = getArguments() != null && getArguments().getBoolean(IS_LAST_SCREEN);
        boolean isNavigationVisible = getArguments() != null && getArguments().getBoolean(IS_NAVIGATION_VISIBLE);


        // With navigation visible, the dots padding becomes INVISIBLE so it keeps its space, and
        // the button spacer is removed; without navigation it is the other way round.
        binding.tabDotsPadding.setVisibility(isNavigationVisible ? View.INVISIBLE : View.GONE);
        binding.onboardingButtonspacer.setVisibility(isNavigationVisible ?  View.GONE : View.VISIBLE);

        // With no name, the screen gets no theme, video, text or button handlers, only the
        // analytics name "/Onboarding/unknown".
        if(TextUtils.isEmpty(screenName)) {
            App.getLog().w("Attempted to show missing help screen");
            this.analyticsScreenName = "/Onboarding/unknown";
        } else {
            // helpScreen is set only in this branch, and updateButtons reads it, which is why
            // updateButtons is called only from here.
            this.helpScreen = App.getConfig().helpScreen(screenName);

            if (helpScreen.hasVideo) {

                // For a screen named intro the key is help_screen_intro_video_url; an empty value
                // skips the video.
                String videoUrl = StringUtils.getNamedLocalisableString(String.format(Locale.US, "help_screen_%s_video_url", screenName));
                if (!TextUtils.isEmpty(videoUrl)) {
                    PlayerView playerView = new PlayerView(App.getContext());
                    RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    playerView.setLayoutParams(lparams);
                    playerView.setUseController(false);
                    playerView.requestFocus();
                    binding.videoFrame.addView(playerView);

                    // Playback starts as soon as the player is ready, muted, repeating the single
                    // item forever.
                    videoPlayer = new ExoPlayer.Builder(App.getContext()).build();
                    videoPlayer.setPlayWhenReady(true);
                    videoPlayer.setVolume(0);
                    videoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
                    videoPlayer.addListener(new Player.Listener() {
                        @Override
                        public void onPlayerError(PlaybackException error) {
                            App.getLog().d(error.toString());
                            destroyVideo();
                            binding.videoFrame.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onIsPlayingChanged(boolean isPlaying) {
                            // The frame is made visible only once playback actually starts, not
                            // when the player is set up.
                            if (isPlaying) {
                                binding.videoFrame.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(App.getContext());
                    MediaItem mediaItem =
                            new MediaItem.Builder().setUri(Uri.parse(videoUrl)).build();
                    // The URL is treated as an HLS stream, with the default data source handling
                    // the transport.
                    videoPlayer.setMediaSource(new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem));
                    videoPlayer.prepare();
                    playerView.setPlayer(videoPlayer);
                }
            }

            // Tracking name
            this.analyticsScreenName = String.format(Locale.US, "/Onboarding/%s", screenName);

            // Background image

            binding.onboardingBackgroundImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenBackgroundImages.get(screenName)));

            // Onboarding image
            binding.onboardingImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenImages.get(screenName)));

            // Theme
            BoltTheme.HelpScreenTheme helpScreenTheme = theme.help_screen_theme.get(screenName);
            // Kept so onResume can tint the status bar to match the screen.
            this.backgroundColour = helpScreenTheme.help_screen_backgroundColour;


            binding.onboardingContainer.setBackgroundColor(helpScreenTheme.help_screen_backgroundColour);
            binding.onboardingTitle.setTextColor(helpScreenTheme.help_screen_title_font_colour);
            binding.onboardingTitle.setTypeface(helpScreenTheme.getHelp_screen_title_font());
            helpScreenTheme.help_screen_title_fontstyle.apply(binding.onboardingTitle, 26);

            binding.onboardingBody.setTextColor(helpScreenTheme.help_screen_body_font_colour);
            binding.onboardingBody.setTypeface(helpScreenTheme.getHelp_screen_body_font());
            helpScreenTheme.help_screen_body_fontstyle.apply(binding.onboardingBody, 21);

            binding.onboardingActionbutton.setTextColor(helpScreenTheme.help_screen_action_button_tint_colour);
            binding.onboardingActionbutton.setTypeface(helpScreenTheme.getHelp_screen_action_button_font());
            binding.onboardingActionbutton.setBackgroundColor(helpScreenTheme.help_screen_action_button_background_colour);
            binding.onboardingActionbutton.setStrokeColor(ColorStateList.valueOf(helpScreenTheme.help_screen_action_button_border_colour));

            binding.onboardingNextbutton.setTextColor(helpScreenTheme.help_screen_next_button_tint_colour);
            binding.onboardingNextbutton.setTypeface(helpScreenTheme.getHelp_screen_next_button_font());
            binding.onboardingNextbutton.setBackgroundColor(helpScreenTheme.help_screen_next_button_background_colour);
            binding.onboardingNextbutton.setStrokeColor(ColorStateList.valueOf(helpScreenTheme.help_screen_next_button_border_colour));

            binding.onboardingSkipbutton.setTextColor(helpScreenTheme.help_screen_skip_button_tint_colour);
            binding.onboardingSkipbutton.setTypeface(helpScreenTheme.getHelp_screen_skip_button_font());
            binding.onboardingSkipbutton.setBackgroundColor(helpScreenTheme.help_screen_skip_button_background_colour);

            // Text
            ICallableWith<String, String> textSubstitutions = App.getAuth().productPricingSubstitutions();

            // The title and body keys follow help_screen_<name>_title and help_screen_<name>_body,
            // and each font style's transform is applied to the text.
            binding.onboardingTitle.setText(helpScreenTheme.help_screen_title_fontstyle.transform(StringUtils.getNamedLocalisableStringWithSubstitutions(String.format(Locale.US, "help_screen_%s_title", screenName), textSubstitutions)));
            binding.onboardingBody.setText(helpScreenTheme.help_screen_body_fontstyle.transform(StringUtils.getNamedLocalisableStringWithSubstitutions(String.format(Locale.US, "help_screen_%s_body", screenName), textSubstitutions)));

            // The action text and click handler are wired only when the screen has an action;
            // updateButtons hides the button otherwise.
            if (helpScreen.hasAction) {
                binding.onboardingActionbutton.setText(StringUtils.getNamedLocalisableStringWithSubstitutions(String.format(Locale.US, "help_screen_%s_action", screenName), textSubstitutions));

                binding.onboardingActionbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Track action button tapped
                        App.getAnalytics().trackOnboardingActionTapped(screenName);

                        ((OnboardingActivity) getActivity()).onPageNext(screenName);
                        // Handle action button url, i.e. handleDeepLink
                        Uri actionUri = Uri.parse(StringUtils.getNamedLocalisableString(String.format(Locale.US, "help_screen_%s_action_url", screenName)));
                        App.handleDeepLink(getContext(), actionUri, false);
                    }
                });
            }

            binding.onboardingNextbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnboardingActivity) getActivity()).onPageNext(screenName);
                }
            });

            binding.onboardingSkipbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnboardingActivity) getActivity()).onPageSkip(screenName);
                }
            });

            updateButtons();
        }
        return binding.getRoot();
    }

    private void updateButtons() {
        binding.onboardingActionbutton.setVisibility(helpScreen.hasAction ? View.VISIBLE : View.GONE);
        // Skip shows only on screens that allow it and are not the last.
        binding.onboardingSkipbutton.setVisibility(!isLastScreen && helpScreen.hasSkip ? View.VISIBLE : View.GONE);


        // The last screen's Next button reads as finished, and its Skip text is left unset because
        // Skip is hidden there.
        if (isLastScreen) {
            binding.onboardingNextbutton.setText(StringUtils.getLocalisableString(R.string.help_screens_finished));
        } else {
            binding.onboardingNextbutton.setText(StringUtils.getLocalisableString(R.string.help_screens_next));
            binding.onboardingSkipbutton.setText(StringUtils.getLocalisableString(R.string.help_screens_skip));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the status bar follows whichever page is currently shown.
        ThemeUtils.themeStatusBar(getActivity().getWindow(), this.backgroundColour);

        App.getAnalytics().setScreen(getActivity(), analyticsScreenName, null, null);

        if (videoPlayer != null) {
            // Playback resumes only if a video was set up.
            videoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (videoPlayer != null) {
            // Pausing keeps the player and its position for the next resume.
            videoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The player is released in onDestroy rather than onDestroyView.
        destroyVideo();
    }

    private void destroyVideo() {

        if (videoPlayer != null) {
            // The player is stopped only if it is playing, but released in every case.
            if (videoPlayer.isPlaying()) {
                videoPlayer.stop();
            }
            videoPlayer.release();
        }
    }
}
