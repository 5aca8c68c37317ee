/*
 * Turns an Android layout resource id, plus its root view's tag, into a data-binding object for 23
 * app layouts, one of which has three tag variants. A static table maps each R.layout id to a
 * dense local index from 1 to 23. getDataBinder switches on that index and tests the root's tag to
 * choose the binding class. getLayoutId maps a tag back to its R.layout id, and
 * convertBrIdToString names the two known variable ids. The tables are filled once at class
 * initialisation and only read afterwards.
 */
package com.altero.pugpigbolt;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.databinding.ActivityAnalyticsConsentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityAudioPlayerBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityAuthBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityContentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityCustomSettingsBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityExternalTabBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityImageGalleryBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityLinkSubscriptionBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityOnboardingBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySavedTimelineBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySettingsContentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubSettingBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingLandImpl;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingSw600dpImpl;
import com.altero.pugpigbolt.databinding.ActivityTabcontainerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentContentBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentGalleryImageBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentMeteredPaywallBannerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentPaywallBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentStorefrontgroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentWebviewBindingImpl;
import com.altero.pugpigbolt.databinding.ViewSettingsBannerBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no instance state; every method reads only the static tables, so any number of instances
 * behave the same.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local indices start at 1 rather than 0 because SparseIntArray.get answers 0 for an absent key,
   * which leaves 0 free to mean "not one of these layouts". Each value is also a case label in
   * getDataBinder and must stay unique.
   */
  private static final int LAYOUT_ACTIVITYANALYTICSCONSENT = 1;

  private static final int LAYOUT_ACTIVITYAUDIOPLAYER = 2;

  private static final int LAYOUT_ACTIVITYAUTH = 3;

  private static final int LAYOUT_ACTIVITYCONTENT = 4;

  private static final int LAYOUT_ACTIVITYCUSTOMSETTINGS = 5;

  private static final int LAYOUT_ACTIVITYEXTERNALTAB = 6;

  private static final int LAYOUT_ACTIVITYIMAGEGALLERY = 7;

  private static final int LAYOUT_ACTIVITYLINKSUBSCRIPTION = 8;

  private static final int LAYOUT_ACTIVITYONBOARDING = 9;

  private static final int LAYOUT_ACTIVITYSAVEDTIMELINE = 10;

  private static final int LAYOUT_ACTIVITYSETTINGSCONTENT = 11;

  private static final int LAYOUT_ACTIVITYSUBSETTING = 12;

  private static final int LAYOUT_ACTIVITYSUBSCRIBE = 13;

  private static final int LAYOUT_ACTIVITYTABCONTAINER = 14;

  private static final int LAYOUT_FRAGMENTCONTENT = 15;

  private static final int LAYOUT_FRAGMENTGALLERYIMAGE = 16;

  private static final int LAYOUT_FRAGMENTMETEREDPAYWALLBANNER = 17;

  private static final int LAYOUT_FRAGMENTONBOARDING = 18;

  private static final int LAYOUT_FRAGMENTPAYWALL = 19;

  private static final int LAYOUT_FRAGMENTSTOREFRONTGROUP = 20;

  private static final int LAYOUT_FRAGMENTTIMELINEGROUP = 21;

  private static final int LAYOUT_FRAGMENTWEBVIEW = 22;

  private static final int LAYOUT_VIEWSETTINGSBANNER = 23;

  /**
   * Keyed by R.layout id and valued by the local index above. The capacity of 23 matches the 23
   * puts below; each layout appears once, even though activity_subscribe has three tag variants.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(23);

  static {
    // Each put must pair a layout with the constant whose switch case builds that layout's
    // binding. A mismatched pair would reach a case whose tag test fails and throws.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_analytics_consent, LAYOUT_ACTIVITYANALYTICSCONSENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_audio_player, LAYOUT_ACTIVITYAUDIOPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_auth, LAYOUT_ACTIVITYAUTH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_content, LAYOUT_ACTIVITYCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_custom_settings, LAYOUT_ACTIVITYCUSTOMSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_external_tab, LAYOUT_ACTIVITYEXTERNALTAB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_image_gallery, LAYOUT_ACTIVITYIMAGEGALLERY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_link_subscription, LAYOUT_ACTIVITYLINKSUBSCRIPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_onboarding, LAYOUT_ACTIVITYONBOARDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_saved_timeline, LAYOUT_ACTIVITYSAVEDTIMELINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings_content, LAYOUT_ACTIVITYSETTINGSCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_sub_setting, LAYOUT_ACTIVITYSUBSETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_subscribe, LAYOUT_ACTIVITYSUBSCRIBE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_tabcontainer, LAYOUT_ACTIVITYTABCONTAINER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_content, LAYOUT_FRAGMENTCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_gallery_image, LAYOUT_FRAGMENTGALLERYIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_metered_paywall_banner, LAYOUT_FRAGMENTMETEREDPAYWALLBANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_onboarding, LAYOUT_FRAGMENTONBOARDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_paywall, LAYOUT_FRAGMENTPAYWALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_storefrontgroup, LAYOUT_FRAGMENTSTOREFRONTGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_timelinegroup, LAYOUT_FRAGMENTTIMELINEGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_webview, LAYOUT_FRAGMENTWEBVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_settings_banner, LAYOUT_VIEWSETTINGSBANNER);
  }

  /**
   * Builds the binding for a single-root layout. An unknown layout id falls through to null
   * without touching the view, while a known id with a missing or unexpected tag throws instead of
   * returning null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // get answers 0 for an id not in the table, for example a layout belonging to another mapper,
    // and that skips the whole block below.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Stored indices run from 1 to 23, so any positive value is one of the switch cases below.
    if(localizedLayoutId > 0) {
      // The tag is read only after the id is known, so views of layouts this class does not handle
      // may be untagged.
      final Object tag = view.getTag();
      // A known layout with an untagged root throws at once rather than returning null, since the
      // tag is what picks the binding class.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case either returns a new binding or throws, so no case falls through to the next
      // one.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYANALYTICSCONSENT: {
          // With the literal on the left, a non-String tag simply fails the test without needing a
          // cast; such a tag ends in the IllegalArgumentException below.
          if ("layout/activity_analytics_consent_0".equals(tag)) {
            return new ActivityAnalyticsConsentBindingImpl(component, view);
          }
          // Reached when the view carries some tag, but not the one expected for this layout. The
          // message includes the received tag so the mismatch can be traced.
          throw new IllegalArgumentException("The tag for activity_analytics_consent is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYAUDIOPLAYER: {
          if ("layout/activity_audio_player_0".equals(tag)) {
            return new ActivityAudioPlayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_audio_player is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYAUTH: {
          if ("layout/activity_auth_0".equals(tag)) {
            return new ActivityAuthBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_auth is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCONTENT: {
          if ("layout/activity_content_0".equals(tag)) {
            return new ActivityContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_content is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCUSTOMSETTINGS: {
          if ("layout/activity_custom_settings_0".equals(tag)) {
            return new ActivityCustomSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_custom_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYEXTERNALTAB: {
          if ("layout/activity_external_tab_0".equals(tag)) {
            return new ActivityExternalTabBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_external_tab is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYIMAGEGALLERY: {
          if ("layout/activity_image_gallery_0".equals(tag)) {
            return new ActivityImageGalleryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_image_gallery is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLINKSUBSCRIPTION: {
          if ("layout/activity_link_subscription_0".equals(tag)) {
            return new ActivityLinkSubscriptionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_link_subscription is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYONBOARDING: {
          if ("layout/activity_onboarding_0".equals(tag)) {
            return new ActivityOnboardingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_onboarding is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSAVEDTIMELINE: {
          if ("layout/activity_saved_timeline_0".equals(tag)) {
            return new ActivitySavedTimelineBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_saved_timeline is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSETTINGSCONTENT: {
          if ("layout/activity_settings_content_0".equals(tag)) {
            return new ActivitySettingsContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_settings_content is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSUBSETTING: {
          if ("layout/activity_sub_setting_0".equals(tag)) {
            return new ActivitySubSettingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_sub_setting is invalid. Received: " + tag);
        }
        // The one layout with three tag variants: landscape, default and sw600dp. The tags are
        // distinct, so the order of the three tests does not change the result. Worked example:
        // R.layout.activity_subscribe gives index 13, and a root tagged
        // "layout/activity_subscribe_0" fails the first test and matches the second, building
        // ActivitySubscribeBindingImpl.
        case  LAYOUT_ACTIVITYSUBSCRIBE: {
          if ("layout-land/activity_subscribe_0".equals(tag)) {
            return new ActivitySubscribeBindingLandImpl(component, view);
          }
          if ("layout/activity_subscribe_0".equals(tag)) {
            return new ActivitySubscribeBindingImpl(component, view);
          }
          if ("layout-sw600dp/activity_subscribe_0".equals(tag)) {
            return new ActivitySubscribeBindingSw600dpImpl(component, view);
          }
          // Any other tag throws, including one with a resource qualifier not listed here.
          throw new IllegalArgumentException("The tag for activity_subscribe is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTABCONTAINER: {
          if ("layout/activity_tabcontainer_0".equals(tag)) {
            return new ActivityTabcontainerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_tabcontainer is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCONTENT: {
          if ("layout/fragment_content_0".equals(tag)) {
            return new FragmentContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_content is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTGALLERYIMAGE: {
          if ("layout/fragment_gallery_image_0".equals(tag)) {
            return new FragmentGalleryImageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_gallery_image is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMETEREDPAYWALLBANNER: {
          if ("layout/fragment_metered_paywall_banner_0".equals(tag)) {
            return new FragmentMeteredPaywallBannerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_metered_paywall_banner is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTONBOARDING: {
          if ("layout/fragment_onboarding_0".equals(tag)) {
            return new FragmentOnboardingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_onboarding is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTPAYWALL: {
          if ("layout/fragment_paywall_0".equals(tag)) {
            return new FragmentPaywallBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_paywall is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSTOREFRONTGROUP: {
          if ("layout/fragment_storefrontgroup_0".equals(tag)) {
            return new FragmentStorefrontgroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_storefrontgroup is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTTIMELINEGROUP: {
          if ("layout/fragment_timelinegroup_0".equals(tag)) {
            return new FragmentTimelinegroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_timelinegroup is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTWEBVIEW: {
          if ("layout/fragment_webview_0".equals(tag)) {
            return new FragmentWebviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_webview is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWSETTINGSBANNER: {
          if ("layout/view_settings_banner_0".equals(tag)) {
            return new ViewSettingsBannerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_settings_banner is invalid. Received: " + tag);
        }
      }
    }
    // Only reached when the layout id is not in INTERNAL_LAYOUT_ID_LOOKUP, since every stored
    // index ends in a return or a throw inside the switch.
    return null;
  }

  /**
   * Overload that takes the root views as an array rather than a single view.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, so views[0] below always exists.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first root's tag is checked; a missing tag there throws for a known layout id.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // Every path that does not throw ends here, so this overload returns null for all input,
    // including each of the 23 known layout ids.
    return null;
  }

  /**
   * Reverse lookup from a root-view tag to its R.layout id, answering 0 when the tag is null or
   * unknown.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null tag answers 0 here, the same value an unrecognised tag gets below.
    if (tag == null) {
      return 0;
    }
    // This is the first access to InnerLayoutIdLookup, so its map is filled on the first call
    // rather than when this class loads. The three activity_subscribe tags all answer the same id,
    // so several tags can map to one layout.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Maps a binding-variable id to its name. Ids other than 0 and 1 answer null, because
   * SparseArray.get returns null for an absent key.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Returns a fresh single-entry list on each call, so a caller that changes the list does not
   * affect later results.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The fully qualified name separates the androidx base-adapters mapper from this class, which
    // has the same simple name.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class whose table is built only when convertBrIdToString first reads it, following
   * Java's rules for class initialisation.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      // Id 0 is named "_all" and id 1 "theme"; the capacity of 2 above matches these two entries.
      sKeys.put(0, "_all");
      sKeys.put(1, "theme");
    }
  }

  /**
   * Holder for the tag-to-layout map; like InnerBrLookup, it is initialised on first use, from
   * getLayoutId.
   */
  private static class InnerLayoutIdLookup {
    /**
     * Capacity 25 matches the 25 tags below: one per layout, plus two extra for the subscribe
     * variants.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(25);

    static {
      sKeys.put("layout/activity_analytics_consent_0", R.layout.activity_analytics_consent);
      sKeys.put("layout/activity_audio_player_0", R.layout.activity_audio_player);
      sKeys.put("layout/activity_auth_0", R.layout.activity_auth);
      sKeys.put("layout/activity_content_0", R.layout.activity_content);
      sKeys.put("layout/activity_custom_settings_0", R.layout.activity_custom_settings);
      sKeys.put("layout/activity_external_tab_0", R.layout.activity_external_tab);
      sKeys.put("layout/activity_image_gallery_0", R.layout.activity_image_gallery);
      sKeys.put("layout/activity_link_subscription_0", R.layout.activity_link_subscription);
      sKeys.put("layout/activity_onboarding_0", R.layout.activity_onboarding);
      sKeys.put("layout/activity_saved_timeline_0", R.layout.activity_saved_timeline);
      sKeys.put("layout/activity_settings_content_0", R.layout.activity_settings_content);
      sKeys.put("layout/activity_sub_setting_0", R.layout.activity_sub_setting);
      // These three tags share R.layout.activity_subscribe. Each must also be tested in the
      // LAYOUT_ACTIVITYSUBSCRIBE case of getDataBinder, or getDataBinder throws for a view
      // carrying that tag.
      sKeys.put("layout-land/activity_subscribe_0", R.layout.activity_subscribe);
      sKeys.put("layout/activity_subscribe_0", R.layout.activity_subscribe);
      sKeys.put("layout-sw600dp/activity_subscribe_0", R.layout.activity_subscribe);
      sKeys.put("layout/activity_tabcontainer_0", R.layout.activity_tabcontainer);
      sKeys.put("layout/fragment_content_0", R.layout.fragment_content);
      sKeys.put("layout/fragment_gallery_image_0", R.layout.fragment_gallery_image);
      sKeys.put("layout/fragment_metered_paywall_banner_0", R.layout.fragment_metered_paywall_banner);
      sKeys.put("layout/fragment_onboarding_0", R.layout.fragment_onboarding);
      sKeys.put("layout/fragment_paywall_0", R.layout.fragment_paywall);
      sKeys.put("layout/fragment_storefrontgroup_0", R.layout.fragment_storefrontgroup);
      sKeys.put("layout/fragment_timelinegroup_0", R.layout.fragment_timelinegroup);
      sKeys.put("layout/fragment_webview_0", R.layout.fragment_webview);
      sKeys.put("layout/view_settings_banner_0", R.layout.view_settings_banner);
    }
  }
}
