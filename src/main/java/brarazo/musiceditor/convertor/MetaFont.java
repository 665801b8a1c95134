/*
 * Text view that swaps in the appfonts.otf typeface from assets whenever it is inflated with
 * attributes; a view built in code keeps the default font. The size, text and color attributes are
 * obtained into a typed array and recycled without their values being read.
 */
package brarazo.musiceditor.convertor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MetaFont  extends AppCompatTextView{

	    /** Custom textView */
	    public MetaFont(Context context) {
	        super(context);
	        applyAttributes(null);
	    }

	    private static final int[] ATTRS = new int[] {
	            android.R.attr.textSize, // 0
	            android.R.attr.text,     // 1
	            android.R.attr.textColor // 2
	    };

	    public MetaFont(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        applyAttributes(attrs);
	    }

	    public MetaFont(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        applyAttributes(attrs);
	    }

	    private void applyAttributes(AttributeSet attrs) {
	        if(attrs!=null) {
	            TypedArray a = getContext().obtainStyledAttributes(attrs, ATTRS);

	            // The font file is loaded again for each view inflated from XML.
	            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "appfonts.otf");
	           this.setTypeface(tf);

	            a.recycle();
	        }
	    }
}
