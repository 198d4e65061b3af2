/*
 * Connection settings for one update server; the URL prefixes each script name.
 */
package elrino.devicemanager.util.onlineupdate;

public class UpdateServer {
    public String URL;
    public String name;
    public String group;
    public String password;
}
