/*
 * Shows a message with one or two labelled text fields plus OK and Cancel buttons. The caller
 * picks the number of fields with setInput and reads the entries back with getInput1 and
 * getInput2.
 */
package elrino.devicemanager.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import elrino.devicemanager.R;

public class InputDialog extends RemoteDialog
    {
    public InputDialog(Context context, String text)
        {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        TextView infoText = (TextView)findViewById(R.id.content);
        infoText.setText(text);
        }
    public InputDialog(Context context, int textID)
        {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView infoText = (TextView)findViewById(R.id.content);
        infoText.setText(textID);
        }
    public void setOKOnClickListener(View.OnClickListener listener)
        {
        Button btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(listener);
        }

    public void setCancelOnClickListener(View.OnClickListener listener)
        {
        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(listener);
        }
    /**
     * Labels the first field and hides the second field and its label; a later call to setInput
     * with two ids relabels the second field but does not make it visible again.
     */
    public void setInput(int text1ID)
        {
        TextView lblInput = (TextView)findViewById(R.id.lblInput1);
        EditText etInput = (EditText)findViewById(R.id.etInput1);
        lblInput.setText(text1ID);

        lblInput = (TextView)findViewById(R.id.lblInput2);
        etInput = (EditText)findViewById(R.id.etInput2);
        etInput.setVisibility(View.GONE);
        lblInput.setVisibility(View.GONE);
        }
    /**
     * Sets both labels and leaves the visibility of both fields unchanged.
     */
    public void setInput(int text1ID, int text2ID)
        {
        TextView lblInput = (TextView)findViewById(R.id.lblInput1);
        EditText etInput = (EditText)findViewById(R.id.etInput1);
        lblInput.setText(text1ID);

        lblInput = (TextView)findViewById(R.id.lblInput2);
        etInput = (EditText)findViewById(R.id.etInput2);
        lblInput.setText(text2ID);
        }
    /**
     * Reads the first field's text at the moment of the call.
     */
    public String getInput1()
        {
        EditText etInput = (EditText)findViewById(R.id.etInput1);
        return etInput.getText().toString();
        }
    /**
     * Returns the second field's text even when that field is hidden.
     */
    public String getInput2()
        {
        EditText etInput = (EditText)findViewById(R.id.etInput2);
        return etInput.getText().toString();

        }
    }
