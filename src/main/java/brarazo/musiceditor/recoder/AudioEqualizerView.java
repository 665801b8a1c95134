/*
 * Keeps a window of levels that slides as addData trims the oldest. m_FirstBar counts the bars
 * that have scrolled off, so stop marks and the play position, given as absolute bar numbers, can
 * be placed within the window. onDraw right-aligns the bars and scales each level against MAX_DB,
 * up to half the view's height above and below the middle. It then draws the marks. Every change
 * calls invalidate, which Android allows only on the UI thread.
 */
package brarazo.musiceditor.recoder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The recording's levels, one bar for each getPitchTime() ms of sound, the newest at the right.
 * Bars are red while recording and grey when stopped; a blue line marks each place where the
 * recording stopped and a green one the play position. Positions are in bars from the recording's
 * start.
 */
public class AudioEqualizerView extends View {
    /** Milliseconds of sound in one bar. */
    private static final int PITCH_TIME = 50;
    /** The level of a full-scale sample, as Util.getDB gives it. */
    private static final double MAX_DB = 90.3;

    /**
     * Bar width and gap are 3 dp and 1 dp converted to pixels, so at a density of 2 each bar steps
     * 8 px.
     */
    private final float m_BarWidth;
    private final float m_BarGap;
    private final Paint m_Paint = new Paint();

    private final ArrayList<Double> m_Data = new ArrayList<>();
    /**
     * Absolute bar numbers of the stop marks. They are kept when their bars are trimmed and then
     * lie at negative x, off the left edge.
     */
    private final ArrayList<Long> m_Stops = new ArrayList<>();
    /** The bar number of the first level in m_Data. */
    private long m_FirstBar;
    private boolean m_Recording;
    private float m_PlayPosition = -1;

    public AudioEqualizerView(Context context) {
        this(context, null);
    }

    public AudioEqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        m_BarWidth = 3 * density;
        m_BarGap = density;
    }

    public int getPitchTime() {
        return PITCH_TIME;
    }

    /** The count of bars that fit in width pixels. */
    public int getMaxPitchCount(int width) {
        // Example: 1000 px at 4 px a step gives 250 bars. ceil also counts a bar that is only
        // partly in view.
        return (int) Math.ceil(width / (m_BarWidth + m_BarGap));
    }

    /** Drops all bars; the next one added is bar number firstBar. */
    public void clearView(long firstBar) {
        m_Data.clear();
        m_Stops.clear();
        m_FirstBar = firstBar;
        invalidate();
    }

    public void addData(double db) {
        m_Data.add(db);
        // Only the bars that fit are kept.
        int max = getMaxPitchCount(getWidth());
        // Before layout the width is 0 and nothing is trimmed, so early bars are all kept until
        // the view is measured.
        while (getWidth() > 0 && m_Data.size() > max) {
            m_Data.remove(0);
            m_FirstBar++;
        }
        invalidate();
    }

    public void recordAudio() {
        m_Recording = true;
        invalidate();
    }

    public void stopAudio() {
        m_Recording = false;
        invalidate();
    }

    /** Marks the place after the last bar, where the recording stopped. */
    public void drawStop() {
        // The bar number just past the newest: with m_FirstBar at 10 and 5 bars, this is 15.
        m_Stops.add(m_FirstBar + m_Data.size());
        invalidate();
    }

    /** The play position in bars; -1 hides it. */
    public void playAudio(float position) {
        m_PlayPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = m_BarWidth + m_BarGap;
        float middle = getHeight() / 2f;
        // The last bar ends at the right edge.
        float left = getWidth() - m_Data.size() * step;

        m_Paint.setColor(m_Recording ? Color.RED : Color.GRAY);
        for (int i = 0; i < m_Data.size(); i++) {
            // Levels above MAX_DB are clipped. A level of 45.15 makes half the half-height, so the
            // bar spans half the view's height in all.
            float half = (float) (Math.min(m_Data.get(i), MAX_DB) / MAX_DB) * middle;
            float x = left + i * step;
            canvas.drawRect(x, middle - half, x + m_BarWidth, middle + half, m_Paint);
        }

        m_Paint.setColor(Color.BLUE);
        for (long stop : m_Stops) {
            // Converts an absolute bar number to x: a stop at bar 15 with m_FirstBar at 10 sits 5
            // steps right of the first bar.
            float x = left + (stop - m_FirstBar) * step;
            canvas.drawLine(x, 0, x, getHeight(), m_Paint);
        }

        if (m_PlayPosition >= 0) {
            m_Paint.setColor(Color.GREEN);
            // m_PlayPosition is a float, so the line can fall between bars.
            float x = left + (m_PlayPosition - m_FirstBar) * step;
            canvas.drawLine(x, 0, x, getHeight(), m_Paint);
        }
    }
}
