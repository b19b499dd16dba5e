/*
 * An image view that draws overlays on top of its picture: a press highlight, a play icon, a
 * duration or file-size label, and extra decoration chosen by dataType. For dataType 2 it adds a
 * shadow strip or black scrim bars plus a title. For dataType 0 with a title or subtitle it adds a
 * bottom bar with centred text. onMeasure picks the size from a fixed video ratio, from
 * realWidth/realHeight, or from the superclass, and it places the drawables. onSizeChanged and the
 * label setters place the text. reset() returns every per-item field to its default so the view
 * can be filled again.
 */
package com.welvevik.vkfree.ui.view;

import util.DimensionUtils;
import utils.FormatUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import androidx.appcompat.content.res.AppCompatResources;

public class SmartImageView extends BaseImageView implements
		DataTypeProvider {
	
	/**
	 * Only stored and returned by getType; drawing and measuring read dataType instead.
	 */
	private int type = 0;
	/**
	 * 0 draws the album bar when a title or subtitle is set, 1 draws the play icon, and 2 draws
	 * the play icon, the video shadow or scrim and the title, and also forces the video aspect
	 * ratio in onMeasure.
	 */
	private int dataType = 0;
	/**
	 * When both real sizes are positive and dataType is not 2, they set the measured aspect ratio;
	 * a zero in either falls back to super.onMeasure.
	 */
	private int realWidth;
	private int realHeight;
	/**
	 * When true, onMeasure uses realWidth x realHeight exactly instead of scaling them to the
	 * offered width.
	 */
	private boolean keepSize;


	private Drawable pressDrawable;
	private Drawable playDrawable;
	private Drawable videoShadowDrawable;
	/**
	 * Drawn on every onDraw whatever the dataType, so an empty string is how the label is hidden.
	 */
	private String durationText = "";
	
	private String title;
	private String subtitle;
	private Paint scrimPaint;

	/**
	 * Right-aligned gifMarginRight from the right edge, with the baseline at gifMarginTop plus the
	 * text height, so the text's top lands near the top margin.
	 */
	private float durationX;
	private float durationY;
	private TextPaint durationPaint;
	private float gifMarginRight;
	private float gifMarginTop;
	private float gifMarginBottom;
	
	private float titleX;
	private float titleY;
	private TextPaint titlePaint;
	
	/**
	 * Extra bar height added when a title is present; it is also the gap between the title and
	 * subtitle baselines.
	 */
	private float albumBarSecondaryHeight;
	private float albumBarSingleHeight;
	private Paint bottomBarPaint;
	private float titleBaseline;
	private float subtitleBaseline;
	private TextPaint albumTitlePaint;
	private TextPaint albumSubtitlePaint;
	private float centerX;

	private Rect textBounds = new Rect();
	private float videoBarHeight;

	public SmartImageView(Context context) {
		super(context);
		initViews(context, null);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}

	private void initViews(Context context, AttributeSet attrs) {
		setScaleType(ImageView.ScaleType.CENTER_CROP);

		context.getResources();

		pressDrawable = AppCompatResources.getDrawable(context, R.drawable.image_press);

		playDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_play_svg);
		
		// Left null in the old design; the null checks in layoutDrawables and onDraw rely on that.
		if(TheApp.isNewDesign()) {
			videoShadowDrawable = AppCompatResources.getDrawable(context, R.drawable.video_shadow);
		}

		// Duration Widget

		durationPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		durationPaint.setTypeface(TheApp.isNewDesign() ? Typeface.create("sans-serif-condensed", Typeface.NORMAL) : Typeface.create("sans-serif-condensed", Typeface.BOLD));
		durationPaint.setTextSize(TheApp.getContext().getResources().getDimension(R.dimen.text_size_gif));
		durationPaint.setColor(TheApp.getContext().getResources().getColor(R.color.white));
		// A dark glow around the white text keeps it readable over bright images.
		durationPaint.setShadowLayer(TheApp.getContext().getResources().getDimension(R.dimen.text_size_shadow), 0, 0, 0xbf000000);

		titlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		titlePaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		titlePaint.setColor(TheApp.getContext().getResources().getColor(R.color.white));
		titlePaint.setTextSize(TheApp.getContext().getResources().getDimension(R.dimen.text_size_video));
	    
		albumTitlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		albumTitlePaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		albumTitlePaint.setTextSize(TheApp.getContext().getResources().getDimension(R.dimen.text_size_album_title));
		albumTitlePaint.setColor(TheApp.getContext().getResources().getColor(R.color.white));
		albumTitlePaint.setShadowLayer(TheApp.getContext().getResources().getDimension(R.dimen.text_size_shadow), 0, 0, 0xbf000000);
		// Centre alignment makes centerX the horizontal middle of the drawn text rather than its
		// left edge.
		albumTitlePaint.setTextAlign(Paint.Align.CENTER);
		
		albumSubtitlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		albumSubtitlePaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		albumSubtitlePaint.setColor(TheApp.getContext().getResources().getColor(R.color.gray_ca));
		albumSubtitlePaint.setTextSize(TheApp.getContext().getResources().getDimension(R.dimen.text_size_album_subtitle));
		albumSubtitlePaint.setTextAlign(Paint.Align.CENTER);

		
		gifMarginRight = TheApp.getContext().getResources().getDimension(R.dimen.text_size_gif_margin_right);
		gifMarginTop = TheApp.getContext().getResources().getDimension(R.dimen.text_size_gif_margin_top);
		gifMarginBottom = TheApp.getContext().getResources().getDimension(R.dimen.text_size_gif_margin_bottom);

		videoBarHeight = TheApp.getContext().getResources().getDimension(R.dimen.video_bar_height);
		
		albumBarSecondaryHeight = TheApp.getContext().getResources().getDimension(R.dimen.album_bar_secondary_height);
		albumBarSingleHeight = TheApp.getContext().getResources().getDimension(R.dimen.album_bar_single_height);

		// Opaque black, used only for the old-design top and bottom video bars.
		scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		scrimPaint.setColor(0xFF000000);

		bottomBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bottomBarPaint.setColor(TheApp.getContext().getResources().getColor(R.color.black99));
	}

	/**
	 * Centres the play icon at its minimum size; for example, width 300 and minimum width 48 give
	 * pl = 126 and horizontal bounds 126..174. The shadow covers a 40dp strip along the bottom.
	 */
	private void layoutDrawables(int width, int height) {
		final int pl = (width - playDrawable.getMinimumWidth()) / 2;
		final int pt = (height - playDrawable.getMinimumHeight()) / 2;
		playDrawable.setBounds(pl, pt, width - pl, height - pt);

		if (videoShadowDrawable != null) {
			videoShadowDrawable.setBounds(0, height - DimensionUtils.dpToPx(40), width, height);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		final Drawable d = pressDrawable;
		if (d != null && d.isStateful()) {
			d.setState(getDrawableState());
			// pressDrawable is painted by hand in onDraw rather than attached to the view, so the
			// view must redraw itself to show the new state.
			invalidate();
		}
	}

	public void reset() {
		setAdjustViewBounds(false);
		setDataType(0);
		setType(0);
		realWidth = 0;
		realHeight = 0;
		durationText = "";
		title = null;
		subtitle = null;
		keepSize = false;
		setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The order sets the stacking: picture, press highlight, play icon, shadow or bars, title,
		// label, and then the album bar.
		super.onDraw(canvas);
		
		if (pressDrawable != null) {
			pressDrawable.draw(canvas);
		}
		
		if (this.dataType == 1 || this.dataType == 2) {
			playDrawable.draw(canvas);
		}

		if (this.dataType == 2) {
			if(TheApp.isNewDesign()) {
				if (videoShadowDrawable != null) {
					videoShadowDrawable.draw(canvas);
				}
			} else {
				// Old design: black bars videoBarHeight tall across the top and bottom edges.
				canvas.drawRect(0, 0, canvas.getWidth(), videoBarHeight, scrimPaint);
				canvas.drawRect(0, canvas.getHeight() - videoBarHeight, canvas.getWidth(), canvas.getHeight(), scrimPaint);				
			}
			if(!TextUtils.isEmpty(title)) {
				canvas.drawText(title, titleX, titleY, titlePaint);
			}
		}
		canvas.drawText(durationText, durationX, durationY, durationPaint);
			
		if (this.dataType == 0 && (title != null || subtitle != null)) {
			// The bar is albumBarSingleHeight tall, plus albumBarSecondaryHeight when the title is
			// non-null. The check is against null, not empty, so an empty title still makes the
			// bar taller.
			canvas.drawRect(0, canvas.getHeight() - albumBarSingleHeight - (title != null ? albumBarSecondaryHeight : 0), canvas.getWidth(), canvas.getHeight(), bottomBarPaint);

			if(!TextUtils.isEmpty(title)) {
				canvas.drawText(title, centerX, titleBaseline, albumTitlePaint);
			}
			if(!TextUtils.isEmpty(subtitle)) {
				canvas.drawText(subtitle, centerX, subtitleBaseline, albumSubtitlePaint);
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is a fixed fraction of the offered width: 720 gives 403 in the new design (0.56)
		// or 480 in the old one.
		if(this.dataType == 2) {
			int size = MeasureSpec.getSize(widthMeasureSpec);
			int height = (int) (size * (TheApp.isNewDesign() ? 0.56F : 0.6666667F));
		    setMeasuredDimension(size, height);
	        
			pressDrawable.setBounds(0, 0, size, height);

	        layoutDrawables(size, height);
		} else if (realHeight > 0 && realWidth > 0) {
			int size = realWidth;
			int height = realHeight;
			if(!keepSize) {
				size = MeasureSpec.getSize(widthMeasureSpec);
				// Float division keeps the ratio; integer division would give 0 for any
				// portrait-to-landscape ratio below 1.
				height = (int)(size * ((float)realHeight / (float)realWidth));	
			}
		    setMeasuredDimension(size, height);
	        
			pressDrawable.setBounds(0, 0, size, height);

	        layoutDrawables(size, height);
		} else {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		pressDrawable.setBounds(0, 0, w, h);

        layoutDrawables(w, h);
        
        // The label position is computed here and again whenever the label text changes.
        durationPaint.getTextBounds(durationText, 0, durationText.length(), textBounds);
        
        durationX = w - textBounds.width() - gifMarginRight;
        durationY = gifMarginTop + textBounds.height();

        titleX = gifMarginRight;
        titleY = h - gifMarginBottom;
        
        // Integer division, so an odd width rounds down (301 gives 150).
        centerX = w / 2;
        subtitleBaseline = h - gifMarginBottom;
        // The title sits one secondary bar height above the subtitle, and both are measured up
        // from the bottom margin.
        titleBaseline = h - gifMarginBottom - albumBarSecondaryHeight;
	}

	@Override
	public int getType() {
		return type;
	}

	public void setType(int value) {
		type = value;
	}

	@Override
	public int getDataType() {
		return dataType;
	}


	public void setDataType(int value) {
		dataType = value;
	}
	
	/**
	 * The size is formatted by FormatUtils, and the label is then placed again for its new width.
	 */
	public void setTextFileSize(long size) {
		this.durationText = FormatUtils.formatFileSize(size);
		layoutDurationText();
	}

	/**
	 * Reads getWidth(), so before the first layout the x position is computed against 0 until
	 * onSizeChanged places it again.
	 */
	private void layoutDurationText() {
		durationPaint.getTextBounds(durationText, 0, durationText.length(), textBounds);
		durationX = getWidth() - textBounds.width() - gifMarginRight;
		durationY = gifMarginTop + textBounds.height();
	}

	/**
	 * Takes seconds. 3725 gives minutes 62 and secs 5, then hours 1 and minutes 2, so "01:02:05".
	 * 65 gives "01:05", with the hours part left out when it is zero.
	 */
	public void setDuration(long duration) {
		int minutes =  (int)(duration / 60);
		int secs =  (int)(duration - (minutes * 60));
		int hours = 0;

		if(minutes >= 60) {
			hours = minutes / 60;
			minutes = minutes - (hours * 60);
		}
		
		StringBuilder sb = new StringBuilder();
		if(hours > 0) {
			sb.append(String.format("%02d", hours));
			sb.append(':');
		}
		sb.append(String.format("%02d", minutes));
		sb.append(':');
		sb.append(String.format("%02d", secs));
		this.durationText = sb.toString();
		layoutDurationText();
	}
	
	public int getRealWidth() {
		return realWidth;
	}

	public void setRealWidth(int realWidth) {
		this.realWidth = realWidth;
	}

	public int getRealHeight() {
		return realHeight;
	}

	public void setRealHeight(int realHeight) {
		this.realHeight = realHeight;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setKeepSize(boolean keepSize) {
		this.keepSize = keepSize;
	}
}
