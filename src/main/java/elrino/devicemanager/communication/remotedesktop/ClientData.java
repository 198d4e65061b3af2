package elrino.devicemanager.communication.remotedesktop;

import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.transportservercontrol.ControlData;

/**
 * Login data of a TransportServer client ({@code CLIENTID:} and {@code LOGIN}); the same fields and
 * login JSON as the control login. The ID is the installation's stored CLIENT_ID (made by
 * MainActivity on first start), so the client keeps its ID across reconnects and restarts.
 */
public class ClientData extends ControlData {

    public ClientData() {
        ID = Settings.getInstance().getString("CLIENT_ID", ID).replace("-", "");
    }
}
