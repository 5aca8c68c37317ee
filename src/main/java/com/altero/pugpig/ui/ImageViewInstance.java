package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.altero.pugpig.util.StringUtils;

class ImageViewInstance extends AbsoluteLayout {
    protected ImageViewController controller;
    protected Bitmap image;
    protected String caption;
    protected String copyright;
    protected int pageNumber;
    protected int pageCount;
    protected ZoomableImageView imageView;
    protected View captionView;
    protected Label captionLabel;
    protected Label countLabel;
    protected Label copyrightLabel;
    protected int captionNumberOfLines;
    protected boolean showingCaption;
    protected boolean showingCount;
    protected Size countSize;

    public ImageViewInstance(Context context) {
        super(context);
    }

    public ImageViewInstance(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewInstance(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    ImageViewInstance initWithController(ImageViewController controller, int pageCount) {
        // store data and set to unloaded
        this.controller = controller;
        // -1 marks the view as holding no page, so the first positionView call always loads it.
        this.pageNumber = -1;
        this.pageCount = pageCount;
        // The count is shown only when more than one page was known when the view was created.
        this.showingCount = this.controller.showsPositionIndicator() && this.pageCount > 1;

        // set up the zoomable image view and its callbacks
        imageView = new ZoomableImageView(getContext());
        imageView.setBackgroundColor(this.controller.backgroundColor());
        imageView.setOnChangeStart(new OnChangeStartListener(this));
        imageView.setOnChangeEnd(new OnChangeEndListener(this));
        imageView.setOnZoomChanged(new OnZoomChangedListener(this));
        imageView.setOnDismiss(new OnDismissListener(this));
        ViewUtils.setViewFrame(imageView, new Rect(0, 0, -1, -1));

        // set up the caption background view and its tap handler
        captionView = new View(getContext());
        // The backing view takes the caption's background colour. The labels on top are made
        // transparent so the colour is not drawn twice.
        captionView.setBackgroundColor(ViewUtils.getBackgroundColor(this.controller.captionLabel()));
        captionView.setOnClickListener(new CaptionClickListener(this));

        // set up the caption and count labels that sit over the image view
        captionLabel = createLabelFromTemplate(this.controller.captionLabel());
        // The template's line limit is saved so a tap can switch between it and unlimited (0).
        captionNumberOfLines = captionLabel.getMaxLines();
        copyrightLabel = createLabelFromTemplate(this.controller.copyrightLabel());
        countLabel = createLabelFromTemplate(this.controller.captionLabel());
        captionLabel.setBackgroundColor(Color.TRANSPARENT);
        countLabel.setBackgroundColor(Color.TRANSPARENT);
        countLabel.setGravity(Gravity.END);

        // add the subviews
        addView(imageView);
        addView(captionView);
        addView(captionLabel);
        addView(copyrightLabel);
        addView(countLabel);

        // measure the styled 'count label' to see how wide it needs to be
        String message = String.format(StringUtils.getLocalizedString("pugpig_label_image_position", "%d of %d"), 999, 999);
        // The count is measured with 999 of 999 inside a 1000 by 1000 box. This gives a width that
        // covers any realistic page count.
        countSize = new Size(1000, 1000);
        countSize = StringUtils.stringSizeWithLabel(message, captionLabel, countSize);

        EdgeInsets insets = this.controller.captionEdgeInsets();
        countSize.width += insets.left + insets.right;
        countSize.height += insets.top + insets.bottom;

        return this;
    }

    private void hideOverlaidLabels() {
        if (controller.captionOverlaysImage()) {
            showLabels(false);
        }
    }

    private void layoutOverlaidLabels() {
        if (controller.captionOverlaysImage()) {
            positionLabels(imageView.imageRect());
        }
    }

    private void captionTapHandler() {
        // ignore if labels hidden or not truncated
        if (showingCaption && captionNumberOfLines > 0) {
            // reset the max number of lines (if greater than 0)
            captionLabel.setMaxLines(captionLabel.getMaxLines() == 0 ? captionNumberOfLines : 0);

            // refresh the label sizes and truncation (as appropriate)
            refresh();
        }
    }

    private Label createLabelFromTemplate(Label templateLabel) {
        Label label = new Label(getContext());
        label.setFont(templateLabel.getFont());
        label.setBackgroundColor(ViewUtils.getBackgroundColor(templateLabel));
        label.setTextColor(templateLabel.getTextColors());
        label.setShadowLayer(templateLabel.getShadowRadius(), templateLabel.getShadowDx(), templateLabel.getShadowDy(), templateLabel.getShadowColor());
        label.setMaxLines(templateLabel.getMaxLines());
        label.setEllipsize(templateLabel.getEllipsize());
        label.setRotation(templateLabel.getRotation());
        label.setGravity(templateLabel.getGravity());
        label.setEdgeInsets(templateLabel.getEdgeInsets());
        label.setVisibility(GONE);
        return label;
    }

    private void setControllerTouchesEnabled(Boolean value) {
        // the flag is inverted: a true value disables the controller's touch interception
        //
        controller.setTouchesEnabled(!value);
    }

    private void dismissController() {
        controller.dismissAction();
    }

    private float heightOfLabel(Label label, Rect frame, EdgeInsets insets, int numLines) {
        // measure the label contents considering wrapping at the label width less any indicator
        Size lblSize = new Size(frame.size.width - insets.left - insets.right, label.getExpectedHeight(numLines));

        if (showingCount) {
            lblSize.width -= countSize.width;
        }

        // A narrow frame combined with the count could give a negative width. Clamping it keeps
        // the measurement valid.
        if (lblSize.width < 0) {
            lblSize.width = 0;
        }

        // compute the minimum bounding box size for the label text
        lblSize = StringUtils.stringSizeWithLabel(label.getText(), label, lblSize);

        // add the vertical insets back into the answer - we don't need the horizontal as that shouldn't
        // wildly change the result either way
        //
        lblSize.height += insets.top + insets.bottom;

        // when the count is shown, the caption area must be at least as tall as the count label
        //
        if (showingCount) {
            // The caption bar is never shorter than the count label it holds.
            lblSize.height = Math.max(lblSize.height, countSize.height);
        }

        return lblSize.height;
    }

    private void onCaptionClick(View clickView) {
        captionTapHandler();
    }

    private float widthOfLabel(Label label, Rect frame, EdgeInsets insets) {
        // The height of 1000 is a loose bound. Only the measured width is used.
        Size lblSize = new Size(Math.max(frame.size.width - insets.left - insets.right, 0), 1000);
        lblSize = StringUtils.stringSizeWithLabel(label.getText(), label, lblSize);
        return lblSize.width + insets.left + insets.right;
    }

    public void hideLabels() {
        hideOverlaidLabels();
    }

    String caption() {
        return caption;
    }

    String copyright() {
        return copyright;
    }

    public void layoutLabels() {
        layoutOverlaidLabels();
    }

    public void setTouchesEnabled(Boolean aState) {
        setControllerTouchesEnabled(aState);
    }

    public void dismiss() {
        dismissController();
    }

    Bitmap image() {
        return image;
    }

    public void handleCaptionClick(View captionView) {
        onCaptionClick(captionView);
    }

    int pageNumber() {
        return pageNumber;
    }

    public void positionLabels(Rect imageFrame) {
        showLabels(true);

        // caption frame starts off matching the view frame
        Rect captionFrame = new Rect(0, 0, getWidth(), getHeight());

        // if captions are to be placed over the image, then use the actual image frame (as
        // opposed to the frame of the view containing the image) and position the caption against
        // that instead
        //
        if (controller.captionOverlaysImage() && imageFrame != null) {
            captionFrame.origin.x = Math.max(imageFrame.origin.x, 0);
            captionFrame.origin.y = Math.max(imageFrame.origin.y, 0);
            captionFrame.size.width = Math.min(imageFrame.size.width, captionFrame.size.width);
            captionFrame.size.height = Math.min(imageFrame.size.height, captionFrame.size.height);
        }

        // adjust the frame origin/size so it sits only at the bottom of the display/image area and
        // also allows space for the 'n of m' count label if appropriate
        //
        float heightOfLabel = heightOfLabel(captionLabel, captionFrame, controller.captionEdgeInsets(), captionLabel.getMaxLines());
        // The caption bar sits at the bottom of the caption frame, at the measured height.
        Rect labelFrame = new Rect(captionFrame.origin.x, captionFrame.origin.y + captionFrame.size.height - heightOfLabel, captionFrame.size.width, heightOfLabel);
        ViewUtils.setViewFrame(captionView, labelFrame);
        if (showingCount) {
            labelFrame.size.width -= countSize.width;
        }
        ViewUtils.setViewFrame(captionLabel, labelFrame);

        // the count label sits to the right of the caption label, in a frame of the measured count size
        //
        Rect countFrame = new Rect(labelFrame);
        countFrame.size = countSize;
        // The count is placed right after the shortened caption frame, which fills the gap left by
        // the subtraction above.
        countFrame.origin.x += labelFrame.size.width;
        ViewUtils.setViewFrame(countLabel, countFrame);

        // the copyright label runs down the right edge of the caption frame; when moved in by its own
        // width it is shortened to clear a visible caption
        //
        float x = captionFrame.origin.x + captionFrame.size.width;
        float y = captionFrame.origin.y;
        // The label is rotated, so its on-screen width is one line height plus the vertical
        // insets.
        float width = copyrightLabel.getLineHeight() + controller.copyrightEdgeInsets().top + controller.copyrightEdgeInsets().bottom;
        float height = captionFrame.size.height;
        // Example: origin 0 and width 1000 give x = 1000, which passes the test, so the label is
        // drawn inside the edge at 1000 - width.
        if (x > (captionFrame.size.width - width)) {
            x -= width;
            if (captionLabel.getVisibility() == VISIBLE) {
                height -= heightOfLabel;
            }
        }

        // measure against the available height (height is actually width once the label is rotated
        // through 90 degrees)
        //
        float copyWidth = widthOfLabel(copyrightLabel, new Rect( 0, 0, height, 1000), controller.copyrightEdgeInsets());
        Rect copyFrame = new Rect(x, y, width, copyWidth);
        ViewUtils.setViewFrame(copyrightLabel, copyFrame);
    }

    void refresh() {
        // if no image, create a blank one to avoid drawing zoomed versions of nothing
        if (image == null) {
            // A 1x1 placeholder means imageView always receives a non-null bitmap. image() no
            // longer returns null after this.
            image = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        }

        // set caption and check if showing
        showingCaption = caption.length() != 0;
        captionLabel.setText(caption);
        copyrightLabel.setText(copyright);

        // set the count text
        countLabel.setText(String.format(StringUtils.getLocalizedString("pugpig_label_image_position", "%d of %d"), pageNumber + 1, pageCount));

        // work out area available for image (less space for caption if not over the image)
        Rect imageFrame = new Rect(0, 0, getWidth(), getHeight());
        float x = imageFrame.size.width;
        float y = imageFrame.size.height;

        // If the caption is not overlaid, the image area shrinks by the caption bar height, so the
        // bar sits below the image.
        if (!controller.captionOverlaysImage() && (showingCaption || showingCount)) {
            y -= heightOfLabel(captionLabel, imageFrame, controller.captionEdgeInsets(), captionLabel.getMaxLines());
        }

        // provide the current width and height and update the image within the existing view
        // a failure while setting the bitmap is ignored
        ViewUtils.setViewFrame(imageView, new Rect(0, 0, x, y));
        try {
            imageView.setImageBitmap(image);
        } catch (RuntimeException e) {
        }

        // position the caption, count and copyright labels and show the view
        positionLabels(imageView.imageRect());

        setVisibility(VISIBLE);
    }

    void setCaption(String captionString) {
        caption = captionString;
    }

    void setCopyright(String copyrightString) {
        copyright = copyrightString;
    }

    void setImage(Bitmap imageObject) {
        image = imageObject;
    }

    void setPageNumber(int aPageNumber) {
        pageNumber = aPageNumber;
    }

    public void showLabels(boolean showLabels) {
        if (showLabels) {
            // The fade transition is applied only on API 23 and above. Older versions switch
            // visibility instantly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TransitionManager.beginDelayedTransition(this, new Fade());
            }
            captionView.setVisibility((showingCaption || showingCount) ? VISIBLE : GONE);
            captionLabel.setVisibility(showingCaption ? VISIBLE : GONE);
            copyrightLabel.setVisibility(VISIBLE);
            countLabel.setVisibility(showingCount ? VISIBLE : GONE);
        } else {
            captionView.setVisibility(GONE);
            captionLabel.setVisibility(GONE);
            copyrightLabel.setVisibility(GONE);
            countLabel.setVisibility(GONE);
        }
    }
}
