package elrino.devicemanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Inclinometer: a dial with a scale, the vehicle symbol rotated by the current angle, marks at
 * plus and minus the alarm angle and the angle as text. At or beyond the alarm angle the needle and
 * the text turn red.
 */
public class AngleGaugeWidget extends View {

	private Drawable symbol;
	private long alarmAngle = 0;
	private long angle = 0;

	private final Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint alarmPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AngleGaugeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		dialPaint.setColor(Color.rgb(60, 60, 60));
		dialPaint.setStyle(Paint.Style.STROKE);
		dialPaint.setStrokeWidth(6.0f);
		scalePaint.setColor(Color.GRAY);
		scalePaint.setStrokeWidth(3.0f);
		alarmPaint.setColor(Color.RED);
		alarmPaint.setStrokeWidth(8.0f);
		needlePaint.setStrokeWidth(6.0f);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Sets the symbol drawn in the middle of the dial, e.g. the vehicle seen from the side.
	 */
	public void setSymbolImage(int resId) {
		symbol = getContext().getDrawable(resId);
		invalidate();
	}

	/**
	 * Sets the alarm angle in degrees; 0 shows no alarm marks.
	 */
	public void setAlarmangle(long alarmAngle) {
		this.alarmAngle = Math.abs(alarmAngle);
		invalidate();
	}

	/**
	 * Sets the current angle in degrees, positive clockwise.
	 */
	public void setAngle(long angle) {
		this.angle = angle;
		invalidate();
	}

	private boolean isAlarm() {
		return alarmAngle > 0 && Math.abs(angle) >= alarmAngle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2.0f;
		float cy = getHeight() / 2.0f;
		float radius = Math.min(cx, cy) - 8;
		if (radius <= 0)
			return;

		// Dial and scale marks every 15 degrees, 0 at the top
		canvas.drawCircle(cx, cy, radius, dialPaint);
		for (int a = -180; a < 180; a += 15) {
			canvas.save();
			canvas.rotate(a, cx, cy);
			canvas.drawLine(cx, cy - radius, cx, cy - radius + (a % 45 == 0 ? 24 : 12), scalePaint);
			canvas.restore();
		}

		// Alarm marks at plus and minus the alarm angle
		if (alarmAngle > 0) {
			for (int sign = -1; sign <= 1; sign += 2) {
				canvas.save();
				canvas.rotate(sign * alarmAngle, cx, cy);
				canvas.drawLine(cx, cy - radius - 6, cx, cy - radius + 30, alarmPaint);
				canvas.restore();
			}
		}

		int color = isAlarm() ? Color.RED : Color.rgb(100, 150, 230);

		// Symbol and needle rotated by the angle
		canvas.save();
		canvas.rotate(angle, cx, cy);
		if (symbol != null) {
			// Fit the symbol into 1.1 radius, keeping its aspect ratio
			float w = Math.max(symbol.getIntrinsicWidth(), 1), h = Math.max(symbol.getIntrinsicHeight(), 1);
			float scale = radius * 1.1f / Math.max(w, h);
			int hw = (int) (w * scale / 2), hh = (int) (h * scale / 2);
			symbol.setBounds((int) cx - hw, (int) cy - hh, (int) cx + hw, (int) cy + hh);
			symbol.draw(canvas);
		}
		needlePaint.setColor(color);
		canvas.drawLine(cx, cy - radius * 0.65f, cx, cy - radius + 4, needlePaint);
		canvas.restore();

		// Angle as text below the symbol
		textPaint.setColor(color);
		textPaint.setTextSize(radius / 4);
		canvas.drawText(angle + "°", cx, cy + radius * 0.85f, textPaint);
	}
}
