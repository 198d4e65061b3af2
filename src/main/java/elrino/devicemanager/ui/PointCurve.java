/*
 * Draws integer support values as a polyline over evenly spaced vertical markers and a zero line,
 * optionally overlaid with a Bezier-smoothed curve. setPointCount() allocates zeroed values, and
 * setPoint() changes them and redraws. onDraw() converts each value through point2pos(), clamped
 * to minValue..maxValue, into an offset above a baseline. The baseline sits at the bottom, or in
 * the middle when symetric is set.
 */
package elrino.devicemanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PointCurve extends View {
    
    public Paint nullLine = new Paint();
    public Paint markerLine = new Paint();
    public Paint curveLine = new Paint();
    public Paint curveLineShadow = new Paint();
    /**
     * Null until setPointCount(); until then only the zero line is drawn.
     */
    private int[] pointvalue;
    public int minValue = 0;
    public int maxValue = 100;
    public boolean symetric = false;
    private boolean smooth=false;
    

    public PointCurve(Context context) {
        super(context);
        init();
    }

    public PointCurve(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PointCurve(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
    	nullLine.setColor(Color.BLACK);
        nullLine.setStrokeWidth(3.0f);
        markerLine.setColor(Color.GRAY);
        markerLine.setStrokeWidth(3.0f);
        curveLine.setColor(Color.RED);
        curveLine.setStrokeWidth(3.0f);
        curveLineShadow.setColor(Color.GRAY);
        curveLineShadow.setStrokeWidth(3.0f);
    }
    @Override
    public void onDraw(Canvas canvas) {
        // Baseline two pixels above the bottom edge.
        int middle=canvas.getHeight()-2;
        if(symetric){
            middle=canvas.getHeight()/2;

        }
        int lastpos[] = null;
        if(pointvalue!=null){
        	// Stützpunkte
            int pointCount=getPointCount();
        	lastpos = new int[pointCount];
        	// Example: width 404 with 5 points gives unit 100 and markers at x = 2, 102, 202, 302,
        	// 402; integer division leaves any remainder at the right.
        	int unit=canvas.getWidth()-4;
        	if(pointCount>1)
        		unit=unit/(pointCount-1);
        	for(int i=0; i< pointCount;i++){
	        	int pos = unit*i+2;
	            canvas.drawLine(pos, 0, pos, canvas.getHeight(), markerLine);
	            lastpos[i]=pos;
        	}
        }
        // Null-Linie
        canvas.drawLine(0, middle, canvas.getWidth(), middle, nullLine);
        // Kurve
        if(pointvalue!=null){
        	for(int i=0; i< pointvalue.length-1;i++){
        		// Screen y grows downward, so the offset is subtracted to draw larger values
        		// higher.
        		int pos=middle-point2pos(this.getPoint(i), canvas.getHeight());
        		int pos1=middle-point2pos( this.getPoint(i+1), canvas.getHeight());
        		// When smooth, the straight segments are drawn in the shadow paint beneath the
        		// smoothed curve.
        		canvas.drawLine(lastpos[i], pos, lastpos[i+1], pos1, smooth?curveLineShadow:curveLine);
            }
        	if(smooth){
        		drawSmooth(canvas,middle);
        	}
        }
	
    }
    
    
    
    private void drawSmooth(Canvas canvas, double baseline) {
		if(this.getPointCount()>1){
			BezierCurve.Point[] points= new BezierCurve.Point[this.getPointCount()];
		
			// Stützpunkte
	          for(int i=0; i< this.getPointCount();i++){
	          	// Example: width 404 with 5 points gives dx 101, so x = 0, 101, 202, 303, 404; Y
	          	// stays the raw value until point2pos().
	          	int dx=canvas.getWidth()/(this.getPointCount()-1);
	              points[i]=new BezierCurve.Point(dx*i,this.getPoint(i));
	          }    
	
	
	
	        // Segments are drawn between consecutive returned points, converted with the same
	        // baseline and scaling.
	        BezierCurve.Point[] controlPoint = BezierCurve.getCurveControlPoints(points);
			for(int i=0; i< controlPoint.length-1;i++){
				double pos = baseline-point2pos((int)controlPoint[i].Y, canvas.getHeight());
				double pos1 = baseline-point2pos((int)controlPoint[i+1].Y, canvas.getHeight());
			    canvas.drawLine((float)controlPoint[i].X, (float)pos, (float)controlPoint[i+1].X, (float)pos1, curveLine);
	        }
		}
	}
	/**
	 * Example: maxValue 100 and height 203 map value 50 to 50/100*200 = 100 pixels; with symetric
	 * and height 206 it maps to 50/100*100 = 50. Scaling divides by maxValue, not by the range.
	 */
	private int point2pos(int value, int height) {
        double hoehe=0;
        int pos;
        if(value<minValue)
            value=minValue;
        if(value>maxValue)
            value=maxValue;
        if(symetric){
            hoehe=(double)value/((double)maxValue)*((double)(height-6)/2);
        }
        else{
            hoehe=(double)value/((double)maxValue)*((double)(height-3));
        }
        pos=(int)(hoehe);
        return pos;
    }
    /**
     * An index beyond the array, or no array at all, reads as 0.
     */
    public int getPoint(int i){
        if(pointvalue!=null&&pointvalue.length>i)
            return pointvalue[i];
        else return 0;
    }
    public void setPoint(int i, int value){
        if(pointvalue!=null&&pointvalue.length>i){
            pointvalue[i]=value;
            invalidate();
        }
    }
    public int getPointCount(){
        if(pointvalue!=null)
            return pointvalue.length;
        else return 0;
    }
    public void setPointCount(int length){
        // Discards all previous values; the new ones start at zero.
        pointvalue=new int[length];
        invalidate();
    }
	public void setSmooth(boolean smooth) {
		this.smooth=smooth;
		invalidate();
	}

}
