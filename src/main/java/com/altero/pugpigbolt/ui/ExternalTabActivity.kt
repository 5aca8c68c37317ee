/*
 * Shows one configured tab on its own screen, with its own toolbar. onCreate reads the tab name
 * and the optional feed, story and query extras set by createIntent, and looks the tab up in the
 * app config. It finishes at once if no tab matches. Otherwise it picks a fragment by tab type and
 * places it in the container. Saved, webview and settings fragments get a callback to
 * updateToolbarAppearance, which colours the toolbar and stores the tint that onCreateOptionsMenu
 * applies to the tab's toolbar icons. applyDynamicActionBar swaps the toolbar logo and uses
 * logoUpdateId so that only the newest request lands.
 */
package com.altero.pugpigbolt.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.View

import androidx.annotation.ColorInt
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ActivityExternalTabBinding
import com.altero.pugpigbolt.domain.BoltBundle
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.domain.BoltTheme
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment
import com.altero.pugpigbolt.ui.fragment.SettingsFragment
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment
import com.altero.pugpigbolt.ui.fragment.WebViewFragment
import com.altero.pugpigbolt.ui.util.ActionBarHelper
import com.altero.pugpigbolt.ui.util.MenuUtils
import com.altero.pugpigbolt.util.StringUtils

class ExternalTabActivity : BaseActivity(), ActionBarHelper.AppearanceUpdater {

    private lateinit var binding: ActivityExternalTabBinding
    /**
     * URL of the latest logo request; async logo loads compare against it so a slower, older image
     * cannot overwrite a newer one.
     */
    private var logoUpdateId: String? = null
    /**
     * Stays 0, which is fully transparent in ARGB, until updateToolbarAppearance stores a real
     * tint; icons built before then use 0.
     */
    @ColorInt
    private var toolbarTintColour = 0

    /**
     * Empty until onCreate copies the tab's icons, so the menu stays bare if the activity finishes
     * early.
     */
    private var icons = ArrayList<BoltConfig.CustomTab.ToolbarIcon>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_external_tab)
        val extras = intent.extras
        val tabName = extras?.getString(TAB_NAME)
        // Null when there are no extras or the config has no tab with this name; both cases end
        // the activity below.
        val tab = if (extras != null) App.getConfig().tab(tabName) else null
        if (tab == null) {
            // Returning here skips toolbar and fragment setup, since every later step needs a tab.
            finish()
            return
        }
        setSupportActionBar(binding.toolbar)
        this.icons = tab.toolbarIcons
        if (tab.toolbarHidden) {
            binding.toolbar.visibility = View.GONE
            supportActionBar?.hide()
        } else {
            binding.toolbar.visibility = View.VISIBLE
            supportActionBar?.show()

        }

        var fragment: Fragment? = null
        when (tab.type) {
            BoltConfig.TabType.timeline -> {
                // Feed and story ids may be absent; they are passed on as null.
                val feedId = extras?.getString(FEED_ID)
                val storyId = extras?.getString(
                    STORY_ID
                )
                fragment =
                    TimelineGroupFragment.create(tab.name, feedId, storyId, null)
            }
            BoltConfig.TabType.saved_timeline -> {
                fragment = SavedTimelineFragment.create(
                    tab.name
                ) {
                    updateToolbarAppearance(
                        StringUtils.getLocalisableString(R.string.screen_title_saved),
                        App.getTheme().saved_toolbar_titleFont,
                        App.getTheme().saved_toolbar_tintColour,
                        App.getTheme().saved_toolbar_backgroundColour
                    )
                }
            }
            BoltConfig.TabType.webview -> {
                // The string key is built from the tab name, so a tab named "help" reads
                // "custom_tab_help_url".
                var url = BoltBundle.activeBundle
                    .getNamedLocalisableUrl("custom_tab_" + tab.name + "_url")
                if (url != null && intent.extras != null) {
                    val encodedQuery =
                        intent.extras!!.getString(WEB_ENCODED_QUERY)
                    if (!TextUtils.isEmpty(encodedQuery)) {
                        // This replaces any query already in the base URL: "page?a=1" with a
                        // stored query "b=2" becomes "page?b=2".
                        url = Uri.parse(url).buildUpon().encodedQuery(encodedQuery).toString()
                    }
                }
                // disable_scrolling defaults to true when the tab parameters omit it. The null
                // title makes updateToolbarAppearance show the custom logo view instead of text.
                fragment = WebViewFragment.create(
                    tab.name, url, tab.parameters.optBoolean("disable_scrolling", true)
                ) {
                    updateToolbarAppearance(
                        null,
                        App.getTheme().custom_web_toolbar_titleFont,
                        App.getTheme().custom_web_toolbar_tintColour,
                        App.getTheme().custom_web_toolbar_backgroundColour
                    )
                }
            }
            BoltConfig.TabType.settings -> {
                fragment = SettingsFragment.create(
                    tab.name
                ) {
                    updateToolbarAppearance(
                        StringUtils.getLocalisableString(R.string.screen_title_settings),
                        App.getTheme().settings_toolbar_titleFont,
                        App.getTheme().settings_toolbar_tintColour,
                        App.getTheme().settings_toolbar_backgroundColour
                    )
                }
            }
            BoltConfig.TabType.storefront -> {
                fragment = StorefrontGroupFragment.create(tab.name, tab.parameters, null)
            }
            else -> {
                // other tab types get no fragment here
            }
        }
        // Other tab types leave fragment null, so the container stays empty while the activity
        // remains open.
        if (fragment != null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(binding.container.id, fragment)
            fragmentTransaction.commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val theme = App.getTheme()
        for (icon in icons) {
            // The item id is the hash of the icon name, and the title and drawable come from keys
            // built from that name. For example, "share" reads "toolbar_button_share_title". The
            // drawable takes whatever tint is stored at this moment.
            val menuItem = MenuUtils.addMenuItem(
                menu, icon.name.hashCode(),
                StringUtils.getNamedLocalisableString(
                    String.format("toolbar_button_%s_title", icon.name)
                ),
                theme.getTintedDrawable(
                    theme.getIcon(
                        theme.toolbar_buttonIcons[icon.name]
                    ),
                    toolbarTintColour
                )
            )
            // Only url-type icons get a click handler, and only when the action URL string is
            // non-empty; other icons are added without one.
            if (icon.type == BoltConfig.CustomTab.ToolbarIcon.Type.url) {
                val urlString = StringUtils.getNamedLocalisableString(
                    String.format("toolbar_button_%s_action_url", icon.name)
                )
                val actionUrl = if (!TextUtils.isEmpty(urlString)) Uri.parse(urlString) else null
                actionUrl?.let {
                    menuItem.setOnMenuItemClickListener {
                        // The click opens the link as a deep link, then logs the URL string;
                        // returning true marks the click as handled.
                        App.handleDeepLink(this, actionUrl, false)
                        App.getAnalytics().trackToolbarIconTapped(actionUrl.toString())
                        true
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun updateToolbarAppearance(
        title: String?,
        font: Typeface?,
        @ColorInt tintColour: Int,
        @ColorInt backgroundColour: Int
    ) {
        supportActionBar?.title = BoltTheme.styledStringWithFont(title, font)
        // A null title turns off the text title and shows the custom view, where the logo goes. A
        // non-null title does the reverse.
        val showActionBarTitle = title != null
        supportActionBar?.setDisplayShowTitleEnabled(showActionBarTitle)
        binding.toolbarCustomView.visibility = if (showActionBarTitle) View.GONE else View.VISIBLE
        binding.toolbar.setTitleTextColor(tintColour)
        binding.toolbar.setBackgroundColor(backgroundColour)
        // The custom view gets the same background so that the toolbar looks seamless whichever of
        // the two is visible.
        binding.toolbarCustomView.setBackgroundColor(backgroundColour)
        // Stored for onCreateOptionsMenu, which tints toolbar icons with this value; the menu is
        // built again so icons made before this update take the tint too.
        toolbarTintColour = tintColour
        invalidateOptionsMenu()
    }

    /**
     * There are three outcomes: load the given logo URL, fall back to the theme's toolbar image,
     * or clear the logo and show the plain title.
     */
    override fun applyDynamicActionBar(title: String, toolbarLogoImageUrl: String?) {
        logoUpdateId = toolbarLogoImageUrl
        if (toolbarLogoImageUrl != null) {
            // The load callback may run later. If this method is called with A and then B, a late
            // result for A sees logoUpdateId equal to B and is dropped.
            BoltBundle.activeBundle
                .getBitmapDrawable(toolbarLogoImageUrl) { drawable: BitmapDrawable? ->
                    if (toolbarLogoImageUrl == logoUpdateId) {
                        ActionBarHelper.setLogoForActionBarView(
                            this, binding.toolbarCustomView,
                            drawable
                        )
                    }
                }
        } else if (App.getTheme().timeline_toolbarImage != null) {
            ActionBarHelper.setLogoForActionBarView(
                this, binding.toolbarCustomView,
                App.getTheme().timeline_toolbarImage
            )

        } else if (App.getTheme().timeline_toolbarImage == null) {
            // With no URL and no theme image, the logo is cleared and the title is shown as
            // unstyled text. This needs the action bar set in onCreate.
            ActionBarHelper.setLogoForActionBarView(this, binding.toolbarCustomView, null)
            supportActionBar!!.setDisplayShowTitleEnabled(true)
            supportActionBar!!.title = title
        }
    }

    /**
     * These keys are shared by createIntent, which writes them, and onCreate, which reads them.
     */
    companion object {
        private const val FEED_ID = "com.altero.pugpigbolt.ui.TabActivity.FEED_ID"
        private const val STORY_ID = "com.altero.pugpigbolt.ui.TabActivity.STORY_ID"
        private const val TAB_NAME = "com.altero.pugpigbolt.ui.TabActivity.TAB_NAME"
        private const val WEB_ENCODED_QUERY =
            "com.altero.pugpigbolt.ui.TabActivity.WEB_ENCODED_QUERY"

        fun createIntent(
            context: Context,
            tabName: String?,
            feedId: String?,
            storyId: String?,
            query: String?
        ): Intent {
            // Null arguments are stored as null extras. onCreate reads these the same way as
            // missing ones, so a null tabName reaches the config lookup as null.
            val intent = Intent(context, ExternalTabActivity::class.java)
            intent.putExtra(TAB_NAME, tabName)
            intent.putExtra(FEED_ID, feedId)
            intent.putExtra(STORY_ID, storyId)
            intent.putExtra(WEB_ENCODED_QUERY, query)
            return intent
        }
    }
}
