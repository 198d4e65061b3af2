/*
 * Holds the identity and credentials a device presents when logging in to the transport server,
 * and turns them into the JSON object sent after the LOGIN command. The constructor fills in
 * defaults taken from the device. Application, Password and Description stay null until a caller
 * sets them.
 */
package elrino.devicemanager.communication.transportservercontrol;

import android.os.Build;

import java.util.UUID;

import org.json.JSONObject;

public class ControlData {

    public String Version;
    public String ID;
    public String Application;
    public String Name;
    public String Password;
    public String HostName;
    public String UserName;
    public String OSType;
    public String OSName;
    public String OSVersion;
    public String Description;

    public ControlData() {
        Version = "1.0";
        // Each instance gets a new random ID. Stripping the dashes from the 36-character UUID form
        // leaves 32 hex characters.
        ID = UUID.randomUUID().toString().replace("-", "");
        HostName = Build.MODEL;
        Name = Build.MODEL;
        UserName = Build.MODEL;
        OSType = "Android";
        OSName = "Android";
        OSVersion = Build.VERSION.RELEASE;
    }

    public String toLoginJSON() {
        try {
            JSONObject o = new JSONObject();
            o.put("ID", nvl(ID));
            o.put("Application", nvl(Application));
            o.put("Name", nvl(Name));
            o.put("Password", nvl(Password));
            o.put("HostName", nvl(HostName));
            o.put("UserName", nvl(UserName));
            o.put("OSType", nvl(OSType));
            o.put("OSName", nvl(OSName));
            o.put("OSVersion", nvl(OSVersion));
            o.put("Description", nvl(Description));
            o.put("Version", nvl(Version));
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Turns null fields into empty strings, so every key still appears in the login JSON instead
     * of being dropped.
     */
    private static String nvl(String s) { return s == null ? "" : s; }
}
