/*
 * Shows an image picked by a numeric device value. update reads the long, appends it to imagename
 * with ".png", puts path in front and resolves the result through DefinitionImage. If the file
 * exists, it is decoded and drawn at half the screen width with its aspect ratio kept. If the file
 * is missing, the previous image stays. store does nothing, because the element only displays.
 */
package elrino.devicemanager.ui.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.DefinitionImage;

public class ImageNumberElement extends UIElement {
	protected TextView description;
	protected ImageView icon;
	protected LinearLayout newLayout;
	protected LinearLayout rootLayout;

	protected String path;
	protected String imagename;
	
	/**
	 * Neue Bildzelle anlegen
	 * @param layout Layout zum Einhängen
	 * @param id ID der Zelle
	 * @param path Pfad der Bilder
	 * @param imagename Anfang des Bildnamens
	 * @param title Titel
	 */
	public ImageNumberElement(LinearLayout layout, final String id, final String path, final String imagename, final String title) {
		super(id, layout);
		
		rootLayout = layout;
		
		this.path = path;
		this.imagename = imagename;

		newLayout = new LinearLayout(layout.getContext());
		newLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		newLayout.setLayoutParams(lm);
		layout.addView(newLayout);

		description = addDescription(newLayout, (title != null && !title.equals(""))?title:id);

		icon = new ImageView(newLayout.getContext());
		newLayout.addView(icon); 
			
		((LinearLayout.LayoutParams) icon.getLayoutParams()).leftMargin += 5; 
		((LinearLayout.LayoutParams) icon.getLayoutParams()).rightMargin += 5; 
		((LinearLayout.LayoutParams) icon.getLayoutParams()).topMargin += 10; 
		((LinearLayout.LayoutParams) icon.getLayoutParams()).bottomMargin += 20;
        ((LinearLayout.LayoutParams) icon.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT; 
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
			long value = getDeviceManager().getLongValue(getID());
			// For example, imagename "mode" and value 3 give "mode3.png". path is joined with no
			// separator, so it must end with one.
			String filename = imagename + value + ".png";
			
			String filenameComplete = path + filename;
			String regularPath = DefinitionImage.resolve(icon.getContext(), filenameComplete);
			
            File file = new File(regularPath);
            if (file.exists()) {
            	// auf Displaygröße anpassen
				Display display = ((WindowManager) icon.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				int width = dm.widthPixels / 2;          
				
				// Bildabmessungen ermitteln
            	BitmapFactory.Options options = new BitmapFactory.Options();
            	// This pass reads only the image size into outWidth and outHeight, without
            	// decoding pixels.
            	options.inJustDecodeBounds = true;
            	BitmapFactory.decodeFile(regularPath, options);      	
	            
            	double ratio = 1;
            	// outWidth stays 0 or below when the size can't be read; ratio then stays 1 and
            	// the image is drawn square.
            	if (options.outWidth > 0) {
            		ratio = (double) options.outHeight / options.outWidth;
            	}
            	
            	// For example, a 1080 px wide screen gives width 540, and an 800x600 image gives
            	// ratio 0.75 and height 405.
            	int height = (int)(ratio * width);
                Bitmap bitmap = UIElement.decodeSampledBitmapFromFile(regularPath, width, height);

                bitmap = scaleBitmap(bitmap, width, height);
                icon.setImageBitmap(bitmap);
            }
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Draws the source into a new ARGB bitmap of exactly newWidth by newHeight with bitmap
	 * filtering. Each axis is scaled on its own, so aspect ratio is kept only if the caller's
	 * sizes keep it; for example 270x200 to 540x405 gives scaleX 2.0 and scaleY 2.025.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
		Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

		float scaleX = newWidth / (float) bitmapToScale.getWidth();
		float scaleY = newHeight / (float) bitmapToScale.getHeight();
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(scaleX, scaleY, 0, 0);

		Canvas canvas = new Canvas(scaledBitmap);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(bitmapToScale, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

		return scaledBitmap;
	}
}
