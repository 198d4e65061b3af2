package elrino.devicemanager.communication.transportservercontrol;

import org.json.JSONObject;

/** One client of a {@code CLIENTLIST} reply: the login data the client gave to the TransportServer. */
public class ControlClient extends ControlData {

    public static ControlClient fromJSON(JSONObject o) {
        ControlClient c = new ControlClient();
        c.ID = o.optString("ID");
        c.Name = o.optString("Name");
        c.HostName = o.optString("HostName");
        c.Description = o.optString("Description");
        return c;
    }

    /** Host name and description, else the login name, else the ID. */
    public String getDisplayName() {
        if (!HostName.isEmpty())
            return Description.isEmpty() ? HostName : HostName + " (" + Description + ")";
        if (!Name.isEmpty()) return Name;
        return ID;
    }
}
