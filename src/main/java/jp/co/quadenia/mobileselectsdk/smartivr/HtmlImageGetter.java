/*
 * Resolves the image sources in HTML to drawable resources and sizes them for display. toSpanned
 * passes this object to Html.fromHtml as the image getter, so each image source goes through
 * getDrawable. getDrawable looks up a resource id, loads the drawable and sets its bounds, scaled
 * to parentWidth when that width is known.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;

import jp.co.quadenia.mobileselectsdk.network.Logger;

public class HtmlImageGetter implements Html.ImageGetter
{
	static final String TAG = HtmlImageGetter.class.getSimpleName();
	
	Context context = null;
	int parentWidth = 0;
	
	HtmlImageGetter( Context context ) {
	    this.context = context;
	}
	HtmlImageGetter( Context context, int parentWidth, int parentHeight ) {
		this.context = context;
		this.parentWidth = parentWidth;
		Logger.d( TAG, "ParentView width: " + parentWidth + ", height: " + parentHeight );
	}
	
	Drawable loadDrawable ( int resId ) {
		// Ids of zero or below mean no resource was found, so null is returned.
		if( resId > 0 ) {
			return context.getResources().getDrawable( resId );
		}
		return null;
	}
	
	protected Spanned toSpanned( String source ) {
		return Html.fromHtml(source, this, null);
	}
	
	@Override
	public Drawable getDrawable( String source ) {
		int id =  SmartIVRUtils.getDrawableResourceId( context, source );
		if( id > 0 ) {
			Drawable drawable = loadDrawable( id );
			if( drawable != null ) {
				int width = drawable.getIntrinsicWidth();
				int height = drawable.getIntrinsicHeight();
				Logger.d( TAG, "Drawable(src) width: " + width + ", height: " + height );
				// 親ビューの幅に合わせて縦横比を保ったまま拡縮する
				if( parentWidth > 0 ) {
					// Example: a 200x100 image with parentWidth 400 gets a height of 100*400/200 =
					// 200; multiplying before dividing keeps integer precision.
					height = height * parentWidth / width;
					width = parentWidth;
				}
				Logger.d( TAG, "Drawable(disp) width: " + width + ", height: " + height );
				drawable.setBounds(0, 0, width, height);
				return drawable;
			}
		}
		return null;
	}
}
