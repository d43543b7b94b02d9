package com.obtato.bhs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that can size itself from its drawable's intrinsic aspect ratio, optionally capped by
 * a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView
{
   private final boolean widthDriven;
   private final boolean heightDriven;
   private final int ratioViewId;
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView( Context context, AttributeSet attrs )
   {
      this( context, attrs, 0 );
   }

   public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle )
   {
      super( context, attrs, defStyle );
      TypedArray ta = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );
      // Bit 1 of aspectRatioSource makes the width drive the height; bit 2 the reverse; with both set
      // the image is fitted inside the available box.
      widthDriven = ( ta.getInt( R.styleable.AspectRatioImageView_aspectRatioSource, 0 ) & 1 ) == 1;
      heightDriven = ( ta.getInt( R.styleable.AspectRatioImageView_aspectRatioSource, 0 ) & 2 ) == 2;
      // View.NO_ID means no reference view, so the ancestor-based cap is skipped.
      ratioViewId = ta.getResourceId( R.styleable.AspectRatioImageView_ratioView, View.NO_ID );
      widthRatio = ta.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1F );
      heightRatio = ta.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1F );
      ta.recycle();
   }

   @Override
   protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
   {
      int widthMode = MeasureSpec.getMode( widthMeasureSpec );
      int heightMode = MeasureSpec.getMode( heightMeasureSpec );
      int widthSize = MeasureSpec.getSize( widthMeasureSpec );
      int heightSize = MeasureSpec.getSize( heightMeasureSpec );
      int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
      int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
      // Available content size; in UNSPECIFIED mode this may be 0, which then yields a zero-size
      // image when fitting.
      double maxWidth = MeasureSpec.getSize( widthMeasureSpec ) - widthPadding;
      double maxHeight = MeasureSpec.getSize( heightMeasureSpec ) - heightPadding;

      // With both ratios at 1.0 the reference view is ignored entirely, even if an id is set.
      if( ratioViewId != View.NO_ID && ( widthRatio != 1.0 || heightRatio != 1.0 ) )
      {
         // Walk up the ancestors until the referenced view is found.
         ViewParent parent = getParent();
         // The walk ends at the first parent that is not a View, such as the view root.
         while( parent instanceof View )
         {
            View ancestor = ( View ) parent;
            if( ancestor.getId() == ratioViewId )
            {
               ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
               if( lp != null )
               {
                  // Multiply the size of the referenced view by the specified ratios and subtract
                  // the padding for this view to get the max size of this view.
                  double ancestorMaxWidth = ( ( lp.width > 0 ? lp.width : ancestor.getMeasuredWidth() ) * widthRatio - widthPadding );
                  double ancestorMaxHeight;
                  if( lp.height > 0 )
                     ancestorMaxHeight = ( ( lp.height ) * heightRatio - heightPadding );
                  else
                     ancestorMaxHeight = ( ancestor.getMeasuredHeight() * heightRatio - heightPadding );
                  // The ancestor cap only ever shrinks the limit and is ignored when it comes out
                  // zero or negative.
                  if( ancestorMaxWidth > 0 && maxWidth > ancestorMaxWidth )
                     maxWidth = ancestorMaxWidth;
                  if( ancestorMaxHeight > 0 && maxHeight > ancestorMaxHeight )
                     maxHeight = ancestorMaxHeight;
               }
               // Stops at the first ancestor with a matching id, even when it has no layout
               // params.
               break;
            }
            parent = ancestor.getParent();
         }
      }

      Drawable d = getDrawable();
      if( d != null )
      {
         if( widthDriven && heightDriven )
         {
            double iw = d.getIntrinsicWidth();
            double ih = d.getIntrinsicHeight();
            if( iw > 0 && ih > 0 )
            {
               // We want to fit the image into the rectangle.  First calculate the scaling
               // ratio needed in the X and Y directions, and then use the lowest one.
               double xRatio = Math.abs( maxWidth / iw );
               double yRatio = Math.abs( maxHeight / ih );
               // The smaller scale keeps both sides inside the box. Example: 200x100 image into
               // 300x300 gives scales 1.5 and 3, so 300x150.
               double scaleRatio = Math.min( xRatio, yRatio );
               super.onMeasure(
                  MeasureSpec.makeMeasureSpec( ( int ) ( ( iw * scaleRatio ) + 0.5 ) + widthPadding, MeasureSpec.EXACTLY ),
                  MeasureSpec.makeMeasureSpec( ( int ) ( ( ih * scaleRatio ) + 0.5 ) + heightPadding, MeasureSpec.EXACTLY ) );
            }
            else
            {
               // The image has no intrinsic dimensions, so we can't resize it.  Give up and just use
               // the existing measured spec.
               super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            }
         }
         else if( widthDriven )
         {
            double iw = d.getIntrinsicWidth();
            if( iw > 0 )
            {
               // The image's width has to fit into whatever constraints the caller set.  The
               // resulting height will be whatever makes the aspect ratio work.
               super.onMeasure(
                  widthMeasureSpec,
                  MeasureSpec.makeMeasureSpec( ( int ) ( 0.5 + ( maxWidth * d.getIntrinsicHeight() / iw ) ) + heightPadding, MeasureSpec.EXACTLY ) );
            }
            else
            {
               // The image has no intrinsic dimensions, so we can't resize it.  Give up and just use
               // the existing measured spec.
               super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            }
         }
         else if( heightDriven )
         {
            double ih = d.getIntrinsicHeight();
            if( ih > 0 )
            {
               // The image's height has to fit into whatever constraints the caller set.  The
               // resulting width will be whatever makes the aspect ratio work.
               super.onMeasure(
                  MeasureSpec.makeMeasureSpec( ( int ) ( 0.5 + ( maxHeight * d.getIntrinsicWidth() / ih ) ) + widthPadding, MeasureSpec.EXACTLY ),
                  heightMeasureSpec );
            }
            else
            {
               // The image has no intrinsic dimensions, so we can't resize it.  Give up and just use
               // the existing measured spec.
               super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            }
         }
         else
         {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
         }
      }
      else
      {
         super.onMeasure( widthMeasureSpec, heightMeasureSpec );
      }
   }
}
