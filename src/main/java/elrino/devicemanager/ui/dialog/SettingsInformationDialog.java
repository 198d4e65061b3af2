/*
 * Shows read-only information about a setting: a localized title and description plus its default,
 * minimum and maximum values, closed with OK. Each value is appended to the label text from the
 * layout, and a label is hidden when its value is null or empty.
 */
package elrino.devicemanager.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import elrino.devicemanager.R;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.ResourceUtil;

public class SettingsInformationDialog extends RemoteDialog {

	public SettingsInformationDialog(final Context context, final DeviceManager dmanager, String titleId, String id, String defaultValue, String minimumValue, String maximumValue) {
		super(context);

		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);   

		setContentView(R.layout.dialog_settinginformation);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		/* Set title and info */
		TextView t=(TextView)findViewById(R.id.tfTitle);
		// The localized title and info are looked up by id, with the resource string for titleId
		// as the title fallback; missing info text leaves that line empty.
		String localeText= LocaleManager.getInstance().getText(id);
		t.setText(localeText!=null ? localeText : ResourceUtil.getResourceString(titleId));
		t=(TextView)findViewById(R.id.tfInfo);
		localeText=LocaleManager.getInstance().getText(id+".info");
		t.setText(localeText!=null ? localeText : "");

		TextView tv = (TextView)findViewById(R.id.tfDefaultValue);
		if(defaultValue==null || defaultValue.isEmpty())
			tv.setVisibility(View.GONE);
		else
			tv.setText(tv.getText().toString()+" "+defaultValue);
		tv=(TextView)findViewById(R.id.tfMinimumValue);
		TextView tv2=(TextView)findViewById(R.id.tfMaximumValue);
		if(minimumValue==null || minimumValue.isEmpty())
			tv.setVisibility(View.GONE);
		else
			tv.setText(tv.getText()+" "+minimumValue);
		if(maximumValue==null || maximumValue.isEmpty())
			tv2.setVisibility(View.GONE);
		else
			tv2.setText(tv2.getText()+" "+maximumValue);

		// OK only vibrates and dismisses; nothing is reported back to the caller.
		findViewById(R.id.okbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIElement.vibrate(context);
				dismiss();
			}
		});

	}
	
}
