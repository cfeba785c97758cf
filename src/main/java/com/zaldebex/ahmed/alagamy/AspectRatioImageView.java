/*
 * Sizes an ImageView so its drawable keeps its proportions, optionally capped by a fraction of a
 * chosen ancestor's size. The constructor reads the adjustment flags, ancestor id and two ratios
 * from XML attributes once. onMeasure then narrows the available space and derives one or both
 * sides from the drawable's intrinsic size.
 */
package com.zaldebex.ahmed.alagamy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Holds -1 when the attribute is absent, which turns off the ancestor search in onMeasure.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}


	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1: adjust the width, bit 2: adjust the height
		adjustWidth = (styledAttrs.getInt(0, 0) & 1) == 1;
		adjustHeight = (styledAttrs.getInt(0, 0) & 2) == 2;
		parentId = styledAttrs.getResourceId(2, -1);
		widthRatio = styledAttrs.getFloat(3, 1);
		heightRatio = styledAttrs.getFloat(1, 1);
		styledAttrs.recycle();
	}

	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Get the net width and height, considering the View padding:
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Net sizes come straight from the spec size whatever its mode, so they can be 0 when a
		// mode is UNSPECIFIED.
		double netWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double netHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		// Look for the parent View, if requested:
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1))
		{
			View parent = getParent() instanceof View ? (View)getParent() : null;
			while (parent != null)
			{
				if (parent.getId() == parentId)
				{
					// Parent found. Let's do the calculations:
					final ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
					if (parentParams != null)
					{
						// A positive layout width is a fixed pixel size. Otherwise the ancestor's
						// last measured width is used, because MATCH_PARENT and WRAP_CONTENT are
						// not positive.
						final double parentWidth =
							  parentParams.width > 0 ? parentParams.width
							  		                 : parent.getMeasuredWidth();
						final double maxWidth = parentWidth * widthRatio - paddingWidth; // considering the padding
						final double maxHeight =
							parentParams.height > 0 ? parentParams.height * heightRatio - paddingHeight // idem
							                		: parent.getMeasuredHeight() * heightRatio - paddingHeight;
						/* If the measured width/height are greater than the desired ones, take the latter. */
						if (maxWidth > 0 && netWidth > maxWidth)
							netWidth = maxWidth;
						if (maxHeight > 0 && netHeight > maxHeight)
							netHeight = maxHeight;
					}
					// The search stops at the first ancestor with a matching id. If none matches,
					// it climbs until a parent is not a View and changes nothing.
					break; // the cycle
				}
				else
					parent = parent.getParent() instanceof View ? (View)parent.getParent() : null; // go up; the root's parent is no View
			}
		}
		// Done with the loop for finding a parent View.
		// Now, check if we can proceed:
		final Drawable d = getDrawable();
		if (d != null)
		{
			if (adjustWidth && adjustHeight)
			{
				// Scale the drawable by the same factor in both directions, so that it fits:
				final double w = d.getIntrinsicWidth();
				final double h = d.getIntrinsicHeight();
				// A drawable without an intrinsic size reports -1, so the requested specs are used
				// unchanged.
				if (w > 0 && h > 0)
				{
					final double wRatio = Math.abs(netWidth / w);
					final double hRatio = Math.abs(netHeight / h);
					// The smaller factor keeps both sides inside the space. For example, a 200x100
					// drawable in 300x300 gives factors 1.5 and 3, so the view measures 300x150
					// plus padding.
					final double ratio = Math.min(wRatio, hRatio);
					// Adding 0.5 before the int cast rounds to the nearest pixel, and EXACTLY
					// makes the parent accept this size.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w*ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							        MeasureSpec.makeMeasureSpec((int) (h*ratio + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (adjustWidth)
			{
				final double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0)
				{
					final double intrinsicHeight = d.getIntrinsicHeight();
					// Only the height is forced here. With a 200x100 drawable and netWidth 300,
					// the height becomes 150 plus vertical padding, while the width spec passes
					// through.
					super.onMeasure(
										  widthMeasureSpec
										, MeasureSpec.makeMeasureSpec(
												(int)(intrinsicHeight * netWidth / intrinsicWidth + 0.5) + paddingHeight
												,MeasureSpec.EXACTLY
										)
					);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (adjustHeight)
			{
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0)
				{
					final double intrinsicWidth = d.getIntrinsicWidth();
					super.onMeasure(
										MeasureSpec.makeMeasureSpec(
												(int)(intrinsicWidth * netHeight / intrinsicHeight + 0.5) + paddingWidth
												,MeasureSpec.EXACTLY
										)
										, heightMeasureSpec
					);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
