package elrino.devicemanager;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;

import elrino.devicemanager.communication.exception.BluetoothConnectException;
import elrino.devicemanager.communication.exception.BluetoothDeviceNotAvailableException;
import elrino.devicemanager.communication.exception.BluetoothDisabledException;
import elrino.devicemanager.communication.exception.BluetoothNotConfiguredException;
import elrino.devicemanager.communication.exception.MessageCRCException;
import elrino.devicemanager.communication.factory.exception.MessageFieldNotFoundException;
import elrino.devicemanager.communication.factory.exception.MessageFieldTypeException;
import elrino.devicemanager.communication.factory.exception.MessageNotFoundException;
import elrino.devicemanager.communication.factory.exception.MessageSizeException;
import elrino.devicemanager.communication.factory.exception.MessageVersionException;
import elrino.devicemanager.ui.dialog.ToastDialog;
import elrino.devicemanager.util.ErrorLogger;
import elrino.devicemanager.util.ResourceUtil;

/**
 * Builds an error text whose detail depends on the exception type, then shows it on the UI thread
 * of the view given to setPostHandles.
 */
public class ErrorViewer {

    private static final int TOAST_DURATION_LONG_MS = 3500;

    private static Context postContext;
    private static View postView;

    /**
     * setPostHandles must have been called first, because postView is dereferenced with no check.
     * The text is built and shown inside the posted Runnable, so this may be called from any
     * thread.
     */
    public static void showError(final String errorStringID, final Exception e) {
        postView.post(new Runnable() {
            @Override
            public void run() {
                String errorString = ResourceUtil.getResourceString(errorStringID) + "\n\n";
                // Checks run in order and the first match wins. FileNotFoundException must stay
                // ahead of IOException, because it is a subclass and would otherwise get the
                // generic IO text.
                if(e instanceof MessageNotFoundException) {
                    errorString += ResourceUtil.getResourceString("ERROR_MESSAGE_NOT_FOUND")
                            .replace("$message", ((MessageNotFoundException) e).getMessageName());
                } else if (e instanceof MessageSizeException) {
                    errorString += ResourceUtil.getResourceString("ERROR_MESSAGE_SIZE")
                            .replace("$message", ((MessageSizeException) e).getMessageName())
                            .replace("$size", "" + ((MessageSizeException) e).getMessageSize())
                            .replace("$issize", "" + ((MessageSizeException) e).getBufferSize());
                } else if (e instanceof MessageVersionException) {
                    errorString += ResourceUtil.getResourceString("ERROR_MESSAGE_VERSION")
                            .replace("$message", ((MessageVersionException) e).getMessageName())
                            .replace("$version", "" + ((MessageVersionException) e).getMessageVersion())
                            .replace("$isversion", "" + ((MessageVersionException) e).getBufferVersion());
                } else if (e instanceof MessageFieldNotFoundException) {
                    errorString += ResourceUtil.getResourceString("ERROR_MESSAGE_FIELD_NOT_FOUND")
                            .replace("$message", ((MessageFieldNotFoundException) e).getMessageName())
                            .replace("$field", ((MessageFieldNotFoundException) e).getFieldName());
                } else if (e instanceof MessageFieldTypeException) {
                    // "$field" is replaced last because it is a prefix of "$fieldtype". Replacing
                    // it first would break that placeholder.
                    errorString += ResourceUtil.getResourceString("ERROR_MESSAGE_FIELD_TYPE")
                            .replace("$message", ((MessageFieldTypeException) e).getMessageName())
                            .replace("$fieldtype", ((MessageFieldTypeException) e).getFieldType())
                            .replace("$filedistype", ((MessageFieldTypeException) e).getFoundType())
                            .replace("$field", ((MessageFieldTypeException) e).getFieldName());
                } else if (e instanceof MessageCRCException) {
                    errorString += ResourceUtil.getResourceString("ERROR_MESSAGE_CRC")
                            .replace("$messageid", "" + ((MessageCRCException) e).getMessageID());
                } else if (e instanceof BluetoothDisabledException) {
                    errorString += ResourceUtil.getResourceString("ERROR_BLUETOOTH_DISABLED");
                } else if (e instanceof BluetoothNotConfiguredException) {
                    errorString += ResourceUtil.getResourceString("ERROR_BLUETOOTH_NOT_CONFIGURED");
                } else if (e instanceof BluetoothDeviceNotAvailableException) {
                    errorString += ResourceUtil.getResourceString("ERROR_BLUETOOTH_DEVICE_NOT_AVAILABLE")
                            .replace("$device", ((BluetoothDeviceNotAvailableException) e).getDevice());
                } else if (e instanceof BluetoothConnectException) {
                    errorString += ResourceUtil.getResourceString("ERROR_BLUETOOTH_CONNECT")
                            .replace("$device", ((BluetoothConnectException) e).getDevice());
                } else if (e instanceof FileNotFoundException) {
                    errorString += ResourceUtil.getResourceString("ERROR_FILE_NOT_FOUND");
                } else if (e instanceof IOException) {
                    errorString += ResourceUtil.getResourceString("ERROR_IO");
                } else {
                    // A null exception fails every instanceof test above and only ends up here.
                    if(e==null){
                        errorString += ResourceUtil.getResourceString("ERROR_NO_INFO");
                    }else{
                        errorString += ResourceUtil.getResourceString("ERROR_UNKNOWN");
                    }
                }

                // Logged before anything is shown, so the text is kept even if displaying it
                // fails.
                ErrorLogger.print(errorString, e);

                // If the styled dialog cannot be created or shown, a plain long Toast on
                // postContext shows the same text instead.
                try {
                    ToastDialog errorDialog = new ToastDialog(ErrorViewer.postView.getContext(), errorString);
                    errorDialog.setBackground(R.drawable.toastborder_error);
                    errorDialog.show();
                    errorDialog.dismissDelayed(TOAST_DURATION_LONG_MS);
                } catch (Exception ex) {
                    Toast.makeText(ErrorViewer.postContext, errorString, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Must run before any showError call. Later calls replace the handles for all errors shown
     * afterwards.
     */
    public static void setPostHandles(Context context, View view) {
        postContext = context;
        postView = view;
    }

}
