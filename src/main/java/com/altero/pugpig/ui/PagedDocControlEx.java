/*
 * Extends the paged document control with font scaling, text highlighting, tap-to-open figure
 * images and page refresh on document update notifications. Each feature registers named callbacks
 * with the base control's event system the first time it is used, and a flag per feature lets
 * destroy remove only what was added. Font size and highlights are applied in two ways: injected
 * into page HTML before it loads (setFontSizeOnLoad, addHighlightingOnLoad) or run as JavaScript
 * on the live current page. Refresh options are bit flags: bit 1 reloads the main web view, bit 2
 * purges cached images and pauses the snapshotter, and 0 means both.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.MarkupSearcher;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PagedDocControlEx extends PagedDocControl {

	/**
	 * Matches the opening body tag whatever its attributes or case; the font script is inserted
	 * right after its end.
	 */
	private static final Pattern bodyInsertRegEx = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);

	/**
	 * Zero means no font size is set, and the font-size code paths skip it.
	 */
	protected float fontSize;
	protected String fontSizeScriptString;
	/**
	 * Pending Highlight objects; addHighlightingOnLoad consumes them and then clears the list.
	 */
	protected ArrayList highlights;

	protected boolean imageViewing;
	protected boolean internalMonitorPageUpdates;

	/**
	 * Each flag records whether a feature's callbacks were added, so they are added once and
	 * removed only if present.
	 */
	protected boolean registeredFontSizeEvents;
	protected boolean registeredHighlightingEvents;
	protected boolean registeredImageViewingEvents;

	public PagedDocControlEx(Context context) {
		super(context);
	}

	public PagedDocControlEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagedDocControlEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void enableImageViewingForWebView(final WebView webView) {
		// Runs only for the current page and only while image viewing is on.
		if ((webView == currentPageView) && isImageViewingEnabled()) {
			webView.evaluateJavaScriptFromString("var figs = document.querySelectorAll('figure');" +
							" for (var i = 0; i < figs.length; i++) {" +
							" var fig = figs[i];" +
							" var figImages = fig.getElementsByTagName('img');" +
							" if (figImages.length) {" +
							" var figId = fig.id; " +
							" if (figId == '') {" +
							"    figId = 'pugpigFigure'+i;" +
							"    fig.setAttribute('id',figId);" +
							"  }" +
							"  if (fig.getAttribute('data-image-nozoom') == null) {" +
							"    function openImage(id) {" +
							"      var iframe = document.createElement('IFRAME');" +
							"      iframe.setAttribute('style', 'width:0px;height:0px;');" +
							"      iframe.setAttribute('src', 'pugpig://onImageClick/'+id);" +
							"      document.documentElement.appendChild(iframe);" +
							"      iframe.parentNode.removeChild(iframe);" +
							"      iframe = null;" +
							"    }" +
							"    fig.addEventListener('gesturechange', function(e) {" +
							"      e.preventDefault();" +
							"      if (e.scale > 1.2) openImage(this.id);" +
							"    }, true);" +
							"    fig.addEventListener('click', function(e){" +
							"      e.preventDefault();" +
							"      openImage(this.id)" +
							"    }, true);" +
							"  }" +
							"}" +
							"}", null);
		}
	}

	private void pageUpdateNotification(Notification notification) {
		if (dataSource != null) {
			final URL url = (URL)notification.userInfo().objectForKey("url");
			int pageNumber = dataSource().pageNumberForURL(url);
			// -1 means the updated URL is not one of the data source's pages.
			if (pageNumber != -1) {
				// Options 0 becomes 3, so the page is reloaded and its cached images are dropped.
				refreshPageNumber(pageNumber, 0);
			}
		}
	}

	private void refreshMainWebViewWithOptions(int options) {
		// Only bit 1 matters here; bit 2 is handled by the callers.
		if ((options & 1) != 0) {
			refreshCurrentPage();
		}
	}

	// Font size

	private void registerFontSizeLoadEvent() {
		if (!registeredFontSizeEvents) {
			addActionForControlEvents(this,
					"setFontSizeOnLoad",
					12582912);
			registeredFontSizeEvents = true;
		}
	}

	private void setFontSize(float fontSize, WebView webView) {
		if (fontSize == 0) return;

		String scriptString = fontSizeScriptString();
		// The script is a format string with one %f; Locale.US keeps a dot decimal point. With the
		// default script and size 1.2 it becomes document.documentElement.style.fontSize =
		// (1.200000*100) + '%';
		webView.evaluateJavaScriptFromString(String.format(Locale.US, scriptString, fontSize), null);
	}

	private void setFontSizeOnLoad(StringBuilder templateHTML) {

		float fontSize = fontSize();
		if (fontSize != 0) {

			Matcher matcher = bodyInsertRegEx.matcher(templateHTML);

			// HTML without a body tag is left unchanged.
			if (matcher.find()) {
				String fragment = String.format(Locale.US, fontSizeScriptString(), fontSize);
				templateHTML.insert(matcher.end(), String.format("<script>%s</script>", fragment));
			}
		}
	}

    public int addHighlightString(String string, int color) {
		return addHighlightString(string, color, -1);
    }

    /**
     * An occurrence of -1 wraps every match; any other value wraps only that zero-based match.
     */
    public int addHighlightString(String string, int color, int occurrence) {
		ArrayList highlights = highlights();
		if (highlights == null) {
			highlights = new ArrayList();
			setHighlights(highlights);
		}
		// Ids start at 1 and follow list length, so they start again at 1 after the list is
		// cleared on load.
		int idNumber = highlights.size()+1;
		highlights.add(new Highlight().initWithString(string, color, occurrence, idNumber));
		registerHighlightingEvents();
		return idNumber;
	}

	// Wraps the matches of each pending highlight in mark tags and appends a stylesheet for their colours
	public void addHighlightingOnLoad(final StringBuilder prerawbuffer) {

		Dictionary highlightColors = new Dictionary();
		ArrayList highlights = highlights();

		if (highlights != null && highlights.size() != 0) {

			final int highlightsCount = highlights.size();

			for (int hlc=0; hlc<highlightsCount; hlc++) {
				Highlight highlight = (Highlight)highlights.get(hlc);
				int idNumber = highlight.idNumber();

				String cssColor = highlight.cssColor();
				int cssColorID;

				// A colour already recorded in this pass reuses its stored id; otherwise the id is
				// the colour string's identity hash.
				if (highlightColors.objectForKey(cssColor) == null) {
					cssColorID = System.identityHashCode(cssColor);
				} else {
					cssColorID = (Integer)highlightColors.objectForKey(cssColor);
				}

				// For example, id 0x1A2B gives the class kgHLC00001A2B.
				String colorClassName = String.format("kgHLC%08X",cssColorID);

				// The searcher scans a copy of the buffer taken now, so its offsets ignore tags
				// added earlier; the accumulator shifts them while this highlight's tags are
				// added.
				MarkupSearcher searcher = (MarkupSearcher)new MarkupSearcher().initWithNeedle(highlight.string(), prerawbuffer.toString());

				int targetID = highlight.occurrence();
				int x=0;
				int[] accumulator = new int[]{0};
				ArrayList offsets;

				while ((offsets = searcher.nextMatch()) != null) {
					// x counts every match. With -1 each match is wrapped and tagged with its
					// index; with a target only match x == target is wrapped, tagged 0, and the
					// search stops.
					if ((x == targetID) || (targetID == -1)) {
						int inlineOff = (targetID == -1)?x:0;

						// For example, highlight 2 with all matches gives its third match
						// kgHLID2-2 plus the colour class; focusHighlight builds the same kgHLID
						// name.
						String wrapperString = StringUtils.machineFormat("kgHLID%d-%d %s",idNumber,inlineOff,colorClassName);

						insertHighlightMarkers(prerawbuffer, offsets, wrapperString, accumulator);

						if (targetID != -1) break;
					}
					x++;
				}

				// A colour enters the stylesheet only if at least one tag for it was inserted.
				if (accumulator[0] != 0) {
					highlightColors.setObject(cssColorID, cssColor);
				}
			}

			// The style block goes before the last closing html tag; without one, no stylesheet is
			// added.
			int indexOfClosingHTML = prerawbuffer.lastIndexOf("</html>");

			if (indexOfClosingHTML != -1) {
				StringBuilder stylesheet = new StringBuilder();
				stylesheet.append("<style>");

				for (Object cssColor : highlightColors.allKeys()) {
					int colorIDInt = (Integer)highlightColors.objectForKey(cssColor);
					String classIDString = String.format("kgHLC%08X",colorIDInt);
					// Rules apply only under body.kgHighlightsEnabled, so marks show no colour
					// until enableHighlightingAfterSnapshot adds that class.
					String textLine = String.format("body.kgHighlightsEnabled mark.%s { background-color:%s; }", classIDString, cssColor);
					stylesheet.append(textLine);
				}

				stylesheet.append("</style>");

				prerawbuffer.insert(indexOfClosingHTML, stylesheet);
			}
		}

		// Cleared even when nothing matched, so highlights apply to one load only.
		setHighlights(null);
	}

	public void cycleFontSizeFrom(float start, float end, float interval) {
		cycleFontSizeFrom(start, end, interval, false);
	}

    public void cycleFontSizeFrom(float start, float end, float interval, boolean cycle) {
		float currentFontSize = fontSize();
		// An unset size counts as start.
		if (currentFontSize == 0) currentFontSize = start;

		float nextFontSize = currentFontSize+interval;
		// Example: start 0.8, end 1.4, step 0.2, current 1.4 gives 1.6, above end, so it becomes
		// start 0.8 when cycle is false or end 1.4 when cycle is true; a negative step below start
		// goes the other way.
		if (nextFontSize < start) nextFontSize = cycle?start:end;
		if (nextFontSize > end) nextFontSize = cycle?end:start;

		setFontSize(nextFontSize);
	}

	@Override
	public void destroy() {
		super.destroy();
		// Each action is removed only if its flag shows it was added.
		if (registeredImageViewingEvents) removeActionForControlEvents(this, "enableImageViewingForWebView", 16777216);
		if (registeredFontSizeEvents) removeActionForControlEvents(this, "setFontSizeOnLoad", 12582912);
		if (registeredHighlightingEvents) removeActionForControlEvents(this, "addHighlightingOnLoad", 4194304);
		if (registeredHighlightingEvents) removeActionForControlEvents(this, "enableHighlightingAfterSnapshot", 33554432);
	}

	public void enableHighlightingAfterSnapshot(WebView webView) {

			String script =
				"var bodyClass = document.body.getAttribute('class');"
					+ "document.body.setAttribute('class',bodyClass+' kgHighlightsEnabled');";

			evaluateScript(script, null);
    }

    public void focusHighlight(final int color, final int idNumber, final int off, final boolean changePages) {
		// off must match the tag written on load: 0 for a highlight on one occurrence, the match
		// index for an all-match highlight.
		final String classIDString = String.format(Locale.US,"kgHLID%d-%d",idNumber,off);

		// Clears inline style on every mark, then paints the chosen marks with the transparent
		// form of the colour.
		String highlightScript =
						"var oldmarks = document.getElementsByTagName('mark');" +
						"for (i = 0; i < oldmarks.length; i++) {" +
								"oldmarks[i].setAttribute('style','');" +
								"}" +
								"var newmarks = document.getElementsByClassName('%s');" +
								"for (i = 0; i < newmarks.length; i++) {" +
								"newmarks[i].setAttribute('style','background-color:%s;');" +
								"}";

		highlightScript = String.format(Locale.US,highlightScript,
						classIDString,
						Highlight.transparentCssColorFromColor(color));

		// The scripts are chained through callbacks, so each runs only after the previous one has
		// finished.
		evaluateScript(highlightScript, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {

				if (currentPageView != null) {

					// Takes the middle element of the chosen marks and returns its document
					// position as the string left,top.
					String locationScript =
									"var els = document.getElementsByClassName('%s');" +
									"var el = els[Math.floor((els.length-1)/2)];" +
									"var rect = el.getBoundingClientRect();" +
									"var left = rect.left + document.body.scrollLeft;" +
									"var KGtop = rect.top + document.body.scrollTop;" +
									"left + ',' + KGtop";

					String locationScriptFormatted = String.format(Locale.US,locationScript, classIDString);

					evaluateScript(locationScriptFormatted, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							if (currentPageView != null) {

								ArrayList locationStrings = StringUtils.componentsSeparatedByString(value,",");
								Point location = new Point(-1,-1);

								// Anything other than exactly two parts leaves the view where it
								// is.
								if (locationStrings != null && locationStrings.size() == 2) {
									location.x = StringUtils.stringFloatValue((String)locationStrings.get(0));
									location.y = StringUtils.stringFloatValue((String)locationStrings.get(1));

									if (location.x != -1) {
										// Pane offset is floor(x / width); for example, width 768
										// and x 1600 give 2, so it moves two panes past
										// pageNumber().
										int xDelta = (int)Math.floor(location.x/getWidth());
										int onPage = pageNumber();
										if (xDelta != 0) {
											setPaneNumber(onPage+xDelta, changePages);
										}
									}

									if (isScrollEnabled()) {
										// Half the visible height in content units, so the mark
										// ends up near mid-screen instead of at the top.
										int yOffset = (int)(getHeight()/ mainWebView.getScale()/2);

										String scrollScript =
														"var els = document.getElementsByClassName('%s');" +
														"var el = els[Math.floor((els.length-1)/2)];" +
														"var rect = el.getBoundingClientRect();" +
														"var KGtop = rect.top + document.body.scrollTop;" +
														"KGtop -= %d;" +
														"if (KGtop > 0) window.scrollTo(document.body.scrollLeft, KGtop);";

										scrollScript = String.format(Locale.US,scrollScript,classIDString,yOffset);

										evaluateScript(scrollScript, null);
									}
								}
							}
						}
					});
				}
			}
		});
    }

	public float fontSize() {
		return fontSize;
	}

	public String fontSizeScriptString() {
		// The default script sets the root font size as a percentage of the factor.
		return (fontSizeScriptString != null)?fontSizeScriptString:"document.documentElement.style.fontSize = (%f*100) + '%%';";
	}

	public ArrayList highlights() {
		return highlights;
	}

	public void initFontSizeFromUserDefaults() {
		UserDefaults defaults = new UserDefaults();
		float fontSize = defaults.floatForKey("fontSize");
		// A stored 0 (never saved) falls back to 1.0, that is 100%.
		if (fontSize == 0) fontSize = 1.0f;

		setFontSize(fontSize);
	}

    /**
     * Each offset is an int pair, start and end, in the unmodified text; accumulator holds the
     * characters added so far and is shared with the caller. For example, range [10,15] with a
     * 30-character lead tag and accumulator 0 puts the lead tag at 10 and the close tag at 45,
     * leaving the accumulator at 37.
     */
    public void insertHighlightMarkers(StringBuilder bufferText, ArrayList offsets, String className, int[] accumulator) {
		String leadTag = String.format("<mark class='%s'>", className);
		String closeTag = "</mark>";

		final int leadTagLen = leadTag.length();
		final int closeTagLen = closeTag.length();

		final int offsetCount = offsets.size();

		for (int x = 0; x<offsetCount; x++) {
			int[] range = (int[])offsets.get(x);

			bufferText.insert(range[0]+accumulator[0],leadTag);

			accumulator[0]+=leadTagLen;

			bufferText.insert(range[1]+accumulator[0],closeTag);

			accumulator[0]+=closeTagLen;
		}
	}

	public boolean isImageViewingEnabled() {
		return imageViewing;
	}

	public boolean monitorPageUpdates() {
		return internalMonitorPageUpdates;
	}

	public void refreshAllPagesWithOptions(int options) {

		// 0 means both bits, 3.
		if (options == 0) options = 3;

		if (imageStore() != null && ((options & 2) != 0)) {
			imageStore().removeAllImages();
		}

		final boolean snapshot = ((options & 2) != 0);

		// The snapshotter is paused before the reload and resumed only when a data source exists.
		if (snapshot) pauseSnapshotter();

		if (dataSource() != null) {

			refreshMainWebViewWithOptions(options);

			if (snapshot) runSnapshotter();
		}
	}

	public void refreshPageNumber(int pageNumber, int options) {

		if (options == 0) options = 3;

		if ((options & 2)!=0) {
			imageStore().removeImagesForPageNumber(pageNumber);
		}

		final boolean snapshot = ((options & 2)!=0);

		if (snapshot) pauseSnapshotter();

		if (dataSource() != null) {
			// Only the page shown in the main web view is reloaded; other pages lose only their
			// cached images.
			if (pageNumber == pageNumber()) {
				refreshMainWebViewWithOptions(options);
			}
			if (snapshot) runSnapshotter();
		}
	}

	public void registerHighlightingEvents() {
		if (!registeredHighlightingEvents) {
			addActionForControlEvents(this,
					"addHighlightingOnLoad",
					4194304);

			addActionForControlEvents(this,
					"enableHighlightingAfterSnapshot",
					33554432);
			registeredHighlightingEvents = true;
		}
	}

	public void saveFontSizeToUserDefaults() {
        UserDefaults defaults = new UserDefaults();
        defaults.setFloat(fontSize(), "fontSize");
        defaults.synchronize();
	}

	public void setFontSize(float fontSize) {
		// Only a real change updates the live page and refreshes with option 2, dropping the
		// cached images made at the old size.
		if (fontSize != fontSize()) {
			this.fontSize = fontSize;

			WebView webView = (WebView)currentPageView();

			if (webView != null && !isWebViewHidden(webView)) {
				setFontSize(fontSize, webView);
			}

			refreshAllPagesWithOptions(2);
		}

		// The load hook is registered for any nonzero size, even an unchanged one.
		if (fontSize != 0.0) registerFontSizeLoadEvent();
	}

	public void setFontSizeScriptString(String string) {
		this.fontSizeScriptString = string;
	}

	public void setHighlights(ArrayList highlights) {
		// Compares references, not contents.
		if (highlights() != highlights) {
			this.highlights = highlights;
		}
	}

	public void setImageViewingEnabled(boolean imageViewing) {
		if (imageViewing != this.imageViewing) {
			this.imageViewing = imageViewing;

			if (imageViewing) {
				if (!registeredImageViewingEvents) {
					addActionForControlEvents(this,
							"enableImageViewingForWebView",
							16777216);
					registeredImageViewingEvents = true;
				}

				View webView = currentPageView();
				// The current page may already be loaded, so the figure script is applied to it
				// now.
				if (webView != null && WebView.class.isAssignableFrom(webView.getClass())) enableImageViewingForWebView((WebView)webView);
			}
		}
	}

	public void setMonitorPageUpdates(boolean monitor) {
		// The observer is added or removed only when the state changes, so repeated calls do not
		// register it twice.
		if (monitorPageUpdates() != monitor) {
			if (monitor) {
				internalMonitorPageUpdates = true;
				NotificationCenter.addObserver(this, "pageUpdateNotification", Document.PageUpdateNotification, null);
			} else {
				internalMonitorPageUpdates = false;
				NotificationCenter.removeObserver(this, Document.PageUpdateNotification, null);
			}
		}
	}
}
