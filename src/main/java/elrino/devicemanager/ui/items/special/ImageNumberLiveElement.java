/*
 * Shows a picture chosen by a live device value, in a vertical layout added to the root layout.
 * The constructor adds an empty ImageView and registers the element as a device listener. Each
 * onConnectionChange with an available status reads the value for the id and posts work to the
 * view's thread that builds a file name from path, image name and value, then loads and scales
 * that image to half the screen width. The listener is removed in onDestroy.
 */
package elrino.devicemanager.ui.items.special;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.DefinitionImage;

public class ImageNumberLiveElement extends UIElement implements DeviceManager.Listener {
    /**
     * Prefix of the image file name; path, imagename and the live value are concatenated with no
     * separator added.
     */
    protected String path;
    protected String imagename;
    protected ImageView icon;
    protected TextView description;
    protected LinearLayout newLayout;
    protected LinearLayout rootLayout;

    public ImageNumberLiveElement(LinearLayout rootLayout, String id, String path, String imagename) {
        super(id,rootLayout);

        this.rootLayout = rootLayout;
        this.path = path;
        this.imagename = imagename;

        newLayout = new LinearLayout(rootLayout.getContext());
        newLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        newLayout.setLayoutParams(params);
        rootLayout.addView(newLayout);

        icon = new ImageView(newLayout.getContext());
        newLayout.addView(icon);

        ((LinearLayout.LayoutParams)icon.getLayoutParams()).leftMargin += 5;
        ((LinearLayout.LayoutParams)icon.getLayoutParams()).rightMargin += 5;
        ((LinearLayout.LayoutParams)icon.getLayoutParams()).topMargin += 10;
        ((LinearLayout.LayoutParams)icon.getLayoutParams()).bottomMargin += 20;
        ((LinearLayout.LayoutParams)icon.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Paired with removeListener in onDestroy.
        getDeviceManager().addListener(this);
    }

    @Override
    public void update() {
    }

    @Override
    public void store() {
    }

    @Override
    public void onDestroy() {
        getDeviceManager().removeListener(this);
    }

    @Override
    public void onConnectionChange(int status) {
        if (status == STATUS_AVAILABLE) {
            try {
                // Read on the calling thread; loading the file and setting the bitmap happen in
                // the Runnable posted to the icon's thread.
                final long rcvalue = getDeviceManager().getStatusLongValue(getID());
                icon.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // E.g. imagename "mode" and value 3 resolve "<path>mode3.png"; if no
                            // such file exists the icon keeps its previous image.
                            String fileName = DefinitionImage.resolve(icon.getContext(), path+imagename+rcvalue+".png");
                            File img = new File(fileName);
                            if (img.exists()) {
                                WindowManager w = (WindowManager) icon.getContext().getSystemService(Context.WINDOW_SERVICE);
                                Display d = w.getDefaultDisplay();
                                DisplayMetrics metrics = new DisplayMetrics();
                                d.getMetrics(metrics);
                                // The target width is half the screen, e.g. 540 px on a screen
                                // 1080 px wide.
                                int width = metrics.widthPixels / 2;
                                double ratioFactor = 1.0;
                                BitmapFactory.Options dimensions = new BitmapFactory.Options();
                                // A bounds-only decode returns no bitmap and only fills outWidth
                                // and outHeight, so the aspect ratio is found without loading the
                                // pixels.
                                dimensions.inJustDecodeBounds = true;
                                Bitmap bitmap = BitmapFactory.decodeFile(fileName, dimensions);
                                // A zero width means the bounds could not be read; the ratio then
                                // stays 1.0 and the image is treated as square.
                                if (dimensions.outWidth > 0)
                                    ratioFactor = (double) dimensions.outHeight / dimensions.outWidth;
                                // Keeps the aspect ratio, e.g. a 400x200 image gives ratio 0.5 and
                                // a target of 540x270 on a 1080 px screen.
                                double height = width * ratioFactor;
                                // The file is decoded again for the target size, and the result is
                                // then scaled to exactly width by height.
                                bitmap = decodeSampledBitmapFromFile(fileName, width, (int) height);
                                bitmap = scaleBitmap(bitmap, width, (int) height);
                                icon.setImageBitmap(bitmap);
                            }
                        } catch (Exception ex) {
                            // A failed load only logs the exception, and the icon keeps whatever
                            // it showed before.
                            ex.printStackTrace();
                        }
                        // Runs after every load attempt, successful or not, because it sits
                        // outside the inner try.
                        checkVisible();
                    }
               });
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void setVisible(boolean vis) {
        // GONE hides the icon's whole layout and frees its space.
        newLayout.setVisibility(vis?View.VISIBLE:View.GONE);
    }
}
