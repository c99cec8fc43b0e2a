package ss.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar filled to a percentage, in its colour, over the view's background.
 */
public class Gauge extends View {
	private final Paint paint = new Paint();
	private double prc;

	public Gauge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPrc(double prc) {
		this.prc = prc;
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, (float) (getWidth() * prc / 100), getHeight(), paint);
	}
}
