/*
 * Lets the user pick a whole number between minValue and maxValue with one digit view per decimal
 * place, each with plus and minus buttons, along with a sign toggle and a slider. The constructor
 * sizes the window, fills the labels, hides places and sign controls the bounds do not need, wires
 * the controls and then shows the initial value. The tv digit views are the shared state:
 * setNumber writes digits and sign into them, getNumber reads them back, and the controls derive
 * new values from getNumber and pass them to setNumber, which drops out-of-range values. OK hands
 * getNumber to the listener given to setListener.
 */
package elrino.devicemanager.ui.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import elrino.devicemanager.R;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.NumberPickerListener;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.ResourceUtil;

public class NumberPickerDialog  extends RemoteDialog {

	/**
	 * Used only as the fallback resource key for the title when the locale has no text for
	 * titleId.
	 */
	private String id;
	private NumberPickerListener listener;
	/**
	 * Inclusive bounds; setNumber ignores any value outside them, so the reset button restores
	 * defaultValue only when it lies within them.
	 */
	private long minValue, maxValue, defaultValue;
	/**
	 * Digit views by place, index 0 for ones up to index 4 for ten-thousands; places the bounds do
	 * not need are set to null, and getNumber and setNumber skip null entries.
	 */
	private TextView tv[]=new TextView[5];
	private Button signButton;

	
	public NumberPickerDialog(final Context context,String id,String titleId, long value, long defaultValue, long minValue, long maxValue, String defaultStr, String infoMin, String infoMax) {
		super(context);
		this.id=id;
		this.minValue=minValue;
		this.maxValue=maxValue;
		this.defaultValue=defaultValue;

		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_numberpicker);
		
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Dialog width is the screen width divided by 1.1, e.g. a 1080 px screen gives a 981 px
		// dialog.
		params.width=(int)(metrics.widthPixels/1.1);
		getWindow().setAttributes(params);
		
		// Place 0 hides every decimal-point marker, so the picker shows a plain integer.
		setDigitPlace(0);
		
		/* Set title and info */
		TextView t=(TextView)findViewById(R.id.tfTitle);
		String localeText=LocaleManager.getInstance().getText(titleId);
		// Falls back to the resource string named by id when the locale has no text for titleId;
		// the info line falls back to empty text.
		t.setText(localeText!=null ? localeText : ResourceUtil.getResourceString(id));
		t=(TextView)findViewById(R.id.tfInfo);
		localeText=LocaleManager.getInstance().getText(titleId+".info");
		t.setText(localeText!=null ? localeText : "");

		/* Cache text views containing integer values */
		tv[0]=(TextView)findViewById(R.id.tv1);
		tv[1]=(TextView)findViewById(R.id.tv10);
		tv[2]=(TextView)findViewById(R.id.tv100);
		tv[3]=(TextView)findViewById(R.id.tv1000);
		tv[4]=(TextView)findViewById(R.id.tv10000);		
		
		signButton=(Button)findViewById(R.id.btnSign);
		
		TextView tfDefaultValue=(TextView)findViewById(R.id.tfDefaultValue);
		String defaultText=tfDefaultValue.getText().toString();
		// defaultStr is appended to the label text the layout already holds.
		defaultText+=" "+defaultStr;
		tfDefaultValue.setText(defaultText);

		/* Set seekbar limits and display slider min/max values */
		try {
			SeekBar sb=(SeekBar)findViewById(R.id.sbSlider);
			try { sb.setMin(0); } catch (Throwable ignored) {}			// setMin is not available on older API levels
			// Progress runs from 0 to maxValue-minValue and maps back to a value by adding
			// minValue, e.g. bounds -500..100 give a maximum progress of 600.
			sb.setMax((int)(maxValue-minValue));
			TextView tfMinimumValue=(TextView)findViewById(R.id.tfMinimumValue);
			tfMinimumValue.setText(tfMinimumValue.getText()+" "+infoMin);
			TextView tfMaximumValue=(TextView)findViewById(R.id.tfMaximumValue);
			tfMaximumValue.setText(tfMaximumValue.getText()+" "+infoMax);
			 
			// With no negative bound the sign can only be plus, so the toggle and the two spacer
			// buttons beside it are hidden.
			if(minValue>=0 && maxValue>=0) {
				findViewById(R.id.btnDummyPlus).setVisibility(View.GONE);
				findViewById(R.id.btnDummyMinus).setVisibility(View.GONE);
				signButton.setVisibility(View.GONE);
			}
			else
				signButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UIElement.vibrate(v.getContext());
						String s=signButton.getText().toString();
						if(s.equals("-"))
							signButton.setText("+");
						else
							signButton.setText("-");
						
						try {
							long num=getNumber();
							// The toggle is undone when the negated value would break a bound,
							// e.g. with bounds -50..100 and 80 shown, -80 is below -50, so the
							// sign returns to plus.
							if(num<minValue || num>maxValue) signButton.setText(s);	// too big/small -> revert
						} catch(Exception ex) { ex.printStackTrace(); }
					}
				});
			
			long shownMax=maxValue;
			// Places above the larger bound magnitude are hidden, e.g. a maximum of 250 keeps three
			// places and nulls tv[3] and tv[4], and -500..100 keeps three. tv[0] is never hidden.
			if(-minValue>maxValue) shownMax=-minValue;	// determine if we need to show <10s...

			if(shownMax<10000) {
				findViewById(R.id.btn10000plus).setVisibility(View.GONE);
				findViewById(R.id.btn10000minus).setVisibility(View.GONE);				
				tv[4].setVisibility(View.GONE);
				tv[4]=null;
			}
			if(shownMax<1000) {
				findViewById(R.id.btn1000plus).setVisibility(View.GONE);
				findViewById(R.id.btn1000minus).setVisibility(View.GONE);				
				tv[3].setVisibility(View.GONE);
				tv[3]=null;
			}
			if(shownMax<100) {
				findViewById(R.id.btn100plus).setVisibility(View.GONE);
				findViewById(R.id.btn100minus).setVisibility(View.GONE);				
				tv[2].setVisibility(View.GONE);
				tv[2]=null;
			}
			if(shownMax<10) {
				findViewById(R.id.btn10plus).setVisibility(View.GONE);
				findViewById(R.id.btn10minus).setVisibility(View.GONE);				
				tv[1].setVisibility(View.GONE);
				tv[1]=null;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		findViewById(R.id.btnResetDefault).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIElement.vibrate(v.getContext());
				// setNumber ignores a default outside the bounds, leaving the display as it is.
				try { setNumber(defaultValue,true); } catch (Exception ex) { ex.printStackTrace(); }
			}
		});
		
		findViewById(R.id.okbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIElement.vibrate(v.getContext());
				// The dialog is dismissed first, then the value read from the digit views goes to
				// the listener if one is set.
				NumberPickerDialog.this.dismiss();
				if(listener!=null)
					listener.onNumberPickerResult(getNumber());
			}
		});
		
		
		findViewById(R.id.cancelbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIElement.vibrate(v.getContext());
				// Unlike the OK path, cancelling never calls the listener.
				NumberPickerDialog.this.cancel();
			}
		});
		
		SeekBar sb=(SeekBar)findViewById(R.id.sbSlider);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// updating is true only while setNumber moves the slider itself, so this skips
				// echoing that change back; a user drag rewrites the digits without moving the
				// slider again.
				if(!updating)
					setNumber((int)(minValue+progress),false);
			}
		});
		
		// Listeners are attached for every place, including hidden ones whose buttons stay GONE.
		addButtonListeners(findViewById(R.id.btn1plus), findViewById(R.id.btn1minus), tv[0]);
		addButtonListeners(findViewById(R.id.btn10plus), findViewById(R.id.btn10minus), tv[1]);
		addButtonListeners(findViewById(R.id.btn100plus), findViewById(R.id.btn100minus), tv[2]);
		addButtonListeners(findViewById(R.id.btn1000plus), findViewById(R.id.btn1000minus), tv[3]);
		addButtonListeners(findViewById(R.id.btn10000plus), findViewById(R.id.btn10000minus), tv[4]);

		// Runs last so the slider listener is already set and the slider starts at value-minValue;
		// a value outside the bounds leaves the layout's initial digits.
		setNumber(value,true);
	}
	
	/** Helper method */
	private void addButtonListeners(View plus, View minus, final TextView tv) {
		plus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIElement.vibrate(v.getContext());
				// The step comes from the button's tag, e.g. a tag of 10 turns 95 into 105, which
				// setNumber ignores when maxValue is 100, so the display stays at 95.
				int step=Integer.parseInt(v.getTag().toString());
				long curr=getNumber();
				setNumber((int)(curr+step),true);
			}
		});
		
		minus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIElement.vibrate(v.getContext());
				int step=Integer.parseInt(v.getTag().toString());
				long curr=getNumber();
				setNumber((int)(curr-step),true);
			}
		});
	}
	
	/** Returns number currently displayed on the number picker */
	public long getNumber() {
		String num="";
		for(int i=0;i<tv.length;i++) {
			if(tv[i]==null) continue;
			// Each higher place is prepended, so tv[0]=5, tv[1]=2, tv[2]=1 reads as 125; the sign
			// button then decides the sign.
			num=tv[i].getText()+num;
		}
		long ret=Integer.parseInt(num);
		
		String sign=signButton.getText().toString();
		if(sign.equals("-")) ret=-ret;
		
		return ret;
	}
	
	private boolean updating=false;

	/** Sets number to display on widget */
	public void setNumber(final long number, boolean updateSlider) {
		try {
			// Out-of-range values return silently without touching the digits, sign or slider.
			if(number<minValue || number>maxValue) return;
			String str=""+Math.abs(number);
			StringBuffer buf=new StringBuffer(str);
			// Reversing puts the ones digit first so index i matches tv[i], e.g. 307 becomes 703
			// and sets tv[0]=7, tv[1]=0, tv[2]=3.
			str=""+buf.reverse();
			for(int i=0;i<tv.length;i++) {
				if(tv[i]==null) continue;
				// Clearing first stops a shorter number from keeping digits of a longer earlier
				// one.
				tv[i].setText("0");
			}
			int nums=Math.min(str.length(),tv.length);
			for(int i=0;i<nums;i++) {
				if(tv[i]==null) continue;
				tv[i].setText(str.charAt(i)+"");
			}
			
			// Zero is shown with a plus sign.
			String sign=number<0 ? "-" : "+";
			signButton.setText(sign);
			
			if(updateSlider) {
				// updating blocks the slider listener while progress is set to number-minValue,
				// e.g. -20 with a minimum of -500 gives 480.
				updating=true;
				((SeekBar)findViewById(R.id.sbSlider)).setProgress((int)(number-minValue));
				updating=false;
			}
		} catch(Exception ex) { ex.printStackTrace(); }
	}	
	
	/* place: 0 -> integer
	 * place: 1 -> fp place 1 (*1)
	 * place: 2 -> fp place 2 (*10)
	 * place: 3 -> fp place 3 (*100)
	 * place: 4 -> fp place 4 (*1000) 
	 * */
	public void setDigitPlace(int place) {
		// At most one of the four marker groups becomes visible; any place other than 1 to 4 hides
		// them all.
		int v=0, v10=0, v100=0, v1000=0;
		
		if(place==1)
			v=View.VISIBLE;
		else
			v=View.GONE;
		
		if(place==2)
			v10=View.VISIBLE;
		else
			v10=View.GONE;
		
		if(place==3)
			v100=View.VISIBLE;
		else
			v100=View.GONE;
		
		if(place==4)
			v1000=View.VISIBLE;
		else
			v1000=View.GONE;
		
		findViewById(R.id.float1).setVisibility(v);
		findViewById(R.id.float1_dummy1).setVisibility(v);
		findViewById(R.id.float1_dummy2).setVisibility(v);
		findViewById(R.id.float10).setVisibility(v10);
		findViewById(R.id.float1_dummy10).setVisibility(v10);
		findViewById(R.id.float1_dummy20).setVisibility(v10);		
		findViewById(R.id.float100).setVisibility(v100);
		findViewById(R.id.float1_dummy100).setVisibility(v100);
		findViewById(R.id.float1_dummy200).setVisibility(v100);
		findViewById(R.id.float1000).setVisibility(v1000);
		findViewById(R.id.float1_dummy1000).setVisibility(v1000);
		findViewById(R.id.float1_dummy2000).setVisibility(v1000);
	}
	
	/**
	 * Only the OK button calls this listener, so cancelling reports nothing.
	 */
	public void setListener(NumberPickerListener listener) {
		this.listener=listener;
	}
	
}
