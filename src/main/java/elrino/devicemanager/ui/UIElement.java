package elrino.devicemanager.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.activity.DialogManagerActivity;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.util.DefinitionImage;
import elrino.devicemanager.util.ResourceUtil;

/**
 * Base for UI elements defined by ID. The lifecycle methods are empty for subclasses to override.
 * The static helpers build description, value and button views.
 */
public class UIElement {

    public static int textColor(View v) {
        return v.getResources().getColor(R.color.text_primary);
    }
    public static int textSecondaryColor(View v) {
        return v.getResources().getColor(R.color.text_secondary);
    }

    public static final int BASE_SIZE = 19;
    public static final int DESCRIPTION_HEADER_COLOR = Color.rgb(210, 210, 210);
    public static final int DESCRIPTION_BODY_COLOR = Color.rgb(230, 230, 230);
    public static final int TEXT_COLOR = Color.BLACK;

    protected String id;
    protected Expression visible = null;
    protected String postChange = "";
    protected View view4context;

    /**
     * Konstruktor für ein UI-Element mit der angegebenen ID, die auch in der Definitionsdatei vorkommt und dazu
     * als Rückgabewert von Messages dient.
     *
     * @param id
     * @param view4context
     */
    public UIElement(String id, View view4context) {
        this.id = id;
        this.view4context = view4context;
    }

    public String getID() {
        return id;
    }

    public void setPostChange(String postChange) {
        this.postChange = postChange;
    }

    /**
     * Runs only for a non-empty postChange, and only when the context is a DialogManagerActivity.
     */
    protected void firePostChange() {
        if (postChange != null && !postChange.isEmpty() && view4context.getContext() instanceof DialogManagerActivity)
            ((DialogManagerActivity) view4context.getContext()).executePostChange(postChange);
    }

    /**
     * A null or empty string keeps the previous expression.
     */
    public void setVisible(String visibleExpression) {
        if (visibleExpression != null && !visibleExpression.equals(""))
            this.visible = new Expression(visibleExpression, getDeviceManager());
    }

    /**
     * getValue returns a boolean, so this calls setVisible(boolean), which does nothing here.
     */
    public void checkVisible() {
        if (this.visible != null) {
            setVisible(this.visible.getValue());
        }
    }

    /**
     * Returns null outside a DialogManagerActivity. Expression lookups then fail per variable and
     * are only logged.
     */
    public DeviceManager getDeviceManager() {
        if (view4context.getContext() instanceof DialogManagerActivity)
            return ((DialogManagerActivity) view4context.getContext()).getDeviceManager();
        else
            return null;
    }

    public void vibrate() {
        vibrate(view4context.getContext());
    }

    public void closeSoftKeyboard() {
        closeSoftKeyboard(view4context.getContext());
    }

    public static void vibrate(final Context context) {
        if (Settings.getInstance().getBoolean("VIBRATION_FEEDBACK", false)) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // VibrationEffect exists from API 26. Older levels use the deprecated vibrate(long).
            // Both vibrate for 100 ms.
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(100);
            }
        }
    }

    public static void closeSoftKeyboard(final Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles only while an input method is active and accepting text, so a hidden keyboard is
        // not opened.
        if (imm.isActive() && imm.isAcceptingText())
            imm.toggleSoftInput(1, 0);
    }

    /**
     * Erzeugt ein Element (als Dummy) nur mit dem übergebenen Text ohne ID
     *
     * @param parent Eltern-Element der Description
     * @param descr  Der Text der Description
     * @return Das <code>TextView</code> Objekt (Textfeld)
     */
    public static TextView addBigDescription(LinearLayout parent, String descr) {
        return addDescription(parent, descr, true, false, false, true, BASE_SIZE * 1.3f);
    }

    /**
     * Erzeugt ein Element (als Dummy) nur mit dem übergebenen Text ohne ID
     *
     * @param parent Eltern-Element der Description
     * @param descr  Der Text der Description
     * @return Das <code>TextView</code> Objekt (Textfeld)
     */
    public static TextView addBigDescription(LinearLayout parent, String descr, float factor) {
        return addDescription(parent, descr, true, false, false, true, BASE_SIZE * factor);
    }

    /**
     * Erzeugt ein Element (als Dummy) nur mit dem übergebenen Text ohne ID
     *
     * @param parent Eltern-Element der Description
     * @param descr  Der Text der Description
     * @return Das <code>TextView</code> Objekt (Textfeld)
     */
    public static TextView addDescription(LinearLayout parent, String descr) {
        return addDescription(parent, descr, false, true, true, false, BASE_SIZE);
    }

    /**
     * Erzeugt ein Element (als Dummy) nur mit dem übergebenen Text ohne ID
     *
     * @param parent     Eltern-Element der Description
     * @param descr      Der Text der Description
     * @param bold       wird nicht ausgewertet
     * @param fillParent mit der Parent-View befüllen
     * @param weight     aktiviert die Gewichtung
     * @param margin     Margin um 10px nach oben
     * @param textSize   Textgröße
     * @return Das <code>TextView</code> Objekt (Textfeld)
     */
    public static TextView addDescription(LinearLayout parent, String descr, boolean bold, boolean fillParent,
                                          boolean weight, boolean margin, float textSize) {
        TextView descrTextView = new TextView(parent.getContext());
        descrTextView.setTextSize(textSize);

        // With weight set, the view takes a weight of 1 and shares leftover space. Otherwise the
        // weight is 0.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(fillParent ? ViewGroup.LayoutParams.FILL_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, weight ? 1 : 0);
        if (margin) params.setMargins(3, 10, 0, 0);
        descrTextView.setLayoutParams(params);
        parent.addView(descrTextView);
        descrTextView.setTextColor(textColor(descrTextView));
        // The LocaleManager text wins. The resource string is used only when it has none.
        String localeText = LocaleManager.getInstance().getText(descr);
        if (localeText == null) {
            descrTextView.setText(ResourceUtil.getResourceString(descr));
        } else {
            descrTextView.setText(localeText);
        }
        return descrTextView;
    }

    /**
     * Erzeugt ein Element (als Dummy) nur mit dem übergebenen Wert ohne ID
     *
     * @param parent Eltern-Element der Description
     * @param value  Der Wert
     * @return Das <code>TextView</code> Objekt (Textfeld)
     */
    public static TextView addBigValue(LinearLayout parent, String value) {
        return addValue(parent, value, true, false, false, true, BASE_SIZE * 1.3f);
    }

    /**
     * Erzeugt ein Element (als Dummy) nur mit dem übergebenen Wert ohne ID
     *
     * @param parent Eltern-Element der Description
     * @param value  Der Wert
     * @return Das <code>TextView</code> Objekt (Textfeld)
     */
    public static TextView addBigValue(LinearLayout parent, String value, float factor) {
        return addValue(parent, value, true, false, false, true, BASE_SIZE * factor);
    }


    /**
     * Erzeugt ein Element (als Dummy) nur mit dem übergebenen Wert ohne ID
     *
     * @param parent Eltern-Element der Description
     * @param value  Der Wert
     * @return Das <code>TextView</code> Objekt (Textfeld)
     */
    public static TextView addValue(LinearLayout parent, String value) {
        return addValue(parent, value, false, true, true, false, BASE_SIZE);
    }

    /**
     * Erzeugt ein Element (als Dummy) nur mit dem übergebenen Wert ohne ID
     *
     * @param parent     Eltern-Element der Description
     * @param value      Der Wert
     * @param bold       wird nicht ausgewertet
     * @param fillParent mit der Parent-View befüllen
     * @param weight     aktiviert die Gewichtung
     * @param margin     Margin um 10px nach oben
     * @param textSize   Textgröße
     * @return Das <code>TextView</code> Objekt (Textfeld)
     */
    public static TextView addValue(LinearLayout parent, String value, boolean bold, boolean fillParent, boolean weight,
                                    boolean margin, float textSize) {
        TextView valueTextView = new TextView(parent.getContext());
        valueTextView.setTextSize(textSize);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(fillParent ? ViewGroup.LayoutParams.FILL_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, weight ? 1 : 0);
        if (margin) params.setMargins(0, 10, 0, 0);
        valueTextView.setLayoutParams(params);
        parent.addView(valueTextView);
        valueTextView.setTextColor(textColor(valueTextView));
        valueTextView.setText(value);
        return valueTextView;
    }

    /**
     * Creates a button with the text and attaches it to the panel
     */
    public static Button addButton(LinearLayout panel, String text, String textFallback, int imageID) {
        return addButton(panel, text, textFallback, imageID, 90);
    }

    /**
     * Creates a button with the text and attaches it to the panel
     */
    public static Button addButton(LinearLayout panel, String text, int imageID) {
        return addButton(panel, text, null, imageID, 90);
    }

    /**
     * Creates a button with the text and attaches it to the panel
     */
    public static Button addButton(LinearLayout panel, String text, int imageID, int heightFactor) {
        return addButton(panel, text, null, imageID, heightFactor);
    }

    /**
     * Creates a button with the text and attaches it to the panel
     */
    public static Button addButton(LinearLayout panel, String defaultText, String altText, int imageID, int heightFactor) {
        Button b = new Button(panel.getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 5;
        params.bottomMargin = 5;
        b.setLayoutParams(params);
        b.setTextSize(25.65f);
        b.setBackgroundResource(R.drawable.simplebutton);
        b.setTextColor(textColor(b));
        Rect bounds = new Rect();
        b.getPaint().getTextBounds("X", 0, 1, bounds);
        // The height scales with the glyph height of "X". A 40 px glyph with factor 90 gives
        // 40*90/50 = 72 px, with integer division truncating.
        b.setHeight(bounds.height() * heightFactor / 50);

        String textToUse;
        // A non-empty altText replaces defaultText before the lookup.
        if (altText == null || altText.isEmpty()) {
            textToUse = defaultText;
        } else {
            textToUse = altText;
        }

        String buttonText = LocaleManager.getInstance().getText(textToUse);
        if (buttonText == null) {
            buttonText = ResourceUtil.getResourceString(textToUse);
        }

        // The leading spaces keep the text away from the left icon.
        b.setText("   " + buttonText);
        // An imageID of 0 means no icon.
        if (imageID != 0) {
            b.setCompoundDrawablesWithIntrinsicBounds(imageID, 0, 0, 0);
        }
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        b.setPadding(30, 0, 0, 0);

        panel.addView(b);
        return b;
    }

    /**
     * Creates a button with the text and attaches it to the panel
     *
     * @param imageName relative Pfad zur Bilddatei
     */
    public static Button addImageButton(LinearLayout panel, String text, String textFallback, String imageName) {
        return addImageButton(panel, text, textFallback, imageName, 100);
    }

    /**
     * Creates a button with the text and attaches it to the panel
     *
     * @param imageName relative Pfad zur Bilddatei
     */
    public static Button addImageButton(LinearLayout panel, String text, String imageName) {
        return addImageButton(panel, text, null, imageName, 100);
    }

    /**
     * Creates a button with the text and attaches it to the panel
     */
    public static Button addImageButton(LinearLayout panel, String text, String imageName, int heightFactor) {
        return addImageButton(panel, text, null, imageName, heightFactor);
    }

    /**
     * Creates a button with the text and attaches it to the panel
     */
    public static Button addImageButton(LinearLayout panel, String text, String textFallback, String imageName, int heightFactor) {
        Button b = new Button(panel.getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 5;
        params.bottomMargin = 5;
        b.setLayoutParams(params);
        b.setTextSize(25.65f);
        b.setBackgroundResource(R.drawable.simplebutton);
        b.setTextColor(textColor(b));
        Rect bounds = new Rect();
        b.getPaint().getTextBounds("X", 0, 1, bounds);
        b.setHeight(bounds.height() * heightFactor / 50);

        // A non-empty textFallback replaces text before the lookup.
        if (textFallback != null && !textFallback.isEmpty()) {
            text = textFallback;
        }

        String buttonText = LocaleManager.getInstance().getText(text);
        if (buttonText == null) {
            buttonText = ResourceUtil.getResourceString(text);
        }

        b.setText("   " + buttonText);
        if (imageName != null && !imageName.isEmpty()) {
            String filename = DefinitionImage.resolve(panel.getContext(), imageName);
            File img = new File(filename);
            if (img.exists()) {

                Display display = ((WindowManager) b.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                // The icon is at most a quarter of the screen width and keeps the image's aspect
                // ratio. With a 1080 px screen and a 400x200 image, it is 270x135.
                int maxWidth = metrics.widthPixels / 4;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filename, options);
                double rel = 1;
                // outWidth stays 0 when the bounds can't be read. The ratio then stays 1, giving a
                // square.
                if (options.outWidth > 0)
                    rel = ((double) options.outHeight) / options.outWidth;
                int maxHeight = (int) (((double) maxWidth) * rel);

                // Subsampled decoding keeps memory low. scaleBitmap then sets the exact size.
                // A file that does not decode leaves the button without an icon.
                Bitmap bitmap = decodeSampledBitmapFromFile(filename, maxWidth, maxHeight);
                if (bitmap != null) {
                    bitmap = scaleBitmap(bitmap, maxWidth, maxHeight);

                    b.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(bitmap), null, null, null);
                }
            }
        }
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        b.setPadding(30, 0, 0, 0);

        panel.addView(b);
        return b;
    }

    /**
     * Fügt einem Button ein Submenü-Pfeil-Icon rechts hinzu.
     */
    public static void addSubmenuIndicator(Button button) {
        android.graphics.drawable.Drawable chevron = button.getContext().getDrawable(elrino.devicemanager.R.drawable.ic_submenu_arrow);
        if (chevron == null) return;
        // mutate keeps the tint from changing other drawables loaded from the same resource.
        chevron = chevron.mutate();
        chevron.setTint(button.getCurrentTextColor());
        android.graphics.Rect textBounds = new android.graphics.Rect();
        button.getPaint().getTextBounds("X", 0, 1, textBounds);
        // The arrow is 1.6 times the "X" glyph height, for example 25 px for a 16 px glyph.
        int size = (int) (textBounds.height() * 1.6f);
        chevron.setBounds(0, 0, size, size);
        android.graphics.drawable.Drawable[] drawables = button.getCompoundDrawables();
        // Only the right drawable is replaced. The left icon set by addButton stays.
        button.setCompoundDrawables(drawables[0], drawables[1], chevron, drawables[3]);
        button.setPadding(button.getPaddingLeft(), button.getPaddingTop(), 40, button.getPaddingBottom());
    }

    public void onDestroy() {
    }

    /**
     * Setzt den aktuellen Wert im UI auf den gespeicherten Wert!
     * Insbesondere bei Listenelementen ist dies wichtig!
     */
    public void reset() {

    }

    /**
     * Speichert den aktuellen Wert des UI in einen Wert!
     */
    public void store() {

    }

    /**
     * Aktualisiert das Element indem die ID häufig abgefragt wird!
     */
    public void update() {

    }

    /**
     * Deaktiviert das Element
     */
    public void close() {

    }

    public void setVisible(boolean b) {

    }

    public static class Expression {
        /**
         * One engine is shared by all expressions.
         */
        private static JexlEngine jexEngine = new JexlEngine();
        private org.apache.commons.jexl2.Expression jex = null;
        private Vector<String> variables = new Vector<String>();
        private DeviceManager deviceManager;

        public Expression(String text, DeviceManager deviceManager) {
            this.deviceManager = deviceManager;
            // The word boundaries keep BITAND from matching AND, and BITOR from matching OR.
            text = text.replaceAll("\\bBITAND\\b", "&").replaceAll("\\bAND\\b", "&&");
            text = text.replaceAll("\\bBITOR\\b", "|").replaceAll("\\bOR\\b", "||");
            jex = jexEngine.createExpression(text);
            // Only these delimiters split tokens. Every token that is not all digits counts as a
            // variable and is read from the device on each evaluation.
            StringTokenizer t = new StringTokenizer(text, " ()=!|&<>", false);
            while (t.hasMoreElements()) {
                String var = t.nextElement().toString();
                if (!TextUtils.isDigitsOnly(var)) {
                    variables.add(var);
                }
            }
        }

        public boolean getValue() {
            JexlContext jexContext = new MapContext();
            for (String var : variables) {
                try {
                    // Values are fetched again on every evaluation. A failed lookup is logged and
                    // leaves the variable unset.
                    jexContext.set(var, deviceManager.getLongValue(var));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Object res = jex.evaluate(jexContext);
            // Any non-Boolean result counts as not visible.
            if (res instanceof Boolean) {
                return (Boolean) res;
            } else {
                return false;
            }
        }
    }

    /**
     * Decodes only the bounds first, picks a power-of-two sample size, then decodes the pixels.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    public static int calculateInSampleSize(

            int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;


        // A zero or negative requested size leaves the sample size at 1.
        if (reqWidth > 0 && reqHeight > 0) {

            // Double the sample size until both dimensions fit into the requested size
            while ((height / inSampleSize) > reqHeight || (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
        // Stretches to exactly newWidth x newHeight. The aspect ratio is kept only if the caller
        // passes matching sizes.
        Bitmap newbm = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float scaleWidth = ((float) newWidth) / bm.getWidth();
        float scaleHeight = ((float) newHeight) / bm.getHeight();
        Matrix m = new Matrix();
        m.setScale(scaleWidth, scaleHeight, 0, 0);
        Canvas canvas = new Canvas(newbm);
        canvas.setMatrix(m);
        canvas.drawBitmap(bm, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return newbm;
    }
}
