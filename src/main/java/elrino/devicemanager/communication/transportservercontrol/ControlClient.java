package elrino.devicemanager.communication.transportservercontrol;

import org.json.JSONObject;

/** One client of a {@code CLIENTLIST} reply: the login data the client gave to the TransportServer. */
public class ControlClient extends ControlData {

    public static ControlClient fromJSON(JSONObject o) {
        ControlClient c = new ControlClient();
        c.ID = o.optString("ID");
        c.Application = o.optString("Application");
        c.Name = o.optString("Name");
        c.HostName = o.optString("HostName");
        c.UserName = o.optString("UserName");
        c.OSType = o.optString("OSType");
        c.OSName = o.optString("OSName");
        c.OSVersion = o.optString("OSVersion");
        c.Description = o.optString("Description");
        c.Version = o.optString("Version");
        return c;
    }

    /** Host name and description, else the login name, else the ID. */
    public String getDisplayName() {
        if (HostName != null && !HostName.isEmpty())
            return (Description != null && !Description.isEmpty()) ? HostName + " (" + Description + ")" : HostName;
        if (Name != null && !Name.isEmpty()) return Name;
        return ID;
    }
}
