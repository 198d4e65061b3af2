/*
 * Shows a message from a literal string or a string resource, with an OK button whose behaviour
 * the caller chooses.
 */
package elrino.devicemanager.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import elrino.devicemanager.R;
import elrino.devicemanager.ui.UIElement;

public class InfoDialog extends RemoteDialog
    {
    public InfoDialog(Context context, String text)
        {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_info);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        TextView infoText = (TextView)findViewById(R.id.content);
        infoText.setText(text);
        }
    /**
     * Same setup as the String constructor, except that the text is resolved from a resource id.
     */
    public InfoDialog(Context context, int textID)
        {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_info);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView infoText = (TextView)findViewById(R.id.content);
        infoText.setText(textID);
        }
    /**
     * OK vibrates and closes the dialog; calling setOKOnClickListener afterwards replaces this
     * behaviour.
     */
    public void setOKOnClickListenerDefaultClose()
        {
        Button btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                UIElement.vibrate(getContext());
                dismiss();
                }
            });
        }
    /**
     * The given listener replaces any earlier OK handling, including the default close, so it must
     * dismiss the dialog itself when that is wanted.
     */
    public void setOKOnClickListener(View.OnClickListener listener)
        {
        Button btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(listener);
        }
    }
