/*
 * Provides a search widget: a one-line text field with a search icon, previous and next buttons, a
 * result list and a busy indicator. Typing is debounced into searchBarTextDidChange, which only
 * resets things when the field is empty. Pressing the keyboard's search action or calling
 * searchText runs searchBarSearchButtonClicked, which builds a Search, fires control event 2, and
 * then either loads up to 50 results into the list (now, or once the search reports "isReady") or
 * steps straight to the first result when no list is shown. Row taps and the buttons share
 * selectedPath, currentResult and searchResults, and each selection fires event 2 again.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.SearchResult;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/**
 * Serves as both data source and delegate of its own result TableView, and forwards Control
 * listener calls to an EventManager.
 */
public class SearchControl extends AbsoluteLayout implements TableView.DataSource, TableView.Delegate, Control
{
	/**
	 * Lets callers supply their own Search; when searchFactory is null,
	 * searchBarSearchButtonClicked builds a plain Search from the term and data source.
	 */
	public interface SearchFactory
	{
		public Search buildSearch(String searchTerm, DocumentDataSource dataSource);
	}

	@Override
	public void addActionForControlEvents(Object target, String selector, int controlEvents)
	{
		eventManager.addActionForControlEvents(target, selector, controlEvents);
	}

	boolean canShowTitles()
	{
		return canShowTitles;
	}

	/**
	 * Highlights go first, and the "isReady" observer is detached so that a search still running
	 * cannot later call observeValueForKeyPath and fill the list with stale results.
	 */
	protected void clearCurrentSearch()
	{
		if (currentSearch != null) {
			currentSearch.clearHighlights();
			
			// The observer is only registered when the search was not ready at start, so removal
			// is tied to this flag.
			if (isWaitingForCurrentSearch) {
				currentSearch.removeObserver(this, "isReady");
				isWaitingForCurrentSearch = false;
			}
		}
		setCurrentSearch(null);
		setCurrentResult(null);
		setSearchResults(null);
	}

	public SearchResult currentResult()
	{
		return currentResult;
	}

	Search currentSearch()
	{
		return currentSearch;
	}

	public DocumentDataSource dataSource()
	{
		return dataSource;
	}

	public Integer getActiveHighlightColor()
	{
		return activeHighlightColor;
	}

	public Integer getHighlightColor()
	{
		return highlightColor;
	}

	/**
	 * Called by every constructor. The two labels built here are never added to the view; they act
	 * as style templates that createLabelFromTemplate copies into each result cell. Font sizes are
	 * 14 scaled by screen density.
	 */
	void initControl()
	{
		showPageTitles = true;
		showSearchBar = true;
		showNavigationButtons = true;
		showResultList = true;
		selectedResultBackgroundColor = Color.GRAY;
		
		setTitleLabel(new Label(getContext()));
		titleLabel().setEllipsize(TextUtils.TruncateAt.END);
		titleLabel().setMaxLines(1);
		titleLabel().setTextColor(Color.BLACK);
		titleLabel().setFont(new Font(Typeface.DEFAULT_BOLD, 14 * ViewUtils.screenDensity()));
		titleLabel().setBackgroundColor(Color.TRANSPARENT);
		
		setResultLabel(new Label(getContext()));
		resultLabel().setTextColor(Color.BLACK);
		resultLabel().setFont(new Font(Typeface.DEFAULT, 14 * ViewUtils.screenDensity()));
		resultLabel().setBackgroundColor(Color.TRANSPARENT);
		resultLabel().setMaxLines(2);
		resultLabel().setEllipsize(TextUtils.TruncateAt.END);

		searchBar = new EditText(getContext());
		searchBar.setTypeface(Typeface.DEFAULT);
		searchBar.setTextSize(14);
		searchBar.setSingleLine();
		searchBar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard's search action takes the same path as an explicit search, and returning
		// true consumes it.
		searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	                searchBarSearchButtonClicked(searchBar);
	                return true;
	            }
	            return false;
	        }
	    });
		// Debounces typing: each edit cancels the pending searchBarTextDidChange and schedules a
		// new one, so a burst of keystrokes leads to one call after the last edit.
		searchBar.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				Dispatch.cancelPreviousPerformRequestsWithSelector(SearchControl.this, "searchBarTextDidChange", null);
				Dispatch.performSelectorAfterDelay(SearchControl.this, "searchBarTextDidChange", null, 1);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// Replaces the default of 44 with one text line plus vertical padding. This height also
		// sets the square size of the search icon and of both navigation buttons.
		searchBarHeight = searchBar.getLineHeight() + searchBar.getPaddingTop() + searchBar.getPaddingBottom();
		Drawable searchIcon = DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_menu_search);
		searchIcon.setBounds(0, 0, searchBarHeight, searchBarHeight);
		searchBar.setCompoundDrawables(searchIcon, null, null, null);
		addView(searchBar);
		
		nextButton = new ImageButton(getContext());
        nextButton.setImageDrawable(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_next));
        nextButton.setOnClickListener(new OnClickListener() {
	        @Override
            public void onClick(View v) {
				onNextClick(v);				
            }
        });
        addView(nextButton);
		
		prevButton = new ImageButton(getContext());
        prevButton.setImageDrawable(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_previous));
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				onPrevClick(v);
			}
        });
        addView(prevButton);
        
		updateNextPrevButtonStates();
        
        resultView = new TableView(getContext());
		// These frames are only a starting point, since onLayout sets the result and busy frames
		// again on every layout pass.
		ViewUtils.setViewFrame(resultView, new Rect(borderSize, searchBarHeight, getWidth() - 2 * borderSize, getHeight() - searchBarHeight - borderSize));
		resultView.setDataSource(this);
		resultView.setDelegate(this);
		resultView.setBackgroundColor(Color.WHITE);

		busyView = new ActivityIndicatorView(getContext());
		ViewUtils.setViewFrame(busyView, new Rect(borderSize, searchBarHeight, getWidth() - 2 * borderSize, getHeight() - searchBarHeight - borderSize));
		// resultBackgroundColor is still the int default 0 here; setResultBackgroundColor restyles
		// the busy view later.
		busyView.setBackgroundColor(resultBackgroundColor);
		busyView.setStyleForColor(resultBackgroundColor);
		searchBar.setBackgroundColor(Color.WHITE);
		
		addView(resultView);
		addView(busyView);

		// Hidden until a search is running
		busyView.setVisibility(GONE);

		// The control starts only as tall as the search bar.
		ViewUtils.setViewFrame(this, new Rect(getLeft(), getTop(), getWidth(), searchBarHeight));
	}

	/**
	 * Copies font, colours, shadow, line limits, ellipsizing, rotation, gravity and insets, but
	 * not the text, so each cell gets a fresh label styled like the template.
	 */
	private Label createLabelFromTemplate(Label template)
	{
		Label label = new Label(getContext());
		label.setFont(template.getFont());
		label.setBackgroundColor(ViewUtils.getBackgroundColor(template));
		label.setTextColor(template.getTextColors());
        label.setShadowLayer(template.getShadowRadius(), template.getShadowDx(), template.getShadowDy(), template.getShadowColor());
        label.setMaxLines(template.getMaxLines());
        label.setEllipsize(template.getEllipsize());
		label.setRotation(template.getRotation());
		label.setGravity(template.getGravity());
		label.setEdgeInsets(template.getEdgeInsets());
		return label;
	}

	/**
	 * Does nothing while the search bar is hidden, and tolerates a missing input method service.
	 */
	private void requestKeyboardFocus()
	{
		if (!showSearchBar) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	/**
	 * Hides the soft keyboard after a search or a selection; it is skipped when the bar is hidden.
	 */
	private void resignKeyboardFocus()
	{
		if (!showSearchBar) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
	}

	/**
	 * In list mode, a null selection counts as row 0. Example with 3 results: selectedPath 2
	 * enables prev (2 > 0) and disables next (3 is not < 3), while a null selection disables prev
	 * and enables next.
	 */
	private void updateNextPrevButtonStates()
	{
		ArrayList searchResults = searchResults();
		if (searchResults != null) {
			int sp = (selectedPath() != null ? selectedPath() : 0);
        	prevButton.setEnabled(searchResults.size() > 0 && sp > 0);
        	nextButton.setEnabled(searchResults.size() > 0 && (sp + 1) < searchResults.size());
		}
		else if (!showResultList && currentSearch != null) {
        	prevButton.setEnabled(true);
        	nextButton.setEnabled(true);
		}
		else {
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		}
	}

	/**
	 * Margin in pixels used around the bar, between the buttons, and around the result list.
	 */
	private final int borderSize = 4;
	/**
	 * Overwritten in initControl with the measured height.
	 */
	private int searchBarHeight = 44;

	protected boolean showNavigationButtons;
	private boolean showSearchBar;
	protected boolean showResultList;
	protected int resultBackgroundColor;
	protected int selectedResultBackgroundColor;
	protected Integer highlightColor; 
	protected Integer activeHighlightColor;
	protected boolean showPageTitles;
	
	protected EditText searchBar;
	protected ImageButton prevButton;
	protected ImageButton nextButton;
	protected TableView resultView;
	private Integer selectedPath() { return selectedPath; }
	private void setSelectedPath(Integer selectedPath) { this.selectedPath = selectedPath; }
	/**
	 * Row index into searchResults of the highlighted result, or null when nothing is selected.
	 */
	private Integer selectedPath = null;
	protected ActivityIndicatorView busyView;

	protected DocumentDataSource dataSource;
	protected Search currentSearch;
	protected SearchResult currentResult;
	/**
	 * Null means no list search is active, so the table has no rows. An empty list means a search
	 * ran but nothing is loaded yet, so the table shows one status row.
	 */
	protected ArrayList searchResults;
	protected boolean canShowTitles;
	/**
	 * True only while this control is registered as an "isReady" observer on currentSearch.
	 */
	protected boolean isWaitingForCurrentSearch;
	protected Label titleLabel;
	protected Label resultLabel;
	public SearchFactory searchFactory;
	/**
	 * Copied onto each new Search in searchBarSearchButtonClicked.
	 */
	public int maxResultsPerPage;

	/**
	 * Upper bound on the results pulled from a search in one loadResultList call.
	 */
	protected final static int MAX_RESULTS_TO_LOAD = 50;

	private EventManager eventManager;

	/**
	 * Each constructor creates the event manager before initControl builds the subviews.
	 */
	public SearchControl(Context context)
	{
		super(context);
		eventManager = new EventManager(this);
		initControl();
	}

	public SearchControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		eventManager = new EventManager(this);
		initControl();
	}

	public SearchControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		eventManager = new EventManager(this);
		initControl();
	}

	/**
	 * Requires currentSearch and searchResults to be non-null. It pulls results until the search
	 * returns null or 50 are taken, so with 120 available, 50 are listed. Each search reaches this
	 * once, either directly or through the observer, which removes itself.
	 */
	protected void loadResultList()
	{
		for (int i = 0; i < MAX_RESULTS_TO_LOAD; ++i) {
			SearchResult sr = currentSearch.nextSearchResult();
			if (sr == null) {
				break;
			}
			searchResults().add(sr);
		}

		resultView.reloadData();
		updateNextPrevButtonStates();
		busyView.setVisibility(View.GONE);
	}
	
	/**
	 * Ignores the key path and its arguments and rechecks readiness, then unregisters so the list
	 * loads only once.
	 */
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
	{
		if (currentSearch != null && currentSearch.isReady()) {
			loadResultList();
			
			currentSearch.removeObserver(this, "isReady");
			isWaitingForCurrentSearch = false;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top,  right, bottom);
		
		// This local copy drops to 0 when the bar is hidden, which moves the list up. The buttons
		// still use the field value for their size.
		int searchBarHeight = (showSearchBar ? this.searchBarHeight : 0);
		if (searchBar != null) {
			// Example: width 400, field height 44, border 4 gives 96 reserved for buttons, a
			// 296-wide bar, next at x 352, and prev at x 304.
			int width = showNavigationButtons ? (2 * this.searchBarHeight) + 2 * borderSize : 0;
			ViewUtils.setViewFrame(searchBar, new Rect(borderSize, borderSize, right - left - 2 * borderSize - width, searchBarHeight));
		
			if (showNavigationButtons) {
				ViewUtils.setViewFrame(nextButton, new Rect(right - left - borderSize - this.searchBarHeight, borderSize, this.searchBarHeight, this.searchBarHeight));
				ViewUtils.setViewFrame(prevButton, new Rect(right - left - 2 * borderSize - 2 * this.searchBarHeight, borderSize, this.searchBarHeight, this.searchBarHeight));
			}
		}

		if (resultView != null) {
			// The list starts 2 borders below the bar and fills the rest, leaving one border at
			// the bottom and at each side.
			ViewUtils.setViewFrame(resultView, new Rect(borderSize, searchBarHeight + 2 * borderSize, right - left - 2 * borderSize, bottom - top - searchBarHeight - 3 * borderSize));
		}
		if (busyView != null) {
			ViewUtils.setViewFrame(busyView, new Rect(borderSize, searchBarHeight + 2 * borderSize, right - left - 2 * borderSize, bottom - top - searchBarHeight - 3 * borderSize));
		}
	}
	
	/**
	 * In list mode it selects the next row, clamped to the last one; with no selection it picks
	 * row 0. Example with 3 results: selectedPath 2 stays at 2. Otherwise it asks currentSearch
	 * for its next result, so a search must exist there. Also called with null to jump to the
	 * first result of a new list-less search.
	 */
	void onNextClick(Object sender)
	{
		if (showResultList && searchResults() != null && searchResults().size() > 0) {
			Integer ip = (selectedPath() != null ? Math.min(selectedPath() + 1, searchResults().size() - 1) : 0);
			tableViewDidSelectRowAtIndexPath(resultView, ip);
			resultView.smoothScrollToPosition(ip);
		}
		else if (!showResultList) {
			SearchResult sr = currentSearch.nextSearchResult();
			if (sr != null) {
				setCurrentResult(sr);
				sendActionsForControlEvents(2);
			}
			resignKeyboardFocus();
			updateNextPrevButtonStates();
		}
	}

	/**
	 * Mirrors onNextClick: in list mode the row is clamped at 0 and no selection gives 0;
	 * otherwise the Search steps back.
	 */
	void onPrevClick(Object sender)
	{
		if (showResultList && searchResults() != null && searchResults().size() > 0) {
			Integer ip = (selectedPath() != null && selectedPath() > 0 ? selectedPath() - 1 : 0);
			tableViewDidSelectRowAtIndexPath(resultView, ip);
			resultView.smoothScrollToPosition(ip);
		}
		else if (!showResultList) {
			SearchResult sr = currentSearch.previousSearchResult();
			if (sr != null) {
				setCurrentResult(sr);
				sendActionsForControlEvents(2);
			}
			resignKeyboardFocus();
			updateNextPrevButtonStates();
		}
	}

	public String placeholder()
	{
		return (searchBar().getHint() != null ? searchBar().getHint().toString() : null);
	}

	@Override
	public void removeActionForControlEvents(Object target, String selector, int controlEvents)
	{
		eventManager.removeActionForControlEvents(target, selector, controlEvents);
	}

	public int resultBackgroundColor()
	{
		return resultBackgroundColor;
	}

	public Label resultLabel()
	{
		return resultLabel;
	}

	TableView resultView()
	{
		return resultView;
	}

	EditText searchBar()
	{
		return searchBar;
	}

	/**
	 * The pending text-change call is cancelled so that it cannot run after the new search is
	 * built. The old search is cleared before the new one replaces it, and listeners get event 2
	 * first with an empty result bound to the new search.
	 */
	public void searchBarSearchButtonClicked(EditText searchBar)
	{
		resignKeyboardFocus();

		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "searchBarTextDidChange", null);
		String searchTerm = this.searchBar.getText().toString().trim();
		clearCurrentSearch();
		if (searchFactory != null) {
			setCurrentSearch(searchFactory.buildSearch(searchTerm, dataSource));
		}
		else {
			setCurrentSearch((Search) (new Search().initWithSearchTerm(searchTerm, dataSource)));
		}
		currentSearch().maxResultsPerPage = maxResultsPerPage;
		setCurrentResult((SearchResult) new SearchResult().initWithSearch(currentSearch()));
		currentResult().setEmptyResult(true);
		if (highlightColor != null) {
			currentSearch().setHighlightColor(highlightColor);
		}
		if (activeHighlightColor != null) {
			currentSearch().setActiveHighlightColor(activeHighlightColor);
		}

		sendActionsForControlEvents(2);

		// A fresh empty list makes the table show its status row, and the selection is reset
		// before results arrive.
		if (showResultList) {

			setSearchResults(new ArrayList());
			updateNextPrevButtonStates();
			setSelectedPath(null);
			
			// An empty term loads nothing and shows no busy view, so only the status row appears.
			if (searchTerm.length() != 0) {
				busyView.setVisibility(VISIBLE);

				// A ready search fills the list at once; otherwise the observer path fills it
				// later.
				if (currentSearch().isReady()) {
					loadResultList();
				}
				else {
					currentSearch().addObserver(this, "isReady", 0, null);
					isWaitingForCurrentSearch = true;
				}
			}
		}
		else {
			// Without a list, the first result is fetched right away.
			onNextClick(null);
		}
	}

	protected void searchBarTextDidChange()
	{
		searchBarUpdate(searchBar, searchBar.getText().toString().trim());
	}

	/**
	 * Only an empty term has an effect: it drops the search and empties the list. A non-empty term
	 * waits for an explicit search.
	 */
	protected void searchBarUpdate(EditText searchBar, String searchTerm)
	{
		if (searchTerm.length() == 0) {
			clearCurrentSearch();
			updateNextPrevButtonStates();
			resultView.reloadData();
			setSelectedPath(null);
		}
	}

	ArrayList searchResults() 
	{
		return searchResults;
	}

	public String searchTerm()
	{
		return (currentSearch() != null ? currentSearch().searchTerm() : null);
	}

	/**
	 * setSearchTerm triggers the text watcher, and searchBarSearchButtonClicked then cancels that
	 * scheduled call before running the search.
	 */
	public void searchText(String text)
	{
		setSearchTerm(text);
		searchBarSearchButtonClicked(searchBar);
	}

	public int selectedResultBackgroundColor()
	{
		return selectedResultBackgroundColor;
	}

	/**
	 * Unlike the override below, which always passes this control, this passes a caller-chosen
	 * parameter to listeners.
	 */
	public void sendActionsForControlEvent(int controlEvent, Object param)
	{
		eventManager.sendActionsForControlEvents(controlEvent, param);
	}

	@Override
	public void sendActionsForControlEvents(int controlEvent)
	{
		eventManager.sendActionsForControlEvents(controlEvent, this);
	}

	public void setActiveHighlightColor(Integer newActiveHighlightColor)
	{
		activeHighlightColor = newActiveHighlightColor;
	}

	public void setBackgroundColor(int color)
	{
		super.setBackgroundColor(color);
	}

	public void setButtonImages(Drawable prevButtonImage, Drawable nextButtonImage)
	{
		prevButton.setImageDrawable(prevButtonImage);
		nextButton.setImageDrawable(nextButtonImage);
		invalidate();
	}

	void setCanShowTitles(boolean value)
	{
		canShowTitles = value;
	}

	void setCurrentResult(SearchResult value)
	{
		currentResult = value;
	}

	/**
	 * Assigning the same search does nothing; a replaced search has its highlights cleared first.
	 */
	void setCurrentSearch(Search newCurrentSearch)
	{
		if (currentSearch != newCurrentSearch) {
			if (currentSearch != null) {
				currentSearch.clearHighlights();
			}
			currentSearch = newCurrentSearch;
		}
	}

	/**
	 * A new data source drops the search, text, list and selection. Page titles become possible
	 * only for an extended data source.
	 */
	public void setDataSource(DocumentDataSource newDataSource)
	{
		if (dataSource() != newDataSource) {
			dataSource = newDataSource;
			clearCurrentSearch();
			if (searchBar != null) {
				searchBar.setText("");
			}
			setCanShowTitles(dataSource() instanceof DocumentExtendedDataSource);
			updateNextPrevButtonStates();
			if (resultView != null) {
				resultView.reloadData();
				setSelectedPath(null);
			}
		}
	}

	public void setHighlightColor(Integer newHighlightColor)
	{
		highlightColor = newHighlightColor;
	}

	public void setPlaceholder(String placeholder)
	{
		searchBar().setHint(placeholder);
	}

	/**
	 * Restyles the busy view and the list and redraws rows, but only when the colour actually
	 * changes.
	 */
	public void setResultBackgroundColor(int newResultBackgroundColor)
	{
		if (newResultBackgroundColor != resultBackgroundColor)
		{
			resultBackgroundColor = newResultBackgroundColor;
			busyView.setBackgroundColor(resultBackgroundColor);
			busyView.setStyleForColor(resultBackgroundColor);
			resultView().setBackgroundColor(resultBackgroundColor);
			resultView.reloadData();
		}
	}

	void setResultLabel(Label value)
	{
		resultLabel = value;
	}

	void setResultView(TableView value)
	{
		resultView = value;
	}

	void setSearchBar(EditText value)
	{
		searchBar = value;
	}

	/**
	 * Sized as a square matching the bar height, like the default icon.
	 */
	public void setSearchIconImage(Drawable searchIconImage)
	{
		searchIconImage.setBounds(0, 0, searchBarHeight, searchBarHeight);
		searchBar.setCompoundDrawables(searchIconImage, null, null, null);
		invalidate();
	}

	void setSearchResults(ArrayList value)
	{
		searchResults = value;
	}

	/**
	 * The field is updated first, then an empty or null term clears the current search at once.
	 */
	public void setSearchTerm(String newSearchTerm)
	{
		searchBar.setText(newSearchTerm);
		searchBarUpdate(searchBar, (newSearchTerm != null ? newSearchTerm : "").trim());
	}

	public void setSelectedResultBackgroundColor(int newSelectedResultBackgroundColor)
	{
		selectedResultBackgroundColor = newSelectedResultBackgroundColor;
	}

	public void setShowNavigationButtons(boolean newShowNavigationButtons)
	{
		if (showNavigationButtons != newShowNavigationButtons)
		{
			showNavigationButtons = newShowNavigationButtons;
			nextButton.setVisibility(showNavigationButtons ? VISIBLE : GONE);
        	prevButton.setVisibility(showNavigationButtons ? VISIBLE : GONE);
			invalidate();
			requestLayout();
		}
	}

	public void setShowPageTitles(boolean value)
	{
		showPageTitles = value;
	}

	/**
	 * Only turning the list off changes size: the control shrinks to the bar plus two borders. It
	 * needs layout params to exist.
	 */
	public void setShowResultList(boolean newShowSearchResultList)
	{
		showResultList = newShowSearchResultList;
		if (!showResultList)
		{
			ViewGroup.LayoutParams params = getLayoutParams();
			params.height = searchBarHeight + 2 * borderSize;
			setLayoutParams(params);
			requestLayout();
		}
	}

	public void setShowSearchBar(boolean value)
	{
		if (value != showSearchBar)
		{
			showSearchBar = value;
			searchBar.setVisibility(showSearchBar ? VISIBLE : GONE);
			invalidate();
			requestLayout();
		}
	}

	void setTitleLabel(Label value)
	{
		titleLabel = value;
	}

	/**
	 * Skips the call when the visibility is unchanged.
	 */
	public void setVisibility(int visibility)
	{
		if (getVisibility() != visibility) {
			super.setVisibility(visibility);
		}
	}

	public boolean showNavigationButtons()
	{
		return showNavigationButtons;
	}

	public boolean showPageTitles()
	{
		return showPageTitles;
	}

	public boolean showResultList()
	{
		return showResultList;
	}

	/**
	 * Match ranges form a flat list of start and length pairs. Example: [3, 4, 10, 2] bolds
	 * characters 3 to 7 and 10 to 12. A null snippet gives null, so the cell has no result label.
	 */
	protected SpannableString spannableStringForResult(SearchResult searchResult)
	{
		if (searchResult.snippet() == null) {
			return null;
		}
		SpannableString spannableString = new SpannableString(searchResult.snippet());
		if (searchResult.snippetMatchRanges() != null) {
			for (int i = 0, count = searchResult.snippetMatchRanges().size(); i < count; i += 2) {
				StyleSpan span = new StyleSpan(Typeface.BOLD);
				spannableString.setSpan(span, (Integer)searchResult.snippetMatchRanges().get(i),
					(Integer)searchResult.snippetMatchRanges().get(i) + (Integer)searchResult.snippetMatchRanges().get(i + 1),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}

	/**
	 * With no results this builds the single status row, whose text comes from the search and
	 * whose click does nothing. Otherwise the title is the result's own title or, failing that,
	 * the data source's page title; the cast holds because canShowTitles is only set from an
	 * instanceof check.
	 */
	@Override
	public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath)
	{
		ViewGroup cell = (ViewGroup) resultView.cellWithIdentifier("SearchResultCell");
		SpannableString resultText = null;
		String titleText = null;

		if (searchResults() == null || searchResults().size() == 0) {
			resultText = new SpannableString(currentSearch.status());
			cell.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
		}
		else {
			SearchResult searchResult = (SearchResult) searchResults().get(indexPath);
			resultText = spannableStringForResult(searchResult);
			if (canShowTitles() && showPageTitles()) {
				titleText = (searchResult.title() != null ? searchResult.title() : ((DocumentExtendedDataSource) dataSource()).titleForPageNumber(searchResult.pageNumber()));
			}
		}

		float paddingX = 16;
		float paddingY = 8;
		float width = cell.getWidth() - 2 * paddingX;
		float topY = paddingY;

		if (titleText != null) {
			Label label = createLabelFromTemplate(titleLabel);
			// The height comes from the template's line limit, with 0 treated as 1; for more than
			// one line it is capped at the measured text height.
			float height = titleLabel.getExpectedHeight(titleLabel.getMaxLines() == 0 ? 1 : titleLabel.getMaxLines());
			if (titleLabel.getMaxLines() > 1) {
				height = Math.min(height, StringUtils.stringSizeWithLabel(titleText, titleLabel, new Size(width, 1024)).height);
			}

			label.setText(titleText);
			ViewUtils.addSubview(cell, label, new Rect(paddingX, topY, width, height), 2);
			// A gap of 4 separates the title from the snippet.
			topY += height + 4;
		}

		if (resultText != null) {
			Label label = createLabelFromTemplate(resultLabel);
			float height = resultLabel.getExpectedHeight(resultLabel.getMaxLines() == 0 ? 1 : resultLabel.getMaxLines());
			if (resultLabel.getMaxLines() > 1) {
				height = Math.min(height, StringUtils.stringSizeWithPaint(resultText, resultLabel.getPaint(), new Size(width, 1024)).height);
			}
			label.setText(resultText);
			ViewUtils.addSubview(cell, label, new Rect(paddingX, topY, width, height), 2);
		}

		return cell;
	}

	/**
	 * The new path is stored before the old row is redrawn, so the old row repaints with the
	 * deselected colour. Rows that are off screen have no child view and are skipped. Picking the
	 * status row only updates the path and the buttons.
	 */
	@Override
	public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath)
	{
		Integer oldPath = selectedPath();
		setSelectedPath(indexPath);
		if (oldPath != null) {
			ViewGroup cell = (ViewGroup)tableView.getChildAt(oldPath - tableView.getFirstVisiblePosition());
			if (cell != null) {
				tableViewWillDisplayCell(tableView, cell, oldPath);
			}
		}

		int ip = indexPath;
		if (searchResults() != null) {
			if (ip < searchResults.size()) {
				setCurrentResult((SearchResult)searchResults.get(ip));
				sendActionsForControlEvents(2);
				resignKeyboardFocus();
				ViewGroup cell = (ViewGroup)tableView.getChildAt(selectedPath() - tableView.getFirstVisiblePosition());
				if (cell != null) {
					tableViewWillDisplayCell(tableView, cell, selectedPath());
				}
			}
		}
		updateNextPrevButtonStates();
	}
	
	/**
	 * This must match the layout in tableViewCellForRowAtIndexPath. Example: title 20, snippet 40
	 * gives 8 + 20 + 4 + 40 + 8 = 80. The status row uses the result label's line height with no
	 * padding.
	 */
	@Override
	public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath)
	{
		if (searchResults() == null || searchResults().size() == 0) {
			int maxLines = (resultLabel().getMaxLines() != 0 ? resultLabel().getMaxLines() : 1);
			return resultLabel.getExpectedHeight(maxLines);
		}
		
		float paddingX = 16;
		float paddingY = 8;
		float width = tableView.getWidth() - 2 * paddingX;
		float topY = paddingY;
		float height = 0;
	
		SearchResult searchResult = (SearchResult) searchResults().get(indexPath);
		String titleText = null;
		SpannableString resultText = null;

		if (canShowTitles() && showPageTitles()) {
			titleText = (searchResult.title() != null ? searchResult.title(): ((DocumentExtendedDataSource) dataSource()).titleForPageNumber(searchResult.pageNumber()));
		}
		resultText = spannableStringForResult(searchResult);
		
		if (titleText != null) {
			height = titleLabel.getExpectedHeight(titleLabel.getMaxLines() == 0 ? 1 : titleLabel.getMaxLines());
			if (titleLabel.getMaxLines() > 1) {
				height = Math.min(height, StringUtils.stringSizeWithLabel(titleText, titleLabel, new Size(width, 1024)).height);
			}
			topY += height + 4;
			height = 0;
		}

		if (resultText != null) {
			height = resultLabel.getExpectedHeight(resultLabel.getMaxLines() == 0 ? 1 : resultLabel.getMaxLines());
			if (resultLabel.getMaxLines() > 1) {
				height = Math.min(height, StringUtils.stringSizeWithPaint(resultText, resultLabel.getPaint(), new Size(width, 1024)).height);
			}
		}
		topY += height + paddingY;
		
		return topY;
	}

	/**
	 * A null list gives no rows; an empty list gives one row for the status message.
	 */
	@Override
	public int tableViewNumberOfRowsInSection(TableView tableView, int section)
	{
		if (searchResults == null) {
			return 0;
		}
		return (searchResults.size() == 0 ? 1 : searchResults.size());  // For error message
	}

	/**
	 * The selected row gets selectedResultBackgroundColor and every other row is transparent. Text
	 * colour is derived from that background and applied to each TextView in the cell.
	 */
	@Override
	public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath)
	{
		int deselectedBackgroundColor = Color.TRANSPARENT;
		int backgroundColor = ((selectedPath == null || !selectedPath.equals(indexPath)) ? deselectedBackgroundColor : selectedResultBackgroundColor);
		cell.setBackgroundColor(backgroundColor);

		int textColor = ColorUtils.textColorForBackgroundColor(backgroundColor);
		for (int i = 0; i < cell.getChildCount(); ++i) {
			View child = cell.getChildAt(i);
			if (child instanceof TextView) {
				((TextView)child).setTextColor(textColor);
			}
		}
	}

	/**
	 * Allows every selection as it stands.
	 */
	@Override
	public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath)
	{
		return indexPath;
	}
	
	public Label titleLabel()
	{
		return titleLabel;
	}
}
