/*
 * Asks which settings groups to import, system settings and up to four modes, then passes the five
 * checkbox states to a Listener when OK is pressed. The constructor labels the boxes with
 * LocaleManager texts and hides the mode boxes beyond modeCount.
 */
package elrino.devicemanager.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import elrino.devicemanager.R;
import elrino.devicemanager.ui.LocaleManager;

public class ImportSettingsDialog extends RemoteDialog
    {
    /**
     * Receives one flag per checkbox in layout order: system settings first, then modes 1 to 4.
     */
    public interface Listener
        {
        void onOkPressed(boolean importSystemSettings, boolean importMode1, boolean importMode2, boolean importMode3, boolean importMode4);
        }

    /**
     * modeCount sets how many mode boxes stay visible; 0 or less hides all four, and 4 or more
     * shows all of them.
     */
    public ImportSettingsDialog(Context context, int modeCount)
        {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_importsettings);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView cbModeSettings;
        // A failed text lookup is ignored, and the label from the layout stays.
        try
            {
            String s = LocaleManager.getInstance().getText("IMPORT_SETTINGS_SYSTEM");
            cbModeSettings = (TextView)findViewById(R.id.cbSystemSettings);
            cbModeSettings.setText(s);
            }
        catch (Exception e)
            {
            }

        cbModeSettings = (TextView)findViewById(R.id.cbMode1);
        // e.g. modeCount 2 keeps cbMode1 and cbMode2 and hides cbMode3 and cbMode4 with GONE, so
        // the hidden boxes take no space.
        if (modeCount >= 1)
            {
            try
                {
                cbModeSettings.setText(LocaleManager.getInstance().getText("IMPORT_SETTINGS_MODE1"));
                }
            catch (Exception e)
                {
                }
            }
        else
            cbModeSettings.setVisibility(View.GONE);

        cbModeSettings = (TextView)findViewById(R.id.cbMode2);
        if (modeCount >= 2)
            {
            try
                {
                cbModeSettings.setText(LocaleManager.getInstance().getText("IMPORT_SETTINGS_MODE2"));
                }
            catch (Exception e)
                {
                }
            }
        else
            cbModeSettings.setVisibility(View.GONE);

        cbModeSettings = (TextView)findViewById(R.id.cbMode3);
        if (modeCount >= 3)
            {
            try
                {
                cbModeSettings.setText(LocaleManager.getInstance().getText("IMPORT_SETTINGS_MODE3"));
                }
            catch (Exception e)
                {
                }
            }
        else
            cbModeSettings.setVisibility(View.GONE);

        cbModeSettings = (TextView)findViewById(R.id.cbMode4);
        if (modeCount >= 4)
            {
            try
                {
                cbModeSettings.setText(LocaleManager.getInstance().getText("IMPORT_SETTINGS_MODE4"));
                }
            catch (Exception e)
                {
                }
            }
        else
            cbModeSettings.setVisibility(View.GONE);
        }
    /**
     * The boxes are read at click time, so the flags match what the user ticked; hidden boxes are
     * read too and report whatever checked state the layout gave them. Nothing here dismisses the
     * dialog.
     */
    public void setOKOnClickListener(final Listener listener)
        {
        Button btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                if (listener != null)
                    {
                    // The views labelled as TextView in the constructor are cast to CheckBox here,
                    // so the layout views must be CheckBoxes for isChecked to be available.
                    CheckBox cbSystemSettings = (CheckBox)findViewById(R.id.cbSystemSettings);
                    CheckBox cbMode1 = (CheckBox)findViewById(R.id.cbMode1);
                    CheckBox cbMode2 = (CheckBox)findViewById(R.id.cbMode2);
                    CheckBox cbMode3 = (CheckBox)findViewById(R.id.cbMode3);
                    CheckBox cbMode4 = (CheckBox)findViewById(R.id.cbMode4);
                    listener.onOkPressed(cbSystemSettings.isChecked(), cbMode1.isChecked(), cbMode2.isChecked(), cbMode3.isChecked(), cbMode4.isChecked());
                    }
                }
            });
        }
    /**
     * Replaces the Cancel button's click handling; closing the dialog is left to the given
     * listener.
     */
    public void setCancelOnClickListener(View.OnClickListener listener)
        {
        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(listener);
        }
    }
