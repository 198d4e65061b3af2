/*
 * Shows a curve of pointCount points with one number row per point below it. Point i, counted from
 * 1, is stored under the device value id + ".point" + i. The constructor also sets each point's
 * device maximum to maxValue. update loads every point into the curve and refreshes its row, then
 * turns smoothing on if the value under smoothid is nonzero. store does nothing, since each row
 * stores its own value.
 */
package elrino.devicemanager.ui.items;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import elrino.devicemanager.ui.PointCurve;
import elrino.devicemanager.ui.UIElement;

public class PointCurveElement extends UIElement {
	protected LinearLayout newLayout;
	protected LinearLayout rootLayout;
	
	protected TextView description;
	
	protected PointCurve curve;
	
	protected EditNumberIndirectElement editFields[];
	
	protected String smoothid;
	
	/**
	 * Neue Eintragzelle für eine Kurve
	 * @param layout Layout zum Einbinden
	 * @param id ID der Speicherzelle
	 * @param title Titel
	 * @param indentation Einrueckung
	 */
	public PointCurveElement (LinearLayout layout, String id, String smoothid, String title, int pointCount, int minValue, int maxValue, float indentation) {
		super(id, layout);
		rootLayout = layout;
		
		this.smoothid = smoothid;
		
		// Anzahl der Editfelder verwenden
		editFields = new EditNumberIndirectElement[pointCount];
		
		// Anlegen
        newLayout = new LinearLayout(layout.getContext());
    	newLayout.setOrientation(LinearLayout.VERTICAL);
    	
		LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margin is 38 px for each unit of indentation, as in EditNumberIndirectElement.
        lm.leftMargin += 38*indentation; 
        newLayout.setLayoutParams(lm); 
        
        description = addDescription(newLayout, title != null?title:getID());			// Title
			
		// Groesse bestimmen
		Display display = ((WindowManager) description.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// The curve height is a fifth of the screen width, for example 216 px on a 1080 px wide
		// screen.
		int size = dm.widthPixels / 5;
        
        curve = new PointCurve(newLayout.getContext());                   
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 76 px lines the curve up with the point rows, which are built with indentation 2.0 (2 ×
        // 38).
        pm.leftMargin += 76; 
        pm.rightMargin += 5;            
        pm.topMargin = 9;
        pm.bottomMargin = 19;
        pm.height = size;
        curve.setLayoutParams(pm);        
        
        curve.setPointCount(pointCount);
        curve.minValue = minValue;
        curve.maxValue = maxValue;
        
        newLayout.addView(curve);
        
        // Felder
        for (int i=1;i<=pointCount;i++) {        	
        	String pointId = getID() + ".point" + i;
        	// Each row attaches itself to newLayout as it is built, so the rows appear below the
        	// curve in point order.
        	editFields[i-1] = new EditNumberIndirectElement(newLayout, pointId, (title != null?title:getID()) + ".point" + i, 2.0f, "");	
        	try {
				// Only the maximum is written to the device manager; minValue goes only to the
				// curve. A failure here is printed, and the loop goes on to the next point.
				getDeviceManager().setLongValueMaximum(pointId, maxValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        // The whole block is added to the parent only after the curve and all rows are built.
        rootLayout.addView(newLayout);
	}	

	@Override
	public void setVisible(boolean visible) {
		newLayout.setVisibility(visible?View.VISIBLE:View.GONE);
	}

	@Override
	public void store() {
	}

	@Override
	public void update() {
		try {
			// Curve
			for (int i=1;i<=curve.getPointCount();i++) {
				long value = getDeviceManager().getLongValue(getID() + ".point" + i);
				// The long is cast to int for the curve.
				curve.setPoint(i-1, (int)value);
				editFields[i-1].update();
			}
			
			// Glättung
			if (smoothid != null && !smoothid.isEmpty()) {
				long value = getDeviceManager().getLongValue(smoothid); 
				curve.setSmooth(value != 0);	
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
