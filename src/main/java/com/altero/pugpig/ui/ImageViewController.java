package com.altero.pugpig.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Full-screen pager over the images of one figure or figure group. Image data arrives
 * asynchronously from a script run in the document's web view. Three reused views show the current
 * page and its two neighbours.
 */
public class ImageViewController extends StandardViewController
  implements ScrollViewDelegate, Observable
{
  // declarations
  //
  protected ArrayList<URL> imageURLs;
  /**
   * Kept parallel to imageURLs: index n of each list describes the same page, and entries are only
   * ever added to all three together.
   */
  protected ArrayList<String> captions;
  protected ArrayList<String> copyrights;

  /**
   * Copied from imageURLs.size() by updateNumberOfPages. Until then it stays zero, and viewDidLoad
   * shows the loading indicator instead of the pager.
   */
  protected int numberOfPages;
  /**
   * Zero-based index of the page in view. It is also multiplied by the scroll view width to get
   * the content offset.
   */
  protected int pageNumber;

  protected int backgroundColor;
  protected Label captionLabel;
  protected Label copyrightLabel;
  protected boolean captionOverlaysImage;
  protected boolean showsPositionIndicator;

  protected ScrollView scrollView;
  protected ImageViewInstance leftView;
  protected ImageViewInstance centerView;
  protected ImageViewInstance rightView;
  /**
   * Records whether viewDidLoad has run. When the data arrives earlier, updateNumberOfPages only
   * records the count and waits for viewDidLoad to build the views.
   */
  protected boolean viewHasLoaded = false;
  /**
   * Once set, showImages does nothing. This stops views from being rebuilt after the view
   * hierarchy has been released.
   */
  protected boolean viewHasUnloaded = false;
  protected boolean hasPresentedImages = false;

  protected ActivityIndicatorView loadingView;

  /**
   * While true, positionViewsForPage does not rotate the views between slots, and scroll events
   * are ignored.
   */
  protected boolean rotating;
  /**
   * Guards dismissAction so that dismissViewController runs at most once, however many dismiss
   * gestures arrive.
   */
  protected boolean dismissing;

  // implementation
  //
  // retrieve and process the information on the images for the current figure, or figure group
  // note that this is forgiving of mistakes in the formatting of the info string returned
  // from the JavaScript side, trying to produce a correct set of image info from whatever it is
  // handed, and failing silently if it is unable to get it right
  // the info string holds four attributes per image (figure ID, URL, caption, copyright), all
  // delimited by the zero width space character
  //
  private void addImagesFromFigureData(String figureID, String figureData)
  {
    String[] pageEntries;
    URL pageURL;

    if (figureData != null)
    {
      // the string may or may not arrive wrapped in double quotes, so strip them off if present
      //
      if (figureData.startsWith("\"") && figureData.endsWith("\""))
      {
        // A string of length 1 that is just a quote also passes this test. substring(1, 0) would
        // then throw, so input like that must not reach here.
        figureData = figureData.substring(1, figureData.length() - 1);
      }
      if (figureData.startsWith("\u200b") && figureData.endsWith("\u200b"))
      {
        figureData = figureData.substring(1, figureData.length() - 1);
      }

      // splitting a string that ends in the separator character drops the trailing empty element,
      // so pad it out first
      //
      if (figureData.endsWith("\u200b"))
      {
        figureData += " ";
      }

      // break the string into page entries figure ID, URL, caption, and copyright (in that order)
      // entries need to be an exact multiple of four for this to have worked
      //
      pageEntries = figureData.split("\u200b");
      // A field count that is not a multiple of four means a field held a stray separator. The
      // whole set is then ignored, and the pages-ready task is never posted.
      if (pageEntries.length % 4 == 0)
      {
        for (int i = 0; i < pageEntries.length; i += 4)
        {
          // the entry whose ID matches the original figure ID is used as the starting page when
          // opened in the image viewer
          //
          pageURL = (pageEntries[i + 1].length() != 0) ? URLUtils.URLWithString(pageEntries[i + 1]) : null;
          if (pageURL != null)
          {
            if (pageEntries[i].equals(figureID))
            {
              // Set before the add, so the value is this entry's index in the list. If several
              // entries share the ID, the last one wins.
              pageNumber = imageURLs.size();
            }

            imageURLs.add(pageURL);

            // captions and copyrights are added in the order they appear, unescaped and trimmed
            //
            captions.add(StringUtils.stringWithNativeUnescapedString(pageEntries[i + 2]).trim());
            copyrights.add(StringUtils.stringWithNativeUnescapedString(pageEntries[i + 3]).trim());
          }
        }

        // update the UI on the main thread
        //
        new Handler(Looper.getMainLooper()).post(new PagesReadyRunnable(this));
      }
    }
  }

  private void updateNumberOfPages()
  {
    // Calling showImages again rebuilds the scroll view and all three page views from scratch.
    numberOfPages = imageURLs.size();
    if (viewHasLoaded)
    {
      showImages();
    }
  }

  private void scrollToCurrentPage()
  {
    if (scrollView != null)
    {
      // The content size depends on numberOfPages and the view size, so it is set before the
      // offset. Otherwise the offset could fall outside the scrollable range.
      layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));
      scrollView.setContentOffset(new Point(pageNumber * scrollView.getWidth(), 0), false);
    }
  }

  private void initControllerDefaults()
  {
    imageURLs = new ArrayList<>(32);
    captions = new ArrayList<>(32);
    copyrights = new ArrayList<>(32);

    // default label styles, with the caption overlaid on the image
    //
    setCaptionLabel(new Label(getContext()));
    captionLabel.setFont(new Font("Georgia", android.graphics.Typeface.ITALIC, 16 * ViewUtils.screenDensity()));
    // Alpha 0xBF on black gives a translucent backing. setCaptionOverlaysImage below sets the same
    // value again.
    captionLabel.setBackgroundColor(0xBF << 24);
    captionLabel.setTextColor(Color.WHITE);
    // Zero means no line limit. The caption-tap toggle in ImageViewInstance only works when this
    // is greater than zero.
    captionLabel.setMaxLines(0);
    captionLabel.setEllipsize(TextUtils.TruncateAt.END);

    setCopyrightLabel(new Label(getContext()));
    copyrightLabel.setFont(new Font("Helvetica", android.graphics.Typeface.NORMAL, 12 * ViewUtils.screenDensity()));
    copyrightLabel.setBackgroundColor(Color.TRANSPARENT);
    copyrightLabel.setTextColor(Color.WHITE);
    copyrightLabel.setShadowLayer(1f, 1f, 1f, Color.BLACK);
    copyrightLabel.setMaxLines(1);
    copyrightLabel.setEllipsize(TextUtils.TruncateAt.END);
    // Turned 90 degrees so the text runs along the image's right edge. positionLabels sizes its
    // frame with width and height swapped.
    copyrightLabel.setRotation(90f);

    setCaptionEdgeInsets(new EdgeInsets(10, 10, 10, 10));
    setCopyrightEdgeInsets(new EdgeInsets(5, 10, 5, 10));
    setCaptionOverlaysImage(true);
    // 0xFF << 24 is opaque black.
    setBackgroundColor(0xFF << 24);
    setShowsPositionIndicator(true);
  }

  private void layoutToFrame(Rect frame)
  {
    if (scrollView != null)
    {
      // All pages sit side by side in one row, so the content width is the page width times
      // numberOfPages.
      scrollView.setContentSize(new Size(frame.size.width * numberOfPages, frame.size.height));

      // Resetting every view's page forces positionView to reload and reframe each one for the new
      // size.
      leftView.setPageNumber(-1);
      centerView.setPageNumber(-1);
      rightView.setPageNumber(-1);
      positionViewsForPage(pageNumber);
    }
  }

  private void positionView(ImageViewInstance aView, int aPageNumber)
  {
    Rect frame;

    // if we have a page number that is in range...
    //
    if (aPageNumber >= 0 && aPageNumber < numberOfPages)
    {
      // When the view already holds this page, the reload is skipped. Only refresh runs, unless
      // the image is missing.
      if (aView.pageNumber() != aPageNumber)
      {
        // load the page's caption, copyright and image into the view
        //
        aView.setPageNumber(aPageNumber);
        aView.setCaption(captions.get(aPageNumber));
        aView.setCopyright(copyrights.get(aPageNumber));
        // The image is read and decoded on a background thread, capped to the scroll view's size,
        // and set on the main thread if the view still holds this page.
        final ImageViewInstance view = aView;
        final int page = aPageNumber;
        final URL imageURL = imageURLs.get(aPageNumber);
        final int height = scrollView.getHeight(), width = scrollView.getWidth();
        new Thread(new Runnable()
        {
          public void run()
          {
            final Bitmap image = BitmapUtils.decodeByteArrayWithSizeLimit(DataUtils.dataWithContentsOfURL(imageURL), height, width);
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
              public void run()
              {
                if (view.pageNumber() == page)
                {
                  view.setImage(image);
                  view.refresh();
                }
              }
            });
          }
        }).start();

        // position the view for it to be shown
        frame = new Rect(scrollView.getLeft(), scrollView.getTop(),
              scrollView.getWidth(), scrollView.getHeight());
        // Each page is offset by one full page width, matching the content size set in
        // layoutToFrame.
        frame.origin.x += aPageNumber * frame.size.width;
        ViewUtils.setViewFrame(aView, frame);
      }
      // already showing this page but without an image, leave it alone
      else if (aView.image() == null)
      {
        return;
      }

      // and refresh the view's layout and content
      //
      aView.refresh();
    }

    // not in range, hide the panel for this view
    else
    {
      aView.setVisibility(View.GONE);
    }
  }

  private void positionViewsForPage(int pageNumber)
  {
    if (!rotating)
    {
      // move any view already showing one of the three target pages into the slot for that page,
      // so the gallery always pages between three reused views
      //
      ImageViewInstance[] views = new ImageViewInstance[] { leftView, centerView, rightView };
      for (int i = 0; i < views.length; i++)
      {
        // Slot 0 wants page-1, slot 1 wants pageNumber, and slot 2 wants page+1. A view already
        // showing a wanted page is moved to that slot, so it is not decoded again.
        int targetIndex = pageNumber + (i - 1);
        ImageViewInstance target = views[i];

        // swap in the view whose page number matches this slot, if there is one
        //
        for (int j = 0; j < views.length; j++)
        {
          ImageViewInstance replacement = views[j];
          if (i != j && replacement.pageNumber() == targetIndex)
          {
            views[i] = replacement;
            views[j] = target;
            break;
          }
        }
      }
      leftView = views[0];
      centerView = views[1];
      rightView = views[2];
    }

    // once the images have been presented the first time, the background is made transparent
    //
    positionView(centerView, pageNumber);
    positionView(leftView, pageNumber - 1);
    positionView(rightView, pageNumber + 1);

    if (!hasPresentedImages)
    {
      view().setBackgroundColor(Color.TRANSPARENT);
      hasPresentedImages = true;
    }
  }

  private void setCaptionLabel(Label label)
  {
    captionLabel = label;
  }

  private void setCopyrightLabel(Label label)
  {
    copyrightLabel = label;
  }

  private void showImages()
  {
    if (!viewHasUnloaded)
    {
      // Removes the loading indicator and any older scroll view before new ones are built.
      view().removeAllViews();

      loadingView = null;

      scrollView = new ScrollView(getContext());
      scrollView.setLayoutParams(new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      scrollView.setHorizontalScrollBarEnabled(false);
      scrollView.setVerticalScrollBarEnabled(false);
      scrollView.setPagingEnabled(true);
      scrollView.setDelegate(this);

      // Each view captures numberOfPages at creation. This is why a change in the page count calls
      // for a full rebuild.
      leftView = new ImageViewInstance(getContext()).initWithController(this, numberOfPages);
      centerView = new ImageViewInstance(getContext()).initWithController(this, numberOfPages);
      rightView = new ImageViewInstance(getContext()).initWithController(this, numberOfPages);

      view().addView(scrollView);
      scrollView.addView(leftView);
      scrollView.addView(centerView);
      scrollView.addView(rightView);
    }
  }

  @Override
  public void addObserver(Object observer, String keyPath, int options, Object context)
  {
    observationManager.addObserver(observer, keyPath, options, context);
  }

  public void receiveFigureData(String figureID, String figureData)
  {
    addImagesFromFigureData(figureID, figureData);
  }

  public int backgroundColor() { return backgroundColor; }

  public EdgeInsets captionEdgeInsets() { return captionLabel.getEdgeInsets(); }

  public String captionForPageNumber(int aPageNumber) { return captions.get(aPageNumber); }
  public Label captionLabel() { return captionLabel; }
  public boolean captionOverlaysImage() { return captionOverlaysImage; }

  public EdgeInsets copyrightEdgeInsets() { return copyrightLabel.getEdgeInsets(); }

  public Label copyrightLabel() { return copyrightLabel; }

  public void refreshPages()
  {
    updateNumberOfPages();
  }

  @Override
  public void didChangeValueForKey(String keyPath)
  {
    observationManager.didChangeValueForKey(keyPath);
  }

  @Override
  public void didReceiveMemoryWarning()
  {
    super.didReceiveMemoryWarning();
  }

  @Override
  public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation)
  {
    if (scrollView != null)
    {
      layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));
      scrollView.setContentOffset(new Point(pageNumber * scrollView.getWidth(), 0), false);
    }
    rotating = false;
  }

  void dismissAction()
  {
    if (!dismissing)
    {
      dismissing = true;
      dismissViewController();
    }
  }

  public void restoreScrollPosition()
  {
    scrollToCurrentPage();
  }

  public Object initWithPagedDocControl(PagedDocControl aPagedDocControl, String aFigureId)
  {
    initControllerDefaults();
    if (aPagedDocControl != null && aPagedDocControl.mainWebView != null)
    {
      // ask the control for the figure info, which the callback processes when ready
      // the slightly convoluted script is because we need to pull all figures in an image group
      // into the viewer - the group ID is retrieved from the initial figure ID and, if present, used
      // to re-query for all figures in that group
      //
      aPagedDocControl.mainWebView.evaluateJavaScriptFromString(String.format(Locale.US,
          "(function () {" +
              "  var clickedFigure = document.getElementById('%s');\n" +
              "  if (clickedFigure) {\n" +
              "    var figInfo = [];\n" +
              "    var figures = [ clickedFigure ];\n" +
              "    var groupId = clickedFigure.getAttribute('data-image-group');\n" +
              "    if (groupId != null && groupId.length != 0) {\n" +
              "      figures = document.querySelectorAll('figure[data-image-group=\\'' + groupId + '\\']');\n" +
              "    }\n" +
              "    for (var i = 0; i < figures.length; i++) {\n" +
              "      var f = figures[i];\n" +
              "      figInfo.push((f.id == null ? '' : f.id).replace(/\\u200B/gi, ' '));\n" +
              "      var ie = f.getElementsByTagName('img');\n" +
              "      figInfo.push((ie.length ? ie[0].src : '').replace(/\\u200B/gi, ' '));\n" +
              "      var ce = f.getElementsByTagName('figcaption');\n" +
              "      figInfo.push((ce.length ? ce[0].textContent : '').replace(/\\u200B/gi, ' '));\n" +
              "      var re = f.getElementsByClassName('copyright');\n" +
              "      figInfo.push((re.length ? re[0].textContent : '').replace(/\\u200B/gi, ' '));\n" +
              "    }" +
              "    return '\\u200B' + figInfo.join('\\u200B') + '\\u200B';" +
              "  }" +
              "  return null;" +
              "}())", aFigureId), new FigureInfoCallback(this, aFigureId));
    }

    return this;
  }

  public int numberOfPages() { return numberOfPages; }

  // menu callback
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      // handle home
      dismissViewController();
    }
    return true;
  }

  public int  pageNumber() { return pageNumber; }

  @Override
  public void removeObserver(Object observer, String keyPath)
  {
    observationManager.removeObserver(observer, keyPath);
  }

  @Override
  public void scrollViewDidEndDecelerating(ScrollView sender)
  {

  }

  @Override
  public void scrollViewDidEndDragging(ScrollView sender, boolean willDecelerate)
  {

  }

  @Override
  public void scrollViewDidScroll(ScrollView sender)
  {
    if (!rotating)
    {
      // Rounding picks the page that is more than half in view. Example: offset 1500 on a width of
      // 1000 gives page 2.
      int pageNumber = Math.round(scrollView.contentOffset().x / scrollView.getWidth());
      setPageNumber(pageNumber);
      positionViewsForPage(pageNumber);
    }
  }

  @Override
  public void scrollViewWillBeginDecelerating(ScrollView sender)
  {

  }

  @Override
  public void scrollViewWillBeginDragging(ScrollView sender)
  {

  }

  public void setBackgroundColor(int backgroundColor)
  {
    this.backgroundColor = backgroundColor;
  }

  public void setCaptionEdgeInsets(EdgeInsets edgeInsetsForCaption)
  {
    captionLabel.setEdgeInsets(edgeInsetsForCaption);
  }

  public void setCaptionOverlaysImage(boolean captionOverlaysImage)
  {
    this.captionOverlaysImage = captionOverlaysImage;
    // 0xBF gives a translucent caption over the image, and 0xFF an opaque bar below it.
    captionLabel.setBackgroundColor(captionOverlaysImage ? (0xBF << 24) : (0xFF << 24));
  }

  public void setCopyrightEdgeInsets(EdgeInsets edgeInsetsForCopyright)
  {
    copyrightLabel.setEdgeInsets(edgeInsetsForCopyright);
  }

  public void setPageNumber(int pageNumber)
  {
    // Observers are notified only when the value actually changes.
    if (this.pageNumber != pageNumber)
    {
      willChangeValueForKey("pageNumber");
      this.pageNumber = pageNumber;
      didChangeValueForKey("pageNumber");
    }
  }

  public void setShowsPositionIndicator(boolean showsPositionIndicator)
  {
    this.showsPositionIndicator = showsPositionIndicator;
  }

  void setTouchesEnabled(boolean touchesEnabled)
  {
    // Throws if the view has not been shown yet or has been unloaded, because scrollView is then
    // null.
    scrollView.interceptTouches = touchesEnabled;
  }

  public boolean showsPositionIndicator() { return showsPositionIndicator; }

  boolean touchesEnabled() { return scrollView.interceptTouches; }

  public URL urlForPageNumber(int aPageNumber) { return imageURLs.get(aPageNumber); }

  @Override
  public void viewDidAppear()
  {
    super.viewDidAppear();
    rotating = false;
  }

  @Override
  public void viewDidLoad()
  {
    super.viewDidLoad();

    view().setBackgroundColor(backgroundColor);
    if (numberOfPages > 0)
    {
      showImages();
    }
    else
    {
      loadingView = new ActivityIndicatorView(getContext());
      loadingView.setBackgroundColor(backgroundColor);
      loadingView.setStyleForColor(backgroundColor);
      loadingView.setLayoutParams(new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      view().addView(loadingView);
    }

    viewHasLoaded = true;
  }

  @Override
  public void viewDidUnload()
  {
    loadingView = null;
    scrollView = null;
    leftView = null;
    centerView = null;
    rightView = null;

    super.viewDidUnload();
    viewHasUnloaded = true;
  }

  @Override
  public void viewWillAppear()
  {
    super.viewWillAppear();
    // The scroll is deferred by 50 ms, presumably to run after the view has been laid out, since
    // scrollToCurrentPage reads the view's width and height.
    view().postDelayed(new ScrollPositionTask(this), 50L);
  }

  @Override
  public void willChangeValueForKey(String keyPath)
  {
    observationManager.willChangeValueForKey(keyPath);
  }

  // fields
  //
  private ObservationManager observationManager = new ObservationManager(this);
}
