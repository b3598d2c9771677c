/*
 * A selectable tile with an image on top and a text label below, laid out in a RelativeLayout. The
 * constructor fixes sizes, margins, line count and starting colors. setSelected then switches the
 * icon's multiply filter, the label color and the background between the normal and selected sets.
 * The selected colors can be changed later, but they only apply on the next setSelected call.
 * mUserInfo is a string carried for callers and not read in this class.
 */
package com.norlezo.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class IconView extends RelativeLayout {
	
	private ImageView mIconView;
	private TextView mLabelView;
	private String mUserInfo;

	// drawing params
	private int mTextColor_Normal;
	/**
	 * Label color used while selected. The constructor sets it to white for both kinds of
	 * background.
	 */
	private int mTextColor_Selected;
	private int mIconColor_Normal;
	private int mIconColor_Selected;

	// selected state
	private boolean mSelected;
	
	public boolean isSelected() {
		return mSelected;
	}

	/**
	 * The icon is tinted with MULTIPLY, so a white filter keeps the image's own colors and the
	 * selected color tints it.
	 */
	public void setSelected(boolean selected) {
		mSelected = selected;

		int iconColor;
		int textColor;
		int backgroundColor;
		if (mSelected) {
			iconColor = mIconColor_Selected;
			textColor = mTextColor_Selected;
			backgroundColor = Color.DKGRAY;
		} else {
			iconColor = mIconColor_Normal;
			textColor = mTextColor_Normal;
			backgroundColor = Color.TRANSPARENT;
		}
		
		mIconView.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
		mLabelView.setTextColor(textColor);
		setBackgroundColor(backgroundColor);
	}
	
	/**
	 * iconWidth and iconHeight are pixel sizes for the image. The label's text size is a third of
	 * iconHeight in scaled pixels, so 48 gives 16.
	 */
	public IconView(
			Context context, 
			int iconWidth, 
			int iconHeight, 
			boolean useMargins,
			boolean hasDarkBackground,
			boolean multipleLines
	) {

		super(context);

		// setup colors
		if (hasDarkBackground) {
			mTextColor_Normal = Color.LTGRAY;
			mTextColor_Selected = Color.WHITE;
		}
		else {
			mTextColor_Normal = Color.DKGRAY;
			mTextColor_Selected = Color.WHITE;
		}
		// No color filter or background is applied until setSelected is first called.
		mIconColor_Normal = Color.WHITE;
		mIconColor_Selected = Color.parseColor("#4689d1");
		
		// setup the icon view layout (top, centered horizontally)
		mIconView = new ImageView(context);
		// Ids are given so that the label's BELOW rule can point at the icon.
		mIconView.setId(1000);
		
		RelativeLayout.LayoutParams iconLayout = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
		iconLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		iconLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (useMargins) {
			iconLayout.setMargins(0, 10, 0, 5);
		}
		addView(mIconView, iconLayout);
		
		// setup label view layout (match parent, below icon view)
		mLabelView = new TextView(context);
		mLabelView.setId(1001);
		mLabelView.setBackgroundColor(Color.TRANSPARENT);
		mLabelView.setTextColor(mTextColor_Normal);
		// Long labels are cut with an ellipsis at the end, after one line or after two when
		// multipleLines is set.
		mLabelView.setTextSize(iconHeight / 3.0f);
		mLabelView.setGravity(Gravity.CENTER_HORIZONTAL );
		mLabelView.setEllipsize(TextUtils.TruncateAt.END);
		mLabelView.setPadding(5, 0, 5, 0);
		if (multipleLines) {
			mLabelView.setLines(2);
		}else {
			mLabelView.setSingleLine();
		}
		
		RelativeLayout.LayoutParams labelLayout = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT
		);
		// Places the label directly under the view whose id was set to 1000 above.
		labelLayout.addRule(RelativeLayout.BELOW, 1000);
		if (useMargins) {
			labelLayout.setMargins(0, 0, 0, 10);
		}
		addView(mLabelView, labelLayout);
		
	}

	public void setIconBitmap(Bitmap imageBitmap) {
		mIconView.setImageBitmap(imageBitmap);
	}

	public String getLabel() {
		return mLabelView.getText().toString();
	}
	
	public void setLabel(String label) {
		mLabelView.setText(label);
	}
	
	public void setUserInfo(String userInfo){
		mUserInfo = userInfo;
	}
	
	public String getUserInfo(){
		return mUserInfo;
	}
	
	// drawing params
	public int selectedIconColor() {
		return mIconColor_Selected;
	}
	
	/**
	 * The new color takes effect on the next setSelected call. The current tint is not redrawn.
	 */
	public void setSelectedIconColor(int color) {
		this.mIconColor_Selected = color;
	}
	
	public int selectedTextColor() {
		return mTextColor_Selected;
	}
	
	public void setSelectedTextColor(int color) {
		this.mTextColor_Selected = color;
	}
	
}
