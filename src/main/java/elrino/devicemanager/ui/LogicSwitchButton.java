package elrino.devicemanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.exception.MessageIOException;
import elrino.devicemanager.communication.factory.GenericMessage;
import elrino.devicemanager.communication.factory.MessageFactory;

/**
 * View that drives one logic switch on the device, either as a momentary key held while pressed or
 * as a single press.
 */
public class LogicSwitchButton extends View implements DeviceManager.Listener {

	private int logicSwitch;

	private DeviceManager deviceManager;

	private boolean active;

	private boolean isSwitch;

	private String buttonText;



	// Paint / Drawing related elements ///////////////////////////////////////////////////////////

	// Strich dicke des Buttons
	private final float STROKE_BUTTON = 5.0f;

	// "Rundung" der Buttonecken
	private final float ROUND_BUTTON = 25;

	// Hintergrundfarbe des Buttons wenn AKTIV
	private final int COLOR_BUTTON_ACTIVE_BACK = Color.rgb(100, 150, 230);
	// Strichfarbe des Buttons wenn AKTIV
	private final int COLOR_BUTTON_ACTIVE_STROKE = Color.rgb(150, 200, 255);
	// Schriftfarbe des Buttons wenn AKTIV
	private final int COLOR_BUTTON_ACTIVE_TEXT = Color.rgb(255, 255, 255);

	// Hintergrundfarbe des Buttons wenn INAKTIV
	private final int COLOR_BUTTON_INACTIVE_BACK = Color.rgb(100, 100, 100);
	// Strichfarbe des Buttons wenn INAKTIV
	private final int COLOR_BUTTON_INACTIVE_STROKE = Color.rgb(150, 150, 150);
	// Schriftfarbe des Buttons wenn INAKTIV
	private final int COLOR_BUTTON_INACTIVE_TEXT = Color.rgb(255, 255, 255);

	public LogicSwitchButton(Context context) {
		super(context);
		init();
	}

	public LogicSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LogicSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
	}

	// Handler derFunktion, welcher das DeviceManager beim Auftreten von bestimmenten
	// Verbindungsereignissen aufruft...
	@Override
	public void onConnectionChange(final int reason) {

		// Wenn der Button kein Schalter ist, dann nachschauen ob Taste geschaltet ist oder nicht...
		if (!isSwitch) {
			// Only reason 9 refreshes the state, and only for single-press buttons. A momentary
			// key's state comes from touch alone.
			if (reason == STATUS_AVAILABLE) {
				try {
					final long logicswitch = getDeviceManager().getStatusLongValue("logic_switch");
					// invalidate must run on the view's thread, so the state change is posted
					// there.
					post(new Runnable() {
						public void run() {
							// Example: logicSwitch 3 tests mask 8 of the "logic_switch" status.
							active = (logicswitch & (1 << logicSwitch)) != 0;
							invalidate();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	// Methode, welche das Zeichnen des Elements realisiert...
	@Override
	protected void onDraw(Canvas painter) {

		// Breite und Höhe des Objekts ermitteln
		int w = painter.getWidth();
		int h = painter.getHeight();

		// Das gezeichnete Objekt soll immer kleiner sein als
		// Die für das View vorgegebenen Ausmassen, sonst wird es abgeschnitten...

		// Pinsel initialisieren
		Paint myPaint = new Paint();
		myPaint.setStrokeWidth(STROKE_BUTTON);

		// Rechteck einrichten
		RectF buttonRec = new RectF(STROKE_BUTTON, STROKE_BUTTON, w - 20, h - 10);

		// Button zeichnen...
		myPaint.setStyle(Paint.Style.FILL);
		myPaint.setColor(active ? COLOR_BUTTON_ACTIVE_BACK : COLOR_BUTTON_INACTIVE_BACK);
		painter.drawRoundRect(buttonRec, ROUND_BUTTON, ROUND_BUTTON, myPaint);

		myPaint.setStyle(Paint.Style.STROKE);
		myPaint.setColor(active ? COLOR_BUTTON_ACTIVE_STROKE : COLOR_BUTTON_INACTIVE_STROKE);
		painter.drawRoundRect(buttonRec, ROUND_BUTTON, ROUND_BUTTON, myPaint);
		// Text in den Button schreiben...

		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		// Example: a height of 100 gives 50 px text, shifted down 20 px to sit roughly centered.
		textPaint.setTextSize(getHeight() / 2);
		textPaint.setColor(active ? COLOR_BUTTON_ACTIVE_TEXT : COLOR_BUTTON_INACTIVE_TEXT);
		StaticLayout sl = new StaticLayout(buttonText, textPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		painter.save();
		painter.translate(0, getHeight() / 5);
		sl.draw(painter);
		painter.restore();
	}


	public int getLogicSwitch() {
		return this.logicSwitch;
	}


	/**
	 * The label comes from "devicetext." plus the switch number. A momentary key sends 1 on press
	 * and 0 on release. Otherwise each click sends 255.
	 */
	public void setLogicSwitch(final int logicSwitch, boolean isSwitch) {
		this.logicSwitch = logicSwitch;
		this.isSwitch = isSwitch;
		buttonText = LocaleManager.getInstance().getText("devicetext." + logicSwitch);
		if (isSwitch) {		// Wenn der Button ein Schalter ist, ist er nur solange aktiv, wie er gedrückt wird...
			// Event-Handler für das Drücken und Loslassen des Buttons
			setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					try {
						// The touch listener runs on the UI thread, so these sends block it until
						// the device answers. Returning true consumes every event, so no click is
						// raised.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							LogicSwitchButton.this.active = true;
							LogicSwitchButton.this.invalidate();
							GenericMessage message = MessageFactory.getInstance().getMessage("LogicSwitchMessage");
							message.setLongValue("value", 1);
							message.setLongValue("switchid", logicSwitch);
							DeviceManager deviceManager = LogicSwitchButton.this.getDeviceManager();
							deviceManager.sendAndReadMessage(message.getCommandID("SETLOGICSWITCH"), message.getBuffer());
						}
						// A cancelled gesture (e.g. a scrolling parent took the finger) releases
						// the key as lifting it does.
						if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							LogicSwitchButton.this.active = false;
							LogicSwitchButton.this.invalidate();
							GenericMessage message = MessageFactory.getInstance().getMessage("LogicSwitchMessage");
							message.setLongValue("value", 0);
							message.setLongValue("switchid", logicSwitch);
							DeviceManager deviceManager = LogicSwitchButton.this.getDeviceManager();
							deviceManager.sendAndReadMessage(message.getCommandID("SETLOGICSWITCH"), message.getBuffer());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
		} else {		// Wenn der Button kein Schalter ist, soll er nur gedrückt werden...
			// Event-Handler für das Loslassen des Buttons
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UIElement.vibrate(getContext());
					// Sent on a new thread to keep the UI responsive. A null reply and any error
					// are only printed.
					new Thread(){
					public void run() {
						LogicSwitchButton.this.post(new Runnable() {
							@Override
							public void run() {
							}

						});
						try {
							GenericMessage message = MessageFactory.getInstance().getMessage("LogicSwitchMessage");
							message.setLongValue("value", 255);
							message.setLongValue("switchid", logicSwitch);
							DeviceManager deviceManager = getDeviceManager();
							Message m = deviceManager.sendAndReadMessage(message.getCommandID("SETLOGICSWITCH"), message.getBuffer());
							if (m == null) {
								throw new MessageIOException("Could not send logicswitch message");
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					};
					}.start();
				}
			});
		}

	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	/**
	 * Passing null removes this view as listener from the current manager; a new manager replaces
	 * the current one as well.
	 */
	public void setDeviceManager(DeviceManager deviceManager) {
		if (deviceManager != null) {
			if (this.deviceManager != null) this.deviceManager.removeListener(this);
			deviceManager.addListener(this);
		} else {
			if (this.deviceManager != null) this.deviceManager.removeListener(this);

		}
		this.deviceManager = deviceManager;
	}


}
