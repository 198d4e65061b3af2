package elrino.devicemanager.communication;

import android.app.Activity;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.connection.ConnectionBT;
import elrino.devicemanager.communication.connection.ConnectionBTLE;
import elrino.devicemanager.communication.connection.ConnectionLogger;
import elrino.devicemanager.communication.connection.ConnectionTransportserver;
import elrino.devicemanager.communication.connection.ConnectionUSB;
import elrino.devicemanager.communication.connection.ConnectionWiFi;
import elrino.devicemanager.communication.connection.DaisyConnection;
import elrino.devicemanager.communication.connection.IConnection;
import elrino.devicemanager.communication.devicetype.DeviceCommandType;
import elrino.devicemanager.communication.devicetype.DeviceFinder;
import elrino.devicemanager.communication.devicetype.DeviceMessageType;
import elrino.devicemanager.communication.devicetype.IDeviceType;
import elrino.devicemanager.communication.exception.MessageCRCException;
import elrino.devicemanager.communication.exception.MessageIOException;
import elrino.devicemanager.communication.exception.UnknownMessageReceived;
import elrino.devicemanager.communication.factory.Field;
import elrino.devicemanager.communication.factory.GenericMessage;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.communication.factory.NumberField;
import elrino.devicemanager.communication.factory.exception.MessageDefaultValueNotFoundException;
import elrino.devicemanager.communication.factory.exception.MessageFieldNotFoundException;
import elrino.devicemanager.communication.factory.exception.MessageFieldTypeException;
import elrino.devicemanager.communication.factory.exception.MessageNotFoundException;
import elrino.devicemanager.communication.factory.exception.MessageSizeException;
import elrino.devicemanager.communication.factory.exception.MessageVersionException;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.util.ConfigurationDatabase;

public class DeviceManager {

    /**
     * Device mode.
     */
    public enum DeviceMode {
        /**
         * The constant order is significant because requestDeviceMode maps the device's mode
         * number to the ordinal.
         */
        BOOTLOADER,
        APPLICATION_1, APPLICATION_2, APPLICATION_3, APPLICATION_4, APPLICATION_5, APPLICATION_6, APPLICATION_7, APPLICATION_8, APPLICATION_9,
    }

    /**
     * Connection state change listener.
     */
    public interface Listener {
        /**
         * These values are passed to onConnectionChange for config, status and error log events
         * too, not only for connection states.
         */
        int DISCONNECTED    = 0;
        int CONNECTED       = 1;
        int CONNECTING      = 2;
        int READ_START      = 3;
        int READ_END        = 4;
        int WRITE_START     = 5;
        int WRITE_END       = 6;
        int CONFIG_AVAILABLE = 7;
        int CONFIG_VALUE_CHANGED = 8;
        int STATUS_AVAILABLE = 9;
        int ERRORLOG_AVAILABLE = 10;

        void onConnectionChange(int state);
    }

    /**
     * Import result
     */
    public static class ImportResult {
        // Messages objects
        public GenericMessage systemconfigMessage;
        /**
         * Index equals the mode number.
         */
        public GenericMessage[] modeMessage;

        // Loaded values
        public HashMap<String, Long> loadedValues = new HashMap<>();
        /**
         * Paths that could not be applied, with their values; errorcount counts them.
         * missingValues holds the defaults that importConfig filled in.
         */
        public HashMap<String, Long> unknownValues = new HashMap<>();
        public HashMap<String, Long> missingValues = new HashMap<>();
        // Additional info
        public int errorcount = 0;

        /**
         * Messages are created fresh from the factory, so building a result never touches the live
         * configuration. Only importConfig and importMode copy chosen messages across.
         */
        public ImportResult(IDeviceType deviceType) throws MessageNotFoundException, MessageFieldNotFoundException, MessageFieldTypeException {
            // Init
            systemconfigMessage = null;
            // Five slots let mode numbers 1 to 4 index directly; slot 0 stays null. The loop fills
            // slots 1 to getModeConfigCount.
            modeMessage = new GenericMessage[5];

            // Create Messages
            String messagename = deviceType.getMessagename(DeviceMessageType.SYSTEM_CONFIGURATION);
            if (messagename != null && !messagename.isEmpty()) {
                systemconfigMessage = MessageFactory.getInstance().getMessage(messagename);
            }
            messagename = deviceType.getMessagename(DeviceMessageType.MODE_CONFIGURATION_DATA);
            if (deviceType.getModeConfigCount() > 0 && messagename != null && !messagename.isEmpty()) {
                for (int i = 1; i <= deviceType.getModeConfigCount(); i++) {
                    modeMessage[i] = MessageFactory.getInstance().getMessage(messagename);
                    // With index base 0, modes 1 to 4 get mode values 0 to 3.
                    modeMessage[i].setLongValue("mode", deviceType.getModeIndexBase() + (i - 1));
                }
            }
        }
    }

    // Connection
    private IConnection connection = null;
    private String connectionName = "";

    public DigiLEDManager digiLEDManager;
    // Listener
    private final HashSet<Listener> listeners = new HashSet<>();

    // Serial USB
    ConnectionUSB serialUSBDevice = null;

    // Device properties
    private GenericMessage versionMessage = null; // Bootloader!
    private IDeviceType deviceType = null;
    private DeviceMode deviceMode = null;

    private boolean deviceInfoAvailable = false;
    private String deviceName = "";
    private String deviceDescription = "";

    // Device configuration
    private GenericMessage systemconfigMessage = null;
    private GenericMessage systemconfigMessageOriginal = null;
    private GenericMessage[] modeMessage = null;
    private GenericMessage[] modeMessageOriginal = null;
    private GenericMessage modeMessageForDefaults = null;

    // Device status
    private GenericMessage statusMessage = null;

    // Error log
    private GenericMessage errorLogMessage = null;

    // Sound manager
    public SoundManager soundManager;

    /**
     * Create new instance of connection
     */
    public DeviceManager() {
        // Init
        super();
        // Blocks the constructing thread for 10 ms; an interruption is only logged.
        try { Thread.sleep(10); } catch (InterruptedException ie) { ie.printStackTrace();}
    }

    /**
     * Connect to device
     *
     * @param activity Activity context
     * @param deviceName Name of device
     * @param connectionType Connection type
     * @param connectionName Connection name
     * @param daisyCount Daisy chain count, 0 for none
     */
    public void connect(Activity activity, String deviceName, String connectionType, String connectionName, int daisyCount) throws Exception {
        // Save connection name
        this.connectionName = connectionName;

        // Check if activated
        if (connection != null) {
            // connectionName is stored before this check, so a rejected second connect still
            // changes getConnectionName.
            throw new Exception("already_initialized");
        }

        // Create the connection
        if (connectionType.equals("Bluetooth")) {
            connection = new ConnectionBT();
        }
        else if (connectionType.equals("Bluetooth 4.0")) {
            connection = new ConnectionBTLE();
        }
        else if (connectionType.equals("Wifi")) {
            connection = new ConnectionWiFi();
        }
        else if (connectionType.equals("Transportserver")) {
            connection = new ConnectionTransportserver();
        }
        else if (connectionType.equals("USB")) {
            // Check serial USB manager
            if (serialUSBDevice == null) {
                // Create the connection
                UsbSerialDevice device = SerialUSBManager.getInstance().getDevice();
                if (device == null) {
                    throw new Exception("USB serial interface not available");
                }
                // The USB wrapper is kept in serialUSBDevice and reused by later connects until
                // deleteSerialUSBDevice clears it.
                serialUSBDevice = new ConnectionUSB(device);
                // Set connection
                connection = serialUSBDevice;

            } else {
                // Set connection
                connection = serialUSBDevice;
            }
        }

        // Log communication
        if (Settings.getInstance().getBoolean("CONNECTION_LOG", false)) {
            // The logger wraps the raw connection before open. getConnectionName returns the name
            // stored at the top of connect.
            connection = new ConnectionLogger(connection, getConnectionName(), ApplicationData.dataPath + "data/");
        }

        // Fire listener
        fireListener(Listener.CONNECTING);

        // Open connection; a failed open is closed and cleared, so a later connect can run
        try {
            connection.open(activity, deviceName);
        } catch (Exception e) {
            connection.close();
            connection = null;
            throw e;
        }

        // Set instance
        if (daisyCount != 0)
            createDaisyChainConnection(daisyCount);

        // Fire listener
        fireListener(Listener.CONNECTED);
    }

    /**
     * Disconnect device
     */
    public synchronized void disconnect() {
        // Log
        Log.i("devicemanager", "Device disconnected!");

        // Close connection
        if (connection != null) {
            connection.close();
            // Clearing the field lets connect run again.
            connection = null;
        }

        // Clear messages
        statusMessage = null;
        // System config and all baselines are kept; only status, version and mode data are
        // dropped.
        versionMessage = null;
        modeMessage = null;

        // Fire listener
        fireListener(Listener.READ_END);
        fireListener(Listener.WRITE_END);
        fireListener(Listener.DISCONNECTED);
    }

    /**
     * Delete serial usb device
     */
    public void deleteSerialUSBDevice() {
        serialUSBDevice = null;
    }

    /**
     * Read device (bootloader) version
     *
     * @return Device version
     */
    public String readDeviceVersion() {
        // Returns "" when not connected.
        return (connection != null) ? connection.readVersion() : "";
    }

    /**
     * Send message
     *
     * @param commandID Message id
     */
    public synchronized void sendMessage(byte commandID) throws MessageIOException {
        sendMessage(commandID, null);
    }

    /**
     * Send message with data
     *
     * @param commandID Message id
     * @param data Message data
     */
    public synchronized void sendMessage(byte commandID, byte[] data) throws MessageIOException {
        // Fire listener
        fireListener(Listener.WRITE_START);

        // Check connection
        if (connection == null) {
            // Fire listener
            fireListener(Listener.WRITE_END);
            throw new MessageIOException("Not connected");
        }

        // Send message
        try {
            // On success no WRITE_END is fired here. Listeners get it only on failure or from
            // disconnect.
            connection.sendMessage(commandID, data);
        } catch (MessageIOException exception) {
            // Fire listener
            fireListener(Listener.WRITE_END);
            throw exception;
        }
    }

    /**
     * Read message from device
     *
     * @return Received message
     */
    public synchronized Message readMessage() throws MessageIOException, MessageCRCException {
        Message result;

        // Fire listener
        fireListener(Listener.READ_START);

        // Read message
        try {
            // Read message
            if (connection == null) {
                throw new MessageIOException("Not connected");
            }
            // Only MessageIOException is caught. A MessageCRCException passes through without
            // READ_END being fired.
            result = connection.readMessage();
        } catch (MessageIOException exception) {
            fireListener(Listener.READ_END);
            throw exception;
        }

        // Fire listener
        fireListener(Listener.READ_END);

        // Return the message
        return result;
    }

    /**
     * Send message and wait for acknowledge with same message id. Used form communication with bootloader.
     *
     * @param commandID Message id
     *
     * @return Received message
     */
    public synchronized Message sendAndReadMessage(byte commandID) throws MessageIOException, MessageCRCException {
        return sendAndReadMessage(commandID, null);
    }

    /**
     * Send message with data and with wait for acknowledge with same message id. Used form communication with bootloader and with mode data.
     * On failure the message is sent once more after a short delay.
     *
     * @param commandID Message id
     * @param data Message data
     *
     * @return Received message
     */
    public synchronized Message sendAndReadMessage(byte commandID, byte[] data) throws MessageIOException, MessageCRCException {
        // One retry only. Any Throwable from the first send or read (I/O, CRC or runtime) leads to
        // a 150 ms pause and a second send, and errors from the second attempt propagate. A null
        // reply is not an exception and is not retried. Because the first send may already have
        // reached the device, the command can arrive twice.
        try {
            sendMessage(commandID, data);

            return readMessage();
        } catch (Throwable exception) {
            Log.e("devicemanager", "Error receiving message, retry");
            exception.printStackTrace();

            try {
                Thread.sleep(150);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            sendMessage(commandID, data);

            return readMessage();
        }
    }

    /**
     * Wrap the current connection in a daisy chain connection
     *
     * @param cnt Daisy chain count
     */
    public void createDaisyChainConnection(int cnt) {
        // Wraps whatever connection is current, the logger included. connect calls this after
        // open, so the daisy wrapper ends up outermost. Calling it again nests another wrapper.
        connection = new DaisyConnection(connection, cnt);
    }

    /**
     * Get connection instance
     *
     * @return connection
     */
    public IConnection getConnection() {
        return connection;
    }

    /**
     * Get connection connected
     *
     * @return is connected
     */
    public boolean isConnected() {
        // Requires both a connection object and an open link.
        return (connection != null) && connection.isConnected();
    }

    /**
     * Get the connection name
     *
     * @return connection name
     */
    public String getConnectionName() {
        return connectionName;
    }

    /**
     * Get the connection type name
     *
     * @return connection type name
     */
    public String getConnectionTypeName() throws Exception {
        if (!isConnected())
            throw new Exception("device_notcon");
        return connection.getConnectionName();
    }

    /**
     * Get the connection type
     *
     * @return connection type
     */
    public String getConnectionType() throws Exception {
        if (!isConnected())
            throw new Exception("device_notcon");
        return connection.getConnectionType();
    }

    /**
     * Get the connection address
     *
     * @return connection address
     */
    public String getConnectionAddress() throws Exception {
        if (!isConnected())
            throw new Exception("device_notcon");
        return connection.getConnectionAddress();
    }

    /**
     * Get connection is single line
     *
     * @return connection is single line
     */
    public boolean getConnectionIsSingleLine() throws Exception {
        if (!isConnected())
            throw new Exception("device_notcon");
        return connection.isSingleLine();
    }

    /**
     * Add connection state change listener.
     *
     * @param listener Connection state change listener
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Remove connection state change listener.
     *
     * @param listener Connection state change listener
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Send request version message
     *
     * @return True if version successfully read
     */
    public boolean requestVersion() throws MessageNotFoundException, MessageSizeException, MessageVersionException, MessageFieldNotFoundException, MessageFieldTypeException, MessageCRCException, MessageIOException {
        // Read version message
        if (isConnected()) {
            // Create message and send
            versionMessage = MessageFactory.getInstance().getMessage("BootloaderVersionMessage");
            // When not connected nothing is sent, and the deviceType from an earlier call decides
            // the result. versionMessage is replaced before the reply arrives.
            Message message = sendAndReadMessage(versionMessage.getCommandID("GETVERSION"));
            if (message == null) {
                throw new MessageIOException("Could not read message");
            }
            // The device lookup after this line uses deviceMode, which stays null until
            // requestDeviceMode has run.
            versionMessage.fromBuffer(message.data);
            // Find the device
            deviceType = DeviceFinder.findDevice(ApplicationData.dataPath, versionMessage, deviceMode);
        }

        // Set result
        return deviceType != null;
    }

    /**
     * Add additional value to device version data.
     *
     * @param name Value name
     * @param value Value
     */
    public void addDeviceInfo(String name, long value) {
        // versionMessage is set only by requestVersion and is null before it.
        versionMessage.addAdditionalValue(name, value);
    }

    /**
     * Get hardware serial raw
     *
     * @return Hardware serial
     */
    public String getHardwareSerial() {
        long idval = 0;

        try {
            idval = versionMessage.getLongValue("serialnumber");
        } catch (Exception ex) {
            // Message not found
        }

        // %08X pads to eight hex digits, so 0x1A2B becomes "00001A2B". A negative long yields 16
        // digits, so only the last 8 are kept. A missing value gives "00000000".
        String id = String.format("%08X", idval);
        if (id.length() > 8) {
            id = id.substring(id.length() - 8);
        }

        return id;
    }

    /**
     * Get hardware serial in string format
     *
     * @return Hardware serial
     */
    public String getHardwareSerialString() {
        String id = "";
        try {
            id = getHardwareSerial();
        } catch (Exception ex) {
            // Message not found
        }

        // Inserting from right to left keeps earlier positions unshifted: "1234ABCD" becomes "12
        // 34 AB CD".
        return insert(insert(insert(id, " ", 6), " ",4), " ",2);
    }

    /**
     * Insert string
     *
     * @param input Srting input
     * @param insert String to insert
     * @param pos Position
     * @return Input + insert string
     */
    public static String insert(String input, String insert, int pos) {
        // pos must lie between 0 and input.length(), or substring throws.
        return input.substring(0, pos) + insert + input.substring(pos);
    }

    /**
     * Get hardware version string
     *
     * @return Hardware version string
     */
    public String getHardwareVersionString() {
        try {
            return deviceType.getDeviceName() + " " +
                    versionMessage.getLongValue("hardware_major") + "." +
                    versionMessage.getLongValue("hardware_minor");
        } catch (Exception ex) {
            // Message not found
        }
        return "";
    }

    /**
     * Get software version
     *
     * @return Software version
     */
    public String getSoftwareVersion() {
        try {
            return versionMessage.getLongValue("major") + "." +
                    versionMessage.getLongValue("minor") + "." +
                    versionMessage.getLongValue("patch");
        } catch (Exception ex) {
            // Message not found
        }
        return "";
    }

    /**
     * Get software version
     *
     * @return Software version
     */
    public String getSoftwareVersionString() {
        try {
            // A patch value of 65535 is shown as a testing build without a patch number: major 2,
            // minor 3 gives "Testing 2.3".
            if (versionMessage.getLongValue("patch") == 65535) {
                return "Testing " +
                        versionMessage.getLongValue("major") + "." +
                        versionMessage.getLongValue("minor");
            } else {
                return versionMessage.getLongValue("major") + "." +
                        versionMessage.getLongValue("minor") + "." +
                        versionMessage.getLongValue("patch");
            }
        } catch (Exception ex) {
            // Message not found
        }
        return "";
    }

    /**
     * Get software date
     *
     * @return Software date
     */
    public String getSoftwareDateString() {
        try {
            // Day.month.year, hour:minute, zero padded.
            return String.format(Locale.getDefault(), "%02d.%02d.%04d, %02d:%02d",
                    versionMessage.getLongValue("timestamp_day"),
                    versionMessage.getLongValue("timestamp_month"),
                    versionMessage.getLongValue("timestamp_year"),
                    versionMessage.getLongValue("timestamp_hour"),
                    versionMessage.getLongValue("timestamp_minute"));
        } catch (Exception ex) {
            // Message not found
        }
        return "";
    }

    /**
     * Get software timestamp
     *
     * @return Software timestamp
     */
    public String getSoftwareTimestampString() {
        try {
            // Twelve digits with the year first, so the strings sort in time order.
            return String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d",
                    versionMessage.getLongValue("timestamp_year"),
                    versionMessage.getLongValue("timestamp_month"),
                    versionMessage.getLongValue("timestamp_day"),
                    versionMessage.getLongValue("timestamp_hour"),
                    versionMessage.getLongValue("timestamp_minute"));
        } catch (Exception ex) {
            // Message not found
        }
        return "";
    }

    /**
     * Send request configuration message.
     */
    public void requestConfig() throws MessageNotFoundException, MessageSizeException, MessageVersionException, MessageFieldNotFoundException, MessageFieldTypeException, MessageCRCException, MessageIOException, UnknownMessageReceived {
        // Read version message
        if (isConnected()) {
            // System config
            String messagename = deviceType.getMessagename(DeviceMessageType.SYSTEM_CONFIGURATION);
            if (messagename != null && !messagename.isEmpty()) {
                systemconfigMessage = MessageFactory.getInstance().getMessage(messagename);
                // The reply must echo the GET_CONFIG command id; any other id is an error.
                Message message = sendAndReadMessage(systemconfigMessage.getCommandID(deviceType.getCommandname(DeviceCommandType.GET_CONFIG)));
                if (message == null) {
                    throw new MessageIOException("Could not read message");
                } else if (message.messageID == systemconfigMessage.getCommandID(deviceType.getCommandname(DeviceCommandType.GET_CONFIG))) {
                    systemconfigMessage.fromBuffer(message.data);
                    // This clone is the baseline that isConfigChanged compares against.
                    systemconfigMessageOriginal = (GenericMessage) systemconfigMessage.clone();
                } else {
                    throw new UnknownMessageReceived("Unknown message received while GETCONFIG", message);
                }
            }

            // Mode config
            String messagenameModeDefaults = deviceType.getMessagename(DeviceMessageType.MODE_CONFIGURATION);
            String messagenameModeQuery = deviceType.getMessagename(DeviceMessageType.MODE_CONFIGURATION_QUERY);
            String messagenameModeData = deviceType.getMessagename(DeviceMessageType.MODE_CONFIGURATION_DATA);
            // All three mode message names are needed. Otherwise modeMessage keeps its previous
            // value, which is null after disconnect.
            if (deviceType.getModeConfigCount() > 0 && messagenameModeDefaults != null && !messagenameModeDefaults.isEmpty() && messagenameModeQuery != null && !messagenameModeQuery.isEmpty() && messagenameModeData != null && !messagenameModeData.isEmpty()) {
                // Init lists
                modeMessage = new GenericMessage[deviceType.getModeConfigCount() + 1];
                // Arrays are sized count + 1 so that the index equals the mode number.
                modeMessageOriginal = new GenericMessage[deviceType.getModeConfigCount() + 1];
                // Read default mode data
                modeMessageForDefaults = MessageFactory.getInstance().getMessage(messagenameModeDefaults);
                // Loop through all modes
                for (int i = 1; i <= deviceType.getModeConfigCount(); i++) {
                    // Write mode message
                    GenericMessage modeQuery = MessageFactory.getInstance().getMessage(messagenameModeQuery);
                    // Each query asks for mode index base plus (i - 1).
                    modeQuery.setLongValue("mode", deviceType.getModeIndexBase() + (i - 1));
                    byte[] data = modeQuery.getBuffer();
                    Message message = sendAndReadMessage(modeQuery.getCommandID(deviceType.getCommandname(DeviceCommandType.GET_MODE)), data);
                    if (message == null) {
                        throw new MessageIOException("Could not read message - GETMODE: " + i);
                    } else if (message.messageID == modeQuery.getCommandID(deviceType.getCommandname(DeviceCommandType.GET_MODE))) {
                        modeMessage[i] = MessageFactory.getInstance().getMessage(messagenameModeData);
                        modeMessage[i].fromBuffer(message.data);
                        modeMessageOriginal[i] = (GenericMessage) modeMessage[i].clone();
                    } else {
                        throw new UnknownMessageReceived("Unknown message received while GETMODE", message);
                    }
                }
            }

            // Fire listener config is available
            fireListener(Listener.CONFIG_AVAILABLE);
        }
    }

    /**
     * Send (save) module config to device
     *
     * @param save True if save configuration after set, false for only send configuration
     * @param clearDefault True if clear default
     *
     * @throws Exception Send failed
     */
    public void sendConfig(boolean save, boolean clearDefault) throws Exception {

        // System config
        try{
            // Clear default
            if (clearDefault) {
                // A system message without an is_default field is still sent; the exception is
                // ignored.
                systemconfigMessage.setLongValue("is_default", 0);
            }
        }catch(Exception e){}

        Log.i("devicemanager", "Sending system config");

        // save selects SAVE_CONFIG, which stores the config; otherwise SET_CONFIG only sends it.
        byte commandID = systemconfigMessage.getCommandID(deviceType.getCommandname(save ? DeviceCommandType.SAVE_CONFIG : DeviceCommandType.SET_CONFIG));
        Message message = sendAndReadMessage(commandID, systemconfigMessage.getBuffer());
        if (message != null && message.messageID == commandID) {
            // The baseline moves only after the device echoes the command id.
            systemconfigMessageOriginal = (GenericMessage) systemconfigMessage.clone();
            Log.i("devicemanager", "System config stored");
        } else {
            // & 0xFF logs the byte as 0..255; for example (byte) 0x81 is logged as 129.
            if (message == null)
                Log.e("devicemanager", "No reply message received");
            else
                Log.e("devicemanager", "Message with messageID=" + (message.messageID & 0xFF) + " received");
            // A failure on the system config stops before any mode is sent.
            throw new MessageIOException("Could not get save config ack message");
        }

        // Mode config
        if (deviceType.getModeConfigCount() > 0) {
            // Loop through all modes
            for (int i = 1; i <= deviceType.getModeConfigCount(); i++) {
                Log.i("devicemanager", "Sending mode config: " + i);
                // The command id is taken from modeMessage[1] for every mode. All slots are built
                // from the MODE_CONFIGURATION_DATA definition.
                byte modeCommandID = modeMessage[1].getCommandID(deviceType.getCommandname(save ? DeviceCommandType.SAVE_MODE : DeviceCommandType.SET_MODE));
                Message modeReply = sendAndReadMessage(modeCommandID, modeMessage[i].getBuffer());
                if (modeReply != null && modeReply.messageID == modeCommandID) {
                    // Modes acknowledged before a later failure keep their new baselines.
                    modeMessageOriginal[i] = (GenericMessage) modeMessage[i].clone();
                    Log.i("devicemanager", "Mode config stored: " + i);
                } else {
                    if (modeReply == null)
                        Log.e("devicemanager", "No reply message received");
                    else
                        Log.e("devicemanager", "Message with messageID=" + (modeReply.messageID & 0xFF) + " received");
                    throw new MessageIOException("Could not get save mode ack message");
                }
            }
        }

        // DigiLED
        if (digiLEDManager != null) {
            Log.i("devicemanager", "Sending digiled config");
            digiLEDManager.sendConfig(this);
        }
    }

    /**
     * Resets the local messages to defaults and writes them with save=true. If the send fails, the
     * local messages are already reset and the exception propagates.
     */
    public void resetConfig() throws Exception {

        // Create system default message
        systemconfigMessage.setToDefaults();

        // Create mode defaults
        if (deviceType.getModeConfigCount() > 0) {
            // Loop through all modes
            for (int i = 1; i <= deviceType.getModeConfigCount(); i++) {
                String[] fields = modeMessageForDefaults.getFieldNames();
                for(String name : fields) {
                    long value = modeMessageForDefaults.getDefaultLongValue(name, deviceType.getModeDefaultName(i));
                    // The defaults message uses plain field names, while data messages nest them
                    // under "settings.".
                    modeMessage[i].setLongValue("settings." + name, value);
                }
            }
        }

        // DigiLED config default
        if (deviceType.isDigiledSupported() && digiLEDManager != null) {
            digiLEDManager.resetConfiguration();
        }

        // Send config to device and save the config!
        sendConfig(true, false);

        // Send config message
        fireListener(Listener.CONFIG_AVAILABLE);
    }

    /**
     * Check if config is changed
     *
     * @return Config has changed
     */
    public boolean isConfigChanged() {

        // Check system config
        if (!systemconfigMessage.equals(systemconfigMessageOriginal)) {
            // Compares against the clones from the last read or the last acknowledged send.
            return true;
        }

        // Check mode config
        if (deviceType.getModeConfigCount() > 0) {
            // Loop through all modes
            for (int i = 1; i <= deviceType.getModeConfigCount(); i++) {
                if (!modeMessage[i].equals(modeMessageOriginal[i])) {
                    return true;
                }
            }
        }
        // DigiLED config is changed?
        if (deviceType.isDigiledSupported() && digiLEDManager != null) {
            // DigiLED errors are logged and counted as no change.
            try {
                if (digiLEDManager.isConfigChanged()) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // No config changed
        return false;
    }

    /**
     * Set long value in message
     *
     * @param valuePath Value access path
     * @param value Value
     */
    public void setLongValue(String valuePath, long value) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Get message
        GenericMessage message = getMessageForPrefix(valuePath, false);

        // Set value
        if (message.getLongValue(removePrefix(valuePath, false)) != value) {
            // Reading first makes an unknown field throw before anything is written. The event
            // fires only when the value really differs.
            message.setLongValue(removePrefix(valuePath, false), value);
            // Send config message
            fireListener(Listener.CONFIG_VALUE_CHANGED);
        }
    }

    /**
     * Get long value from message
     *
     * @param valuePath Value access path
     * @return Value
     */
    public long getLongValue(String valuePath) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        GenericMessage message;
        try {
            message = getMessageForPrefix(valuePath, false);
        } catch (Exception ex) {
            // Prefix lookup errors are rethrown with the full path attached.
            throw new MessageNotFoundException(valuePath, ex);
        }
        return message.getLongValue(removePrefix(valuePath, false));
    }

    /**
     * Set long value minimum in message
     *
     * @param valuePath Value access path
     * @param value Value
     */
    public void setLongValueMinimum(String valuePath, long value) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Get message
        GenericMessage message = getMessageForPrefix(valuePath, false);

        // Set value
        message.setLongValueMinimum(removePrefix(valuePath, false), value);
    }

    /**
     * Get long value minimum from message
     *
     * @param valuePath Value access path
     * @return Value
     */
    public long getLongValueMinimum(String valuePath) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Get message
        GenericMessage message = getMessageForPrefix(valuePath, false);

        // Get value
        return message.getLongValueMinimum(removePrefix(valuePath, false));
    }

    /**
     * Set long value maximum in message
     *
     * @param valuePath Value access path
     * @param value Value
     */
    public void setLongValueMaximum(String valuePath, long value) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Get message
        GenericMessage message = getMessageForPrefix(valuePath, false);

        // Set value
        message.setLongValueMaximum(removePrefix(valuePath, false), value);
    }

    /**
     * Get long value maximum from message
     *
     * @param valuePath Value access path
     * @return Value
     */
    public long getLongValueMaximum(String valuePath) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Get message
        GenericMessage message = getMessageForPrefix(valuePath, false);

        // Get value
        return message.getLongValueMaximum(removePrefix(valuePath, false));
    }

    /**
     * Get spec string.
     *
     * @param valuePath Value access path
     * @return Spec string
     */
    public String getValues(String valuePath) throws MessageFieldNotFoundException, MessageNotFoundException {
        // Get message
        GenericMessage message = getMessageForPrefix(valuePath, false);

        // Get value
        Field field = message.getField(removePrefix(valuePath, false));
        // Returns null for fields that are not number fields.
        if (field instanceof NumberField) {
            return ((NumberField) field).valuesSpec;
        }
        return null;
    }

    /**
     * Get long value from default message
     *
     * @param valuePath Value access path
     * @return Value
     */
    public long getDefaultLongValue(String valuePath) throws MessageDefaultValueNotFoundException,MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Get message
        GenericMessage message = getMessageForPrefix(valuePath, true);
        // fieldPath is taken before "easy." is stripped below; removePrefix strips it as well.
        String fieldPath = removePrefix(valuePath, true);

        // Get mode string
        String modeId;
        // Explicit "modeN." paths use the default set of mode N.
        if (valuePath.startsWith("mode1.")) modeId = deviceType.getModeDefaultName(1);
        else if (valuePath.startsWith("mode2.")) modeId = deviceType.getModeDefaultName(2);
        else if (valuePath.startsWith("mode3.")) modeId = deviceType.getModeDefaultName(3);
        else if (valuePath.startsWith("mode4.")) modeId = deviceType.getModeDefaultName(4);
        else {
            // "easy.mode.0.x" maps to mode 1. A path without a mode gets "" as its mode id.
            if (valuePath.startsWith("easy.")) valuePath = valuePath.substring(5);
            // Easy mode paths count from 0, mode numbers from 1
            modeId = isEasyModePath(valuePath) ? deviceType.getModeDefaultName(valuePath.charAt(5) - '0' + 1) : "";
        }

        // Get value
        return message.getDefaultLongValue(fieldPath, modeId);
    }

    /**
     * Get long value from default message
     *
     * @param valuePath Value access path
     * @param modeId Mode
     * @return Value
     */
    public long getDefaultLongValue(String valuePath, String modeId) throws MessageDefaultValueNotFoundException,MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Get message
        GenericMessage message = getMessageForPrefix(valuePath, true);

        // Get value
        return message.getDefaultLongValue(removePrefix(valuePath, true), modeId);
    }

    /**
     * Validate value against message field
     *
     * @param valuePath Value access path
     * @param value Value for validation
     * @return True if value is valid
     */
    public boolean validate(String valuePath, long value) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Get message
        GenericMessage message = getMessageForPrefix(valuePath, false);

        // Validate value
        return message.validate(removePrefix(valuePath, false), value);
    }

    /**
     * Set string value in message
     *
     * @param valuePath Value access path
     * @param value Value
     */
    public void setStringValue(String valuePath, String value) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Get message
        GenericMessage message = getMessageForPrefix(valuePath, false);

        // Set value
        message.setStringValue(removePrefix(valuePath, false), value);
        // Send config message
        fireListener(Listener.CONFIG_VALUE_CHANGED);
    }

    /**
     * Get string value from message
     *
     * @param valuePath Value access path
     * @return Value
     */
    public String getStringValue(String valuePath) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Get message
        GenericMessage message = getMessageForPrefix(valuePath, false);

        // Get value
        return message.getStringValue(removePrefix(valuePath, false));
    }

    /**
     * Set buffer value in message
     *
     * @param valuePath Value access path
     * @param value Value
     */
    public void setBufferValue(String valuePath, byte[] value) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Get message
        GenericMessage message = getMessageForPrefix(valuePath, false);

        // Set value
        message.setBufferValue(removePrefix(valuePath, false), value);
        // Send config message
        fireListener(Listener.CONFIG_VALUE_CHANGED);
    }

    /**
     * Get buffer value from message
     *
     * @param valuePath Value access path
     * @return Value
     */
    public byte[] getBufferValue(String valuePath) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Get message
        GenericMessage message = getMessageForPrefix(valuePath, false);

        // Get value
        return message.getBufferValue(removePrefix(valuePath, false));
    }

    /**
     * Get the message object from path value
     *
     * @param valuePath Value access path
     * @param defaults Use defaults
     * @return Message object according path
     */
    private GenericMessage getMessageForPrefix(String valuePath, boolean defaults) throws MessageNotFoundException {
        // Easy opp mode
        if (valuePath.startsWith("easy.")) return getMessageForPrefix(valuePath.substring(5), defaults);

        // Device properties succh as version timestamp hardware serial number etc
        if (valuePath.startsWith("device.")) return versionMessage;
        // Status
        else if (valuePath.startsWith("status.")){
            // null until requestStatus has run.
            return statusMessage;
        }
        // System properties
        else if (valuePath.startsWith("system.")) return systemconfigMessage;
        // Mode properties
        else if (valuePath.startsWith("mode1.")) {
            // With defaults=true every mode shares the single defaults message.
            if (defaults) return modeMessageForDefaults;
            else return modeMessage[1];
        } else if (valuePath.startsWith("mode2.")) {
            if (defaults) return modeMessageForDefaults;
            else return modeMessage[2];
        } else if (valuePath.startsWith("mode3.")) {
            if (defaults) return modeMessageForDefaults;
            else return modeMessage[3];
        } else if (valuePath.startsWith("mode4.")) {
            if (defaults) return modeMessageForDefaults;
            else return modeMessage[4];
        }
        // Easy opp mode, path digit counts from 0
        else if (isEasyModePath(valuePath)) {
            // The easy digit counts from 0, so "mode.0." maps to modeMessage[1]. A digit outside
            // the array falls through to the exception below.
            int mode = valuePath.charAt(5) - '0' + 1;
            if (mode >= 1 && mode < modeMessage.length) {
                if (defaults) return modeMessageForDefaults;
                else return modeMessage[mode];
            }
        }
        // DigiLED config
        else if (valuePath.startsWith("digiledconfig.")) {
            // Needs digiLEDManager to be set; this branch does not check it.
            return digiLEDManager.getDigiLEDConfig();
        }
        // Current DigiLED config
        else if (valuePath.startsWith("digiled.")) {
            return digiLEDManager.getCurrentDigiLEDFunctionConfig();
        }

        // Unknown prefixes throw here, while removePrefix returns "" for them.
        throw new MessageNotFoundException("variable prefix not found (" + valuePath + ")");
    }

    /**
     * Removes the prefix from value path
     *
     * @param valuePath Value access path
     * @param defaults False for remove extra configuration prefix
     * @return Value path without prefix
     */
    private String removePrefix(String valuePath, boolean defaults) {
        // Easy opp mode
        if (valuePath.startsWith("easy.")) return removePrefix(valuePath.substring(5), defaults);

        // Device properties succh as version timestamp hardware serial number etc
        if (valuePath.startsWith("device.")) return valuePath.substring(7);
        // Status
        else if (valuePath.startsWith("status.")) return valuePath.substring(7);
        // System properties
        else if (valuePath.startsWith("system.")) return valuePath.substring(7);
        // Easy opp mode
        else if (isEasyModePath(valuePath)) {
            // Strips "mode.N." (7 characters): "mode.0.x" becomes "x" with defaults, and
            // "settings.x" without.
            valuePath = valuePath.substring(7);
            if (defaults) return valuePath;
            else return "settings." + valuePath;
        }
        // Mode properties
        else if (valuePath.startsWith("mode")) {
            // Assumes a single-digit mode: "mode2.x" becomes "x" or "settings.x".
            if (defaults) return valuePath.substring(6);
            else return "settings." + valuePath.substring(6);
        }
        // DigiLED config
        else if (valuePath.startsWith("digiledconfig.")) {
            return valuePath.substring(14);
        }
        // Current DigiLED config
        else if (valuePath.startsWith("digiled.")) {
            return valuePath.substring(8);
        }

        return "";
    }

    /**
     * Check if value path starts like mode.[digit].
     *
     * @param valuePath Value path
     * @return True if starts mode.[digit].
     */
    private static boolean isEasyModePath(String valuePath) {
        // "mode.3.x" is true; "mode.12.x" is false because character 6 must be '.'. The length
        // check guards charAt(6).
        return valuePath.startsWith("mode.") && valuePath.length() >= 7 && Character.isDigit(valuePath.charAt(5)) && (valuePath.charAt(6) == '.');
    }

    /*** Status functions ***/

    /**
     * Send request status message
     */
    public synchronized void requestStatus() throws MessageNotFoundException, MessageSizeException, MessageVersionException, MessageFieldNotFoundException, MessageFieldTypeException, MessageCRCException, MessageIOException {
        // Read status message
        String messagename = deviceType.getMessagename(DeviceMessageType.STATUS);
        // Device types without a status message, or with an unknown one, are skipped without
        // error.
        if (isConnected() && messagename != null && !messagename.isEmpty() && MessageFactory.getInstance().containsMessage(messagename)) {
            // Read status
            GenericMessage message = MessageFactory.getInstance().getMessage(messagename);
            // statusMessage is replaced before the read. If the read throws, it holds an unfilled
            // message.
            statusMessage = message;
            Message messageGet = sendAndReadMessage(statusMessage.getCommandID(deviceType.getCommandname(DeviceCommandType.GET_STATUS)));
            if (messageGet == null) {
                throw new MessageIOException("Could not read status message");
            }

            // Read message
            message.fromBuffer(messageGet.data);

            // Send status message
            fireListener(Listener.STATUS_AVAILABLE);
        }
    }

    /**
     * Get status data
     *
     * @param valuePath Value access path
     * @return Data
     */
    public long getStatusLongValue(String valuePath) throws MessageFieldNotFoundException, MessageFieldTypeException {
        return statusMessage.getLongValue(valuePath);
    }

    /**
     * Get device mode
     *
     * @return Device mode reported by the device
     */
    public DeviceMode requestDeviceMode() throws MessageNotFoundException, MessageSizeException, MessageVersionException, MessageFieldNotFoundException, MessageFieldTypeException, MessageCRCException, MessageIOException {
        // Check connection
        if (!isConnected()) {
            throw new MessageIOException("Device not connected!");
        }

        // Read message
        GenericMessage message = MessageFactory.getInstance().getMessage("BootloaderDeviceModeMessage");
        Message messageIn = sendAndReadMessage(message.getCommandID("GETDEVICEMODE"));
        if (messageIn == null) {
            throw new MessageIOException("Could not read device mode message");
        }

        // Read message
        message.fromBuffer(messageIn.data);
        long mode = message.getLongValue("mode");

        // Decode message
        DeviceMode[] modes = DeviceMode.values();
        // The range check runs before the cast. The reported number is used as the DeviceMode
        // ordinal: 0 is BOOTLOADER, and 1 to 9 are APPLICATION_1 to APPLICATION_9.
        if (mode < 0 || mode >= modes.length) {
            throw new MessageIOException("Unknown device mode: " + mode);
        }

        // Set mode and return value
        return (deviceMode = modes[((int) mode)]);
    }

    /**
     * Send request error log message
     */
    public void requestErrorLog() throws MessageNotFoundException, MessageSizeException, MessageVersionException, MessageFieldNotFoundException, MessageFieldTypeException, MessageCRCException, MessageIOException {
        // Read error log
        String messagename = deviceType.getMessagename(DeviceMessageType.ERROR_LOG);
        if (isConnected() && messagename != null && !messagename.isEmpty()) {
            // Read error log
            errorLogMessage = MessageFactory.getInstance().getMessage(messagename);
            Message messageGet = sendAndReadMessage(errorLogMessage.getCommandID(deviceType.getCommandname(DeviceCommandType.GET_ERROR_LOG)));
            if (messageGet == null) {
                throw new MessageIOException("Could not read errorlog message");
            }
            errorLogMessage.fromBuffer(messageGet.data);

            // Send error log message
            fireListener(Listener.ERRORLOG_AVAILABLE);
        }
    }

    /**
     * Get data names
     *
     * @return Fieldnames
     */
    public String[] getErrorLogFieldNames() {
        // errorLogMessage is null until requestErrorLog has read a log.
        return errorLogMessage.getFieldNames();
    }

    /**
     * Get data
     *
     * @param valuePath Value access path
     * @return Data
     */
    public long getErrorLogLongValue(String valuePath) throws MessageFieldNotFoundException, MessageFieldTypeException {
        return errorLogMessage.getLongValue(valuePath);
    }

    /*** Device info functions ***/
    /**
     * Send request device name and description message
     */
    public void requestDeviceInfo() throws MessageNotFoundException, MessageSizeException, MessageVersionException, MessageFieldNotFoundException, MessageFieldTypeException, MessageCRCException, MessageIOException {
        // Read device info
        if (isConnected()) {
            // Read device info
            String messagename = deviceType.getMessagename(DeviceMessageType.DEVICE_INFO);
            if (messagename != null && !messagename.isEmpty() && MessageFactory.getInstance().containsMessage(messagename)) {
                // Read device info
                GenericMessage message = MessageFactory.getInstance().getMessage(messagename);
                Message reply = sendAndReadMessage(message.getCommandID(deviceType.getCommandname(DeviceCommandType.GET_DEVICE_INFO)));
                // A null reply keeps the previous name and description and raises no error.
                if (reply != null) {
                    message.fromBuffer(reply.data);
                    deviceName = message.getStringValue("name");
                    deviceDescription = message.getStringValue("description");
                    deviceInfoAvailable = true;
                }
            }
        }
    }

    /**
     * Send device info name and description to the device
     *
     * @param deviceName Devicename
     * @param deviceDescription Devicedescription
     * @param configPath Configuration path
     * @param local Local only
     */
    public void sendDeviceInfo(String deviceName, String deviceDescription, String configPath, boolean local) throws MessageNotFoundException, MessageSizeException, MessageVersionException, MessageFieldNotFoundException, MessageFieldTypeException, MessageCRCException, MessageIOException, Exception {
        // Set device info
        this.deviceName = deviceName;
        this.deviceDescription = deviceDescription;
        // Local state and the database are updated first, even when the device send is skipped or
        // fails.
        deviceInfoAvailable = true;
        // Store config in database
        ConfigurationDatabase.writeDeviceInfo(this, configPath);

        // Send device info to device
        if (!local) {
            if (isConnected()) {
                // Send device info
                String messagename = deviceType.getMessagename(DeviceMessageType.DEVICE_INFO);
                if (messagename != null && !messagename.isEmpty() && MessageFactory.getInstance().containsMessage(messagename)) {
                    // Send device info
                    GenericMessage message = MessageFactory.getInstance().getMessage(messagename);
                    message.setStringValue("name", deviceName);
                    message.setStringValue("description", deviceDescription);
                    // The reply is not checked.
                    sendAndReadMessage(message.getCommandID(deviceType.getCommandname(DeviceCommandType.SET_DEVICE_INFO)), message.getBuffer());
                }
            }
        }
    }

    /**
     * Is device info available
     *
     * @return Device info available
     */
    public boolean isDeviceInfoAvailable() {
        return deviceInfoAvailable;
    }

    /**
     * Is daisy chain available
     *
     * @return True if available
     */
    public boolean isDaisyChainAvailable() {
        return deviceType.isDaisyChainSupported();
    }

    /**
     * Get device info name
     *
     * @return Device name
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Get device info description
     *
     * @return Device description
     */
    public String getDeviceDescription() {
        return deviceDescription;
    }

    /**
     * Export config to zip file
     *
     * @param path Location to store data
     * @param user Username
     * @param comment Comment
     */
    public void exportConfig(String path, String user, String comment) throws IOException, MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Create the zip file
        FileOutputStream zipStream = new FileOutputStream(path);
        ZipOutputStream zipFile = new ZipOutputStream(zipStream);

        // Create configuration data
        StringBuffer config = new StringBuffer();

        // Add Header in new config file in legacy format
        config.append("system.version=" + systemconfigMessage.getVersion() + "\r\n");

        // Add system config settings
        config.append(systemconfigMessage.getAsText("system."));

        // Mode config
        if (deviceType.getModeConfigCount() > 0) {
            // Loop through all modes
            for (int i = 1; i <= deviceType.getModeConfigCount(); i++) {
                String text = modeMessage[i].getAsText();
                // The leading "mode=i" row is removed only when it matches i. The remaining
                // "settings." keys become "modeI." so that importConfig can route them.
                if (text.startsWith("mode" + "=" + i + "\r\n")) text = text.substring(text.indexOf("\r\n") + 2);
                config.append(text.replace("settings.", "mode" + i + "."));
            }
        }

        // Create file in zip and store data
        zipFile.putNextEntry(new ZipEntry("Configuration.txt"));
        // Configuration text is written as ISO-8859-1, device info and comment as UTF-8.
        zipFile.write(config.toString().getBytes(StandardCharsets.ISO_8859_1));

        // Create device info
        String info = deviceType.getImExportDeviceName() + " Device Information\n";
        info += "Device: " + getHardwareVersionString() + "\n";
        info += "Serial: " + getHardwareSerial() + "\n";
        info += "Software: " + deviceType.getImExportSoftwareVersionPrefix() + getSoftwareVersionString() + "\n";
        info += "Timestamp: " + new SimpleDateFormat("yyyyMMddHHmm").format(new Date()) + "\n";
        if (user != null && !user.isEmpty()) info += "User: " + user + "\n";
        if (getDeviceName() != null && !getDeviceName().isEmpty()) info += "Name: " + getDeviceName() + "\n";
        // Line breaks in the description become a literal \n, keeping each entry on one line.
        if (getDeviceDescription() != null && !getDeviceDescription().isEmpty())
            info += "Description: " + getDeviceDescription().replace("\r", "").replace("\n", "\\n").trim() + "\n";
        // Create file in zip and store data
        zipFile.putNextEntry(new ZipEntry("DeviceInfo.txt"));
        zipFile.write(info.getBytes(StandardCharsets.UTF_8));

        // Create comment
        zipFile.putNextEntry(new ZipEntry("Comment.txt"));
        zipFile.write(comment.getBytes(StandardCharsets.UTF_8));

        // DigiLED config
        if (deviceType.isDigiledSupported() && digiLEDManager != null) {
            // Create DigiLED configuration and write to config
            zipFile.putNextEntry(new ZipEntry("DigiLEDConfiguration.txt"));
            zipFile.write(digiLEDManager.generateExportConfiguration().getBytes(StandardCharsets.ISO_8859_1));
        }

        // Create file with device text
        if  (deviceType.isDeviceTextSupported()) {
            zipFile.putNextEntry(new ZipEntry("DeviceText.txt"));
            zipFile.write(LocaleManager.getInstance().getDeviceTextConfig().getBytes(StandardCharsets.UTF_8));
        }

        // Flush and close
        zipFile.flush();
        // Closing the ZipOutputStream also closes zipStream, so the following flush and close act
        // on an already closed file stream.
        zipFile.close();
        zipStream.flush();
        zipStream.close();
    }

    /**
     * Export mode to zip file
     *
     * @param path Location to store data
     * @param mode Export mode
     * @param user Username
     * @param comment Comment
     */
    public void exportMode(String path, int mode, String user, String comment) throws IOException, MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Create the zip file
        FileOutputStream zipStream = new FileOutputStream(path);
        ZipOutputStream zipFile = new ZipOutputStream(zipStream);

        // Create configuration data
        StringBuffer config = new StringBuffer();
        // Add mode config settings
        config.append(modeMessage[mode].getAsText().replace("mode" + "=" + mode + "\r\n", "").replace("settings.", ""));
        // Create file in zip and store data
        zipFile.putNextEntry(new ZipEntry("Configuration.txt"));
        // Mode rows are written without any mode prefix: the "mode=N" row and "settings." are
        // removed.
        zipFile.write(config.toString().getBytes(StandardCharsets.ISO_8859_1));

        // Create device info
        String info = "DriveAssistant Device Information\n";
        // This header is fixed text, unlike exportConfig, which takes it from the device type.
        info += "Device: " + getHardwareVersionString() + "\n";
        info += "Serial: " + getHardwareSerial() + "\n";
        info += "Software: " + getSoftwareVersionString() + "\n";
        info += "Timestamp: " + new SimpleDateFormat("yyyyMMddHHmm").format(new Date())
             + "\n";
        if (user != null && !user.isEmpty()) info += "User: " + user + "\n";
        if (getDeviceName() != null && !getDeviceName().isEmpty()) info += "Name: " + getDeviceName() + "\n";
        if (getDeviceDescription() != null && !getDeviceDescription().isEmpty())
            info += "Description: " + getDeviceDescription().replace("\r", "").replace("\n", "\\n").trim() + "\n";
        // Create file in zip and store data
        zipFile.putNextEntry(new ZipEntry("DeviceInfo.txt"));
        zipFile.write(info.getBytes(StandardCharsets.UTF_8));

        // Create comment
        zipFile.putNextEntry(new ZipEntry("Comment.txt"));
        zipFile.write(comment.getBytes(StandardCharsets.UTF_8));

        // Flush and close
        zipFile.flush();
        zipFile.close();
        zipStream.flush();
        zipStream.close();
    }

    /**
     * Import config out the zip file
     *
     * @param path Location to read data
     * @param replaceSystem Replace system
     * @param replaceMode1 Replace mode1
     * @param replaceMode2 Replace mode2
     * @param replaceMode3 Replace mode3
     * @param replaceMode4 Replace mode4
     * @return Import result
     */
    public ImportResult importConfig(String path, boolean replaceSystem, boolean replaceMode1, boolean replaceMode2, boolean replaceMode3, boolean replaceMode4) throws Exception {
        // Create zip input stream
        ZipInputStream zip = new ZipInputStream(new FileInputStream(path));
        // Store data
        String configString = null;
        String digiLEDConfigString = null;
        String deviceTextString = null;
        // Loop through all objects in zip file
        ZipEntry zipEntry;
        // Each entry is read completely into memory. Names are matched case-insensitively, and a
        // later entry with the same name overwrites an earlier one.
        while ((zipEntry = zip.getNextEntry()) != null) {
            // Only read files
            if (zipEntry.isDirectory()) continue;
            // Read file in buffer
            int read;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((read = zip.read(buffer, 0, buffer.length)) != -1) out.write(buffer, 0, read);
            out.flush();
            // Store file form type
            if (zipEntry.getName().equalsIgnoreCase("Configuration.txt")) configString = new String(out.toByteArray());
            // Configuration and DigiLED text are decoded with the platform default charset, while
            // the export writes them as ISO-8859-1. Device text uses UTF-8 on both sides.
            if (zipEntry.getName().equalsIgnoreCase("DigiLEDConfiguration.txt"))
                digiLEDConfigString = new String(out.toByteArray());
            if (zipEntry.getName().equalsIgnoreCase("DeviceText.txt"))
                deviceTextString = new String(out.toByteArray(), StandardCharsets.UTF_8);
            out.close();
        }
        zip.close();

        // Create results
        ImportResult result = new ImportResult(deviceType);
        String[] splits;
        long value;

        // Get all available values
        String[] valueRows = configString.split("\n");
        for (String valueRow : valueRows) {
            splits = valueRow.split("=");
            // Rows without exactly one "=" are skipped silently. This covers blank lines and
            // header text, and also drops any row whose value itself contains "=".
            if (splits != null && splits.length == 2) {
                String name = splits[0].trim();
                // Long.parseLong sits outside the try, so a value that is not a whole number
                // aborts the whole import with NumberFormatException instead of being counted as
                // an unknown value. Trim also drops the "\r" left over from splitting CRLF rows on
                // "\n".
                value = Long.parseLong(splits[1].trim());

                // "system.version" is recorded as loaded but never applied. Recording it also
                // keeps it out of the default fill below.
                try {
                    // Set value, skipping the legacy version entry
                    if (!name.equals("system.version")) setLongValue(result, name, value);
                    // Store file to import results
                    result.loadedValues.put(name, value);
                } catch (Exception ex) {
                    // Save error field
                    result.unknownValues.put(name, value);
                    result.errorcount++;
                }
            }
        }

        // Set remaining values to default
        String[] names = MessageFactory.getInstance().getMessageFields("Configuration");
        // Field names of the "Configuration" message must be full paths with a system. or modeN.
        // prefix. setLongValue(result, ...) throws MessageNotFoundException for any other prefix,
        // and that exception is not caught here. Names already loaded are blanked so that only
        // missing ones get defaults.
        for (int i = 0; i < names.length; i++) {
            if (result.loadedValues.containsKey(names[i])) {
                names[i] = "";
            }
        }
        for (String name : names) {
            if (!name.equals("")) {
                // Defaults come from the live messages picked by getMessageForPrefix with
                // defaults=true (modeMessageForDefaults for mode paths), not from the file.
                long defaultValue = getDefaultLongValue(name);
                setLongValue(result, name, defaultValue);
                // Set to missing values
                result.missingValues.put(name, defaultValue);
            }
        }

        // Write new configuration to device
        // System
        if (replaceSystem) {
            // Only the selected messages are swapped into the live state; the rest keep their
            // current values. The *Original baselines are left alone, so isConfigChanged reports a
            // change until sendConfig is acknowledged.
            systemconfigMessage = result.systemconfigMessage;
        }
        // Mode 1
        if (replaceMode1 && deviceType.getModeConfigCount() >= 1) {
            modeMessage[1] = result.modeMessage[1];
            try {
                // The "mode" field is rewritten to the index base plus (n - 1) for mode n. The
                // message then addresses mode 1 whatever mode value the imported rows held.
                modeMessage[1].setLongValue("mode", deviceType.getModeIndexBase());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Mode 2
        if (replaceMode2 && deviceType.getModeConfigCount() >= 2) {
            modeMessage[2] = result.modeMessage[2];
            try {
                modeMessage[2].setLongValue("mode", deviceType.getModeIndexBase() + 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Mode 3
        if (replaceMode3 && deviceType.getModeConfigCount() >= 3) {
            modeMessage[3] = result.modeMessage[3];
            try {
                modeMessage[3].setLongValue("mode", deviceType.getModeIndexBase() + 2);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Mode 4
        if (replaceMode4 && deviceType.getModeConfigCount() >= 4) {
            modeMessage[4] = result.modeMessage[4];
            try {
                modeMessage[4].setLongValue("mode", deviceType.getModeIndexBase() + 3);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Write DigiLED configuration
        if (deviceType.isDigiledSupported() && digiLEDManager != null) {
            digiLEDManager.importConfiguration(digiLEDConfigString);
        }

        // Write device text
        if (deviceType.isDeviceTextSupported() && deviceTextString != null) {
            // Device text is set to "" when the device type has no device text or the file carries
            // none.
            LocaleManager.getInstance().setDeviceTextConfig(deviceTextString);
        }
        else LocaleManager.getInstance().setDeviceTextConfig("");

        // Send config message
        fireListener(Listener.CONFIG_AVAILABLE);
        fireListener(Listener.CONFIG_VALUE_CHANGED);

        // Return import result
        return result;
    }

    /**
     * Import mode configuration from zip file
     *
     * @param path Location to read data
     * @param mode Mode
     * @return Import result
     */
    public ImportResult importMode(String path, int mode) throws IOException, MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // Create zip input stream
        ZipInputStream zip = new ZipInputStream(new FileInputStream(path));
        // Store data
        String configString = null;
        // Loop through all objects in zip file
        ZipEntry zipEntry;
        while ((zipEntry = zip.getNextEntry()) != null) {
            // Only read files
            if (zipEntry.isDirectory()) continue;
            // Read file in buffer
            int read;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((read = zip.read(buffer, 0, buffer.length)) != -1) out.write(buffer, 0, read);
            out.flush();
            // Store file form type
            if (zipEntry.getName().equalsIgnoreCase("Configuration.txt")) configString = new String(out.toByteArray());
            out.close();
        }
        zip.close();

        // Create results
        ImportResult result = new ImportResult(deviceType);
        String[] splits;
        long value;

        // Get all available values
        String[] valueRows = configString.split("\n");
        for (String valueRow : valueRows) {
            splits = valueRow.split("=");
            if (splits != null && splits.length == 2) {
                // Rows in a mode file have no mode prefix because exportMode strips it, so
                // "modeN." is added here. mode must be 1 to 4 to hit an ImportResult slot. Unlike
                // importConfig, no default fill is done.
                String name = "mode" + mode + "." + splits[0].trim();
                value = Long.parseLong(splits[1].trim());

                try {
                    // Set value
                    setLongValue(result, name, value);
                    // Store file to import results
                    result.loadedValues.put(name, value);
                } catch (Exception ex) {
                    // Save error field
                    result.unknownValues.put(name, value);
                    result.errorcount++;
                }
            }
        }

        // Write mode configuration
        modeMessage[mode] = result.modeMessage[mode];
        try {
            // The mode number is rewritten for the same reason as in importConfig: the target
            // slot's index base plus (mode - 1).
            modeMessage[mode].setLongValue("mode", deviceType.getModeIndexBase() + (mode - 1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Send config message
        fireListener(Listener.CONFIG_AVAILABLE);
        fireListener(Listener.CONFIG_VALUE_CHANGED);

        // Return import result
        return result;
    }

    /**
     * Copy mode
     *
     * @param fromMode From mode
     * @param toMode To mode
     */
    public void copyMode(int fromMode, int toMode) {
        // Copy mode
        modeMessage[toMode] = (GenericMessage)modeMessage[fromMode].clone();
        try {
            // The clone still carries the source's "mode" field, so it is overwritten to address
            // the target. For example, with index base 0, copying mode 1 to mode 3 sets mode = 2.
            modeMessage[toMode].setLongValue("mode", deviceType.getModeIndexBase() + (toMode - 1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Send config message
        fireListener(Listener.CONFIG_AVAILABLE);
        fireListener(Listener.CONFIG_VALUE_CHANGED);
    }

    /**
     * Set import values
     *
     * @param importResult Import result
     * @param path Value access path
     * @param value Value
     */
    public void setLongValue(ImportResult importResult, String path, long value) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {

        // Message
        GenericMessage message;

        // System properties
        if      (path.startsWith("system.")) message = importResult.systemconfigMessage;
        // Mode properties
        else if (path.startsWith("mode1.")) message = importResult.modeMessage[1];
        else if (path.startsWith("mode2.")) message = importResult.modeMessage[2];
        else if (path.startsWith("mode3.")) message = importResult.modeMessage[3];
        else if (path.startsWith("mode4.")) message = importResult.modeMessage[4];
        // Unknown
        else throw new MessageNotFoundException("variable prefix not found (" + path + ")");

        // Set value
        message.setLongValue(removePrefix(path, false), value);
    }

    /**
     * Get device type object
     *
     * @return Device type object
     */
    public IDeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Fire listener
     *
     * @param state State
     */
    public void fireListener(int state){
        // Listeners run on the calling thread in HashSet order, which is not defined. Adding or
        // removing a listener from inside a callback throws ConcurrentModificationException.
        for (Listener listener : listeners){
            listener.onConnectionChange(state);
        }
    }


}
