/*
 * Lays out the visible children of a LinearLayout in equal slots along its orientation instead of
 * stacking them. onMeasure first counts the non-GONE children into m_Count and gives each child
 * that has no gravity set a default gravity. It then defers to the normal LinearLayout
 * measurement. onLayout reads m_Count and those gravities to place each child, so it depends on
 * measure having run first.
 */
package brarazo.musiceditor.recoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout that spreads its visible children over equal slots; the first child
 * aligns to the start, the last to the end, and the others center in their slot.
 */
public class AudioEqualizerLayout extends LinearLayout {
    /**
     * Number of non-GONE children, set during measure and used by layout as the slot count; it is
     * reset to zero on every pass.
     */
    private int m_Count;

    public AudioEqualizerLayout(Context context) {
        super(context);
    }

    public AudioEqualizerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AudioEqualizerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Gravity defaults are filled in before super.onMeasure, so the layout pass sees the same
     * gravities that measuring used.
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            setHorizontal();
        } else {
            setVertical();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Fills in a default gravity only where it is -1, which is LinearLayout.LayoutParams' "unset"
     * value; any gravity set in XML or code is kept.
     */
    @SuppressLint("WrongConstant")
    private void setHorizontal() {
        View child;
        LinearLayout.LayoutParams lp;

        m_Count = 0;
        // count holds the last child index, not the number of children, so index==count picks the
        // child at the final position.
        final int count = getChildCount()-1;
        for (int index = 0; index<=count; index++) {
            child = getChildAt(index);
            if (child.getVisibility()==GONE) continue;
            lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            // Each default centers the child vertically. The child at index 0 also gets LEFT, the
            // child at the last index gets RIGHT, and every child in between gets
            // CENTER_HORIZONTAL.
            if (lp.gravity==-1) {
                lp.gravity = Gravity.CENTER_VERTICAL;
                if (index==0) {
                    lp.gravity|=Gravity.LEFT;
                } else if (index==count) {
                    lp.gravity|=Gravity.RIGHT;
                } else {
                    lp.gravity|=Gravity.CENTER_HORIZONTAL;
                }
            }
            // Only children that pass the GONE check are counted, so GONE children take no slot.
            m_Count++;
        }
    }

    /**
     * Mirrors setHorizontal with the axes swapped. The defaults center horizontally, and the
     * children at the first and last index get TOP and BOTTOM.
     */
    @SuppressLint("WrongConstant")
    private void setVertical() {
        View child;
        LinearLayout.LayoutParams lp;

        m_Count = 0;
        final int count = getChildCount() - 1;
        for (int index = 0; index<=count; index++) {
            child = getChildAt(index);
            if (child.getVisibility()==GONE) continue;
            lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            if (lp.gravity==-1) {
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                if (index == 0) {
                    lp.gravity |= Gravity.TOP;
                } else if (index == count) {
                    lp.gravity |= Gravity.BOTTOM;
                } else {
                    lp.gravity |= Gravity.CENTER_VERTICAL;
                }
            }
            m_Count++;
        }
    }


    /**
     * super.onLayout is not called, so none of LinearLayout's own stacking is applied; these
     * helpers place every child.
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            setLayoutHorizontal(left, top, right, bottom);
        } else {
            setLayoutVertical(left, top, right, bottom);
        }
    }

    /**
     * Places each visible child in a slot w_Diveder wide. index counts only the children placed so
     * far, so it is the slot number, while x is the raw child position.
     */
    @SuppressLint("WrongConstant")
    private void setLayoutHorizontal(int left, int top, int right, int bottom)
    {
        View child;
        LinearLayout.LayoutParams lp;
        int width;
        int height;
        int eleWidth;
        int r_l, r_t, r_r, r_b;
        int index = 0;

        // nothing visible to place
        if (m_Count == 0) return;

        // Integer division drops the remainder. For example, 301 px of content over 3 children
        // gives 100 px slots and leaves 1 px unused.
        int w_Diveder = (right - left - getPaddingLeft() - getPaddingRight()) / m_Count;
        int h_Diveder = bottom - top - getPaddingTop() - getPaddingBottom();
        // Full view width including padding; only the right-aligned last child uses it, so that
        // child measures from the far edge.
        int width_for_layout = right - left;

        final int count = getChildCount()-1;
        for (int x = 0; x<=count; x++) {
            child = getChildAt(x);
            if (child.getVisibility()==GONE) continue;
            width = child.getMeasuredWidth();
            height = child.getMeasuredHeight();
            lp = (LinearLayout.LayoutParams) child.getLayoutParams();

            // When the gravity carries the center-vertical bits, the child is centered in the
            // padded height; otherwise its top is set to 0.
            if ((lp.gravity & Gravity.CENTER_VERTICAL)==Gravity.CENTER_VERTICAL) {
                r_t = (h_Diveder - height) / 2 + getPaddingTop();
            } else {
                r_t = 0;
            }
            r_b = height + r_t;

            // The first child starts after the left padding and margin. RIGHT or CENTER_HORIZONTAL
            // gravity then moves it within the first slot.
            if (x==0) {
                eleWidth = 0;
                r_l = getPaddingLeft() + lp.leftMargin;
                if ((lp.gravity & Gravity.LEFT)!=Gravity.LEFT) {
                    if ((lp.gravity & Gravity.RIGHT)==Gravity.RIGHT) {
                        r_l += w_Diveder - width;
                    } else if ((lp.gravity & Gravity.CENTER_HORIZONTAL)==Gravity.CENTER_HORIZONTAL) {
                        r_l += (w_Diveder - width)/2;
                    }
                }
            } else if (x==count) {
                // index*w_Diveder is the left edge of this child's slot, used by the LEFT and
                // CENTER_HORIZONTAL cases.
                eleWidth = index * w_Diveder;
                r_l = getPaddingLeft() + lp.leftMargin;
                if ((lp.gravity & Gravity.LEFT)==Gravity.LEFT) {
                    r_l += eleWidth;
                } else if ((lp.gravity & Gravity.RIGHT)==Gravity.RIGHT) {
                    // With content 300 px wide, no padding and 50 px children, this gives
                    // 300-50=250, which puts the child flush with the right edge.
                    r_l = width_for_layout - width - getPaddingRight() - lp.rightMargin;
                } else if ((lp.gravity & Gravity.CENTER_HORIZONTAL)==Gravity.CENTER_HORIZONTAL) {
                    r_l += eleWidth + (w_Diveder - width)/2;
                }
            } else {
                // Middle children are always centered in their slot, whatever their gravity. With
                // 100 px slots and a 50 px child in slot 1, the result is 100+25=125.
                eleWidth = (index * w_Diveder) + ((w_Diveder - width)/2);
                r_l = getPaddingLeft() + lp.leftMargin + eleWidth;
            }

            r_r = width + r_l;
            child.layout(r_l, r_t, r_r, r_b);
            index++;
        }
    }

    /**
     * Same slot scheme along the vertical axis. Each slot is h_Diveder tall, and the cross axis
     * uses the full padded width.
     */
    @SuppressLint("WrongConstant")
    private void setLayoutVertical(int left,int top,int right,int bottom)
    {
        View child;
        LinearLayout.LayoutParams lp;
        int width;
        int height;
        int eleheight;
        int r_l, r_t, r_r, r_b;
        int index = 0;

        // nothing visible to place
        if (m_Count == 0) return;

        int w_Diveder = right - left - getPaddingLeft() - getPaddingRight();
        int h_Diveder = (bottom - top - getPaddingTop() - getPaddingBottom()) / m_Count;
        int height_for_layout = bottom - top;

        final int count = getChildCount()-1;
        for (int x = 0; x<=count; x++) {
            child = getChildAt(x);
            if (child.getVisibility()==GONE) continue;
            width = child.getMeasuredWidth();
            height = child.getMeasuredHeight();
            lp = (LinearLayout.LayoutParams) child.getLayoutParams();

            // When the gravity carries the center-horizontal bits, the child is centered across
            // the padded width; otherwise its left edge is set to 0.
            if ((lp.gravity & Gravity.CENTER_HORIZONTAL)==Gravity.CENTER_HORIZONTAL) {
                r_l = (w_Diveder - width) / 2 + getPaddingLeft();
            } else {
                r_l = 0;
            }
            r_r = width + r_l;

            if (x==0) {
                eleheight = 0;
                r_t = getPaddingTop() + lp.topMargin;
                if ((lp.gravity & Gravity.TOP)!=Gravity.TOP) {
                    if ((lp.gravity & Gravity.BOTTOM)==Gravity.BOTTOM) {
                        r_t += h_Diveder - height;
                    } else if ((lp.gravity & Gravity.CENTER_VERTICAL)==Gravity.CENTER_VERTICAL) {
                        r_t += (h_Diveder - height)/2;
                    }
                }
            } else if (x==count) {
                eleheight = index * h_Diveder;
                r_t = getPaddingTop() + lp.topMargin;
                if ((lp.gravity & Gravity.TOP)==Gravity.TOP) {
                    r_t += eleheight;
                } else if ((lp.gravity & Gravity.BOTTOM)==Gravity.BOTTOM) {
                    // Measures from the full height so that the bottom-aligned last child sits on
                    // the bottom padding, even if the integer slot division left a remainder.
                    r_t = height_for_layout - height - getPaddingBottom() - lp.bottomMargin;
                } else if ((lp.gravity & Gravity.CENTER_VERTICAL)==Gravity.CENTER_VERTICAL) {
                    r_t += eleheight + (h_Diveder - height)/2;
                }
            } else {
                // Middle children are centered in their slot. For 120 px slots and a 40 px child
                // in slot 2, the offset is 240+40=280 below the top padding.
                eleheight = (index * h_Diveder) + ((h_Diveder - height)/2);
                r_t = getPaddingTop() + lp.topMargin + eleheight;
            }

            r_b = height + r_t;
            child.layout(r_l, r_t, r_r, r_b);
            index++;
        }
    }
    
}
