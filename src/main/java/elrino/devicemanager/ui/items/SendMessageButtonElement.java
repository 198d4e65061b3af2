/*
 * Places a button that, on each tap, sends one message to the device on a new background thread
 * and then runs a comma-separated list of follow-up actions. The payload comes from messageData as
 * comma-separated integers, each turned into one byte. wait decides whether a reply is read, and a
 * null reply counts as a failure. A send failure shows an error, disconnects and skips every
 * post-action. Actions that touch views or menus are posted to rootLayout's thread, while delays
 * block only the worker.
 */
package elrino.devicemanager.ui.items;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.StringTokenizer;

import elrino.devicemanager.ErrorViewer;
import elrino.devicemanager.activity.DialogManagerActivity;
import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.util.NumberConvert;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.dialog.ToastDialog;
import elrino.devicemanager.util.ResourceUtil;

public class SendMessageButtonElement extends UIElement {
    protected Button sendButton;
    protected int messageID;
    protected String messageData;
    protected String postaction;
    protected LinearLayout rootLayout;

    public SendMessageButtonElement(final LinearLayout rootLayout, final String id, String image, int buttonSize,
                                    final int messageID, String data, String postaction, final String wait) {
        super(id, rootLayout);

        this.rootLayout = rootLayout;
        this.messageID = messageID;
        this.messageData = data;
        this.postaction = postaction;

        // A name ending in .png, in any letter case, gets an image button; anything else gets a
        // plain button.
        if (image != null && image.toLowerCase().endsWith(".png"))
            sendButton = addImageButton(rootLayout, "", image, buttonSize);
        else
            sendButton = addButton(rootLayout, "", 0, buttonSize);

        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) sendButton.getLayoutParams();
        lparams.topMargin = 20;
        lparams.bottomMargin = 20;

        // The label comes from LocaleManager, falling back to ResourceUtil, and three leading
        // spaces pad it away from any icon.
        String text = LocaleManager.getInstance().getText(id);
        if (text == null)
            text = ResourceUtil.getResourceString(id);

        sendButton.setText("   " + text);
        // LEFT and CENTER_VERTICAL are distinct bits, so adding them gives the same flags as
        // combining them with |.
        sendButton.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
        sendButton.setPadding(30, 0, 0, 0);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();

                new Thread() {
                    @Override
                    public void run() {
                        // Send the message, wait for answers, if any
                        try {
                            byte[] data = null;
                            // A null or empty messageData sends a null payload. "1,255" gives two
                            // bytes, but entries are not trimmed, so "1, 2" makes parseInt fail
                            // and is handled as a send failure.
                            if (messageData != null && messageData.length() > 0) {
                                String[] entries = messageData.split(",");
                                data = new byte[entries.length];
                                for (int i = 0; i < entries.length; i++) {
                                    // Only the first byte of each converted buffer is kept, one
                                    // byte per entry.
                                    data[i] = NumberConvert.toBufferUInt8(Integer.parseInt(entries[i]))[0];
                                }
                            }

                            // Only the exact string "true" waits for a reply; any other value
                            // sends without reading.
                            if (wait.equals("true")) {
                                // The cast keeps only the low 8 bits of messageID; for example,
                                // 300 is sent as 44.
                                Message reply = getDeviceManager().sendAndReadMessage((byte) messageID, data);
                                if (reply == null)
                                    throw new IOException("Could not send message");
                            } else {
                                getDeviceManager().sendMessage((byte) messageID, data);
                            }

                        } catch (Exception e) {
                            ErrorViewer.showError("ERRORWHILE_CONFIGURATION_QUERY", e);
                            getDeviceManager().disconnect();
                            return;
                        }

                        // Scan the post-action, if any...
                        StringTokenizer st = new StringTokenizer(SendMessageButtonElement.this.postaction, ",");
                        while (st.hasMoreElements()) {
                            String action = st.nextToken();

                            try {
                                if (action.equals("reload")) {
                                    try {
                                        // A failed reload disconnects and ends the whole action
                                        // list, unlike the other actions, whose errors only skip
                                        // that token.
                                        getDeviceManager().requestConfig();
                                    } catch (Exception e) {
                                        ErrorViewer.showError("ERRORWHILE_CONFIGURATION_QUERY", e);
                                        getDeviceManager().disconnect();
                                        return;
                                    }
                                } else if (action.startsWith("delay:")) {
                                    // delay:N sleeps N milliseconds on the worker thread, holding
                                    // back every later action.
                                    Thread.sleep(Integer.parseInt(action.substring(6)));
                                } else if (action.startsWith("toast:")) {
                                    action = action.substring(6);
                                    // The toast text is looked up on the worker without the
                                    // ResourceUtil fallback, then shown on the UI thread for 3500
                                    // ms.
                                    final String text = LocaleManager.getInstance().getText(action);
                                    rootLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastDialog toast = new ToastDialog(sendButton.getContext(), text);
                                            toast.show();
                                            toast.dismissDelayed(3500);
                                        }
                                    });
                                } else if (action.startsWith("show:")) {
                                    // show, close and closeall act only when the layout's context
                                    // is a DialogManagerActivity; otherwise the token is skipped.
                                    if (!(rootLayout.getContext() instanceof DialogManagerActivity))
                                        continue;

                                    final String menu = action.substring(5);
                                    rootLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((DialogManagerActivity) rootLayout.getContext()).openMenu(menu, true);
                                        }
                                    });
                                } else if (action.equals("close")) {
                                    if (rootLayout.getContext() instanceof DialogManagerActivity) {
                                        rootLayout.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((DialogManagerActivity) rootLayout.getContext()).closeMenu();
                                            }
                                        });
                                    }
                                } else if (action.equals("closeall")) {
                                    if (rootLayout.getContext() instanceof DialogManagerActivity) {
                                        rootLayout.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((DialogManagerActivity) rootLayout.getContext()).closeAllMenu();
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                // A bad delay number, an interrupted sleep or any other per-action
                                // error is swallowed, and the loop moves on to the next token.
                                e.toString();
                            }
                        }
                    }
                }.start();
            }
        });
    }

    @Override
    public void setVisible(boolean visible) {
        sendButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void store() {
    }

    @Override
    public void update() {
    }

}
