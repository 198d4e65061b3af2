/*
 * Draws a throttle strip in the left third and a steering area in the rest, and streams both knob
 * positions to the device. onTouchEvent writes clamped positions, onDraw derives neutral points
 * and limits from the canvas size, and the thread begun by startsend scales the positions and
 * sends a RemoteControlMessage each cycle until stopsend; these fields are shared by the UI thread
 * and that sender thread.
 */
package elrino.devicemanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.communication.factory.GenericMessage;
import elrino.devicemanager.communication.factory.MessageFactory;

public class RCControlWidget extends View {
	
	/**
	 * Value sent with the knob at the top limit; throttleMaxReverse is sent with it at the bottom
	 * limit.
	 */
	private int throttleMaxForward = 1000;

	private int throttleMaxReverse = -300;

	/**
	 * Pixel half-heights of the grey bands drawn around each neutral point; the send calculation
	 * does not read them.
	 */
	private int throttleDeadzone = 100;

	private int stearDeadzone = 100;
	
	private Paint paintSeparator = new Paint();
	
	private Paint paintDeadzone = new Paint();

	private Paint paintText = new Paint();

	private Paint paintThrottle = new Paint();

	private Paint paintStear = new Paint();

	/**
	 * Coordinates below -99 mark a released or not yet laid-out control; onDraw replaces them and
	 * the sender reads them as neutral.
	 */
	private float throttleX = -100.f;
	private float throttleY = -100.f;

	private float throttleMinY = -100.f;
	private float throttleMaxY = -100.f;
	
	private float throttleNullY = -100.f;
	private float throttleDeadzoneY1 = -100.f;
	private float throttleDeadzoneY2 = -100.f;
	
	private float stearX = -100.f;

	private float stearNullX = -100.f;
	private float stearMinX = -100.f;
	private float stearMaxX = -100.f;
	
	private float stearDeadzoneX1 = -100.f;
	private float stearDeadzoneX2 = -100.f;
	
	/**
	 * Pixels from steering neutral to the right limit; the left limit is equally far, so both ends
	 * map to plus or minus 1000.
	 */
	private float stearRange = -100.f;

	private float stearY = -100.f;

	/**
	 * One third of the canvas width, set in onDraw; until the first draw it is 0, so no touch can
	 * reach the throttle.
	 */
	private float throttleSeparatorPos = 0.f;
	private volatile Thread sendThread;
	
	private volatile boolean stopSending = false;
	
	public RCControlWidget(Context context) {
		super(context);
		init();
	}

	public RCControlWidget(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	public RCControlWidget(Context context, AttributeSet attr, int defAttr) {
		super(context, attr, defAttr);
		init();
	}
	
	private void init() {
		setBackgroundColor(0xFF000000);
		
		paintThrottle.setColor(0xFFFF0000);
		paintThrottle.setStrokeWidth(3);

		paintStear.setColor(0xFF00FF00);
		paintStear.setStrokeWidth(3);

		paintText.setColor(0xFFFFFFFF);
		paintText.setTextSize(100);
		paintText.setTextAlign(Paint.Align.CENTER);
		
		paintSeparator.setColor(0xFF888888);
		paintSeparator.setStrokeWidth(3);
		
		paintDeadzone.setColor(0xFF444444);
		paintDeadzone.setStrokeWidth(10);
	}
	
	/**
	 * Starts a sender only when none is registered; after stopsend a new one may start while the
	 * old one finishes its current cycle.
	 */
	public void startsend() {
		if(sendThread == null) {
			stopSending = false;
			sendThread = new Thread() { 
				public void run() {
					// A thread that stopsend has let go of ends, also when a new one has started.
					while(stopSending == false && sendThread == this) {
						try {
							// -100 marks a released control (see onTouchEvent), which sends neutral.
							float y = throttleY, x = stearX;
							float throttle = y < -99.f ? 0.f : (throttleNullY - y);
							// A knob above neutral scales by throttleMaxForward, a knob below by
							// throttleMaxReverse. With height 1000: nullY 750, minY 100 and maxY
							// 1000, so Y 100 sends 1000 and Y 1000 sends -300.
							throttle = throttle > 0.f ? (throttle / (throttleNullY - throttleMinY))*throttleMaxForward : (throttle / (throttleNullY - throttleMaxY))*throttleMaxReverse;
							// Width 1500 and height 1000 give nullX 1000 and range 400, so x 1200
							// sends 500.
							float stear = x < -99.f ? 0.f : (x - stearNullX) / stearRange * 1000.f;

							GenericMessage gm = MessageFactory.getInstance().getMessage("RemoteControlMessage");
							gm.setLongValue("checktime", 200);
							gm.setLongValue("throttle", (long)throttle);
							gm.setLongValue("stear", (long)stear);
							gm.setLongValue("mode", 3000);
							gm.setLongValue("gain", 3000);
							
							ApplicationData.deviceManager.sendAndReadMessage(gm.getCommandID("REMOTECONTROL"), gm.getBuffer());
							// Pauses 20 ms after each exchange, capping the rate below 50 messages
							// per second.
							Thread.sleep(20);
						} catch(Exception e) {
							Log.e("devicemanager", "Error while sending rc commend", e);
							// Any failure ends the loop; a later startsend starts a new one.
							stopSending = true;
							if(sendThread == this) sendThread = null;
						}
					}	
				} 
			};
			sendThread.setName("RCSendControl");
			sendThread.start();
		}
	}

	public void stopsend() {
		stopSending = true;
		sendThread = null;
	}

	/**
	 * On UP or CANCEL no pointer is taken, so both knobs release; otherwise the first pointer on
	 * each side drives that knob.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handlethrottle = false;
		boolean handlestear = false;

		for(int i=0; i<ev.getPointerCount(); i++) {
			if(ev.getAction() == MotionEvent.ACTION_CANCEL) continue;
			if(ev.getAction() == MotionEvent.ACTION_UP) continue;

			// The split lies one knob radius, a tenth of the height, left of the drawn line:
			// height 1000 and separator 500 put it at x 400, and a pointer exactly there drives
			// neither knob.
			if(!handlethrottle && ev.getX(i) < (throttleSeparatorPos - getHeight()/10)) {
				handlethrottle = true;
				
				throttleY = Math.max(throttleMinY, Math.min(throttleMaxY, ev.getY(i)));
			}
			if(!handlestear && ev.getX(i) > (throttleSeparatorPos - getHeight()/10)) {
				handlestear = true;
				
				stearX = Math.max(stearMinX, Math.min(stearMaxX, ev.getX(i)));
			}
		}
		
		// -100 marks a released control. onDraw then moves the knob back to neutral; until then the
		// sender sends neutral.
		if(!handlethrottle) {
			throttleX = -100.f;
			throttleY = -100.f;
		}
		if(!handlestear) {
			stearX = -100.f;
			stearY = -100.f;
		}
		
		invalidate();
		return true;
	}

	/**
	 * Limits and neutral points are recomputed only while a knob holds the sentinel, so a size
	 * change takes effect after the next release.
	 */
	public void onDraw(Canvas c) {
		throttleSeparatorPos = c.getWidth()/3;
		
		c.drawLine(throttleSeparatorPos, 0, throttleSeparatorPos, c.getHeight(), paintSeparator);
		c.drawText("Gas", throttleSeparatorPos/2, 100, paintText);
		c.drawText("Lenkung", throttleSeparatorPos+(c.getWidth()-throttleSeparatorPos)/2, 100, paintText);

		if(throttleX<-99.f) {
			throttleX = throttleSeparatorPos/2;
		}
		if(throttleY<-99.f) {
			// Neutral sits three quarters down, leaving more travel forward than in reverse.
			throttleNullY = throttleY = c.getHeight()-c.getHeight()/4;
			throttleMinY = c.getHeight()/10;
			throttleMaxY = c.getHeight();
			
			throttleDeadzoneY1 = throttleNullY - throttleDeadzone;
			throttleDeadzoneY2 = throttleNullY + throttleDeadzone;
		}
		
		c.drawLine(throttleX, throttleMinY, throttleX, throttleMaxY, paintDeadzone);
		c.drawRect(0, throttleDeadzoneY1, throttleSeparatorPos, throttleDeadzoneY2, paintDeadzone);
		c.drawCircle(throttleX, throttleY, c.getHeight()/10, paintThrottle);

		if(stearX<-99.f) {
			stearNullX = stearX = throttleSeparatorPos+(c.getWidth()-throttleSeparatorPos)/2;
			// Limits are inset by the knob radius so the circle stays inside the steering area.
			stearMinX = throttleSeparatorPos+c.getHeight()/10;
			stearMaxX = c.getWidth()-c.getHeight()/10;
			
			stearDeadzoneX1 = stearNullX - stearDeadzone;
			stearDeadzoneX2 = stearNullX + stearDeadzone;
			
			stearRange = stearMaxX - stearNullX;
		}
		if(stearY<-99.f) {
			stearY = c.getHeight()/2;
		}
		
		c.drawLine(stearMinX, stearY, stearMaxX, stearY, paintDeadzone);
		c.drawRect(stearDeadzoneX1, 150, stearDeadzoneX2, c.getHeight(), paintDeadzone);
		c.drawCircle(stearX, stearY, c.getHeight()/10, paintStear);
	}
}
