/*
 * Keeps an ordered in-memory list of device entries, each with a type, an address and a name, and
 * stores it as text with one semicolon-separated line per entry. load replaces the list from a
 * file and remembers that path, so a later save() with no argument writes back to it.
 * save(filename) also makes its argument the remembered path. Lookups and removals match on type
 * plus address, and duplicate entries are allowed.
 */
package elrino.devicemanager.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class DeviceFilterList {
    private Vector<Device> filterList = new Vector<Device>();
    private String filename = "";

    /**
     * One list entry; load fills every field with a string, which is empty when the source line is
     * malformed.
     */
    public static class Device {
        public String type;
        public String address;
        public String name;
    }

    public DeviceFilterList() {

    }

    public void load(String filename) throws IOException {

        String line;
        // The old entries are cleared before the file is opened, so a missing file leaves the list
        // empty.
        removeAll();
        File file = new File(filename);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        while ((line = reader.readLine()) != null) {
            String type = "";
            String address = "";
            String name = "";
            // Only the whole line is trimmed, not the fields, so " a ;b;c" gives type "a " with
            // its trailing space kept.
            line = line.trim();
            // A line that does not split into exactly three fields still adds an entry with all
            // three fields empty, a blank line among them. The limit -1 keeps trailing empty
            // fields, so "a;b;" (no name) yields three.
            String[] split = line.split(";", -1);
            if (split.length == 3) {
                type = split[0];
                address = split[1];
                name = split[2];
            }
            add(type, address, name);
        }
        reader.close();

        // The path is remembered only after the whole file has been read, so a failed load keeps
        // the previous path for save().
        this.filename=filename;
    }

    public void save() throws IOException {
        save(filename);
    }

    public void save(String filename) throws IOException {
        FileOutputStream writer = new FileOutputStream(filename);

        for (Iterator<Device> iterator = filterList.iterator(); iterator.hasNext(); ) {
            Device element = iterator.next();
            // Each entry becomes type;address;name plus a newline in the platform default charset,
            // the same form that load reads back.
            String line = element.type + ";" + element.address + ";" + element.name + "\n";
            writer.write(line.getBytes());
        }
        writer.flush();
        writer.close();

        this.filename=filename;
    }

    public void add(String type, String address, String name) {
        Device dev = new Device();
        dev.type = type;
        dev.address = address;
        dev.name = name;
        filterList.add(dev);
    }

    /**
     * Returns the first entry whose type and address match exactly, or null; later duplicates are
     * never reached.
     */
    public Device get(String type, String address) {
        for (Iterator<Device> iterator = filterList.iterator(); iterator.hasNext(); ) {
            Device element = iterator.next();
            if (element.type.equals(type) && element.address.equals(address)) {
                return element;
            }
        }
        return null;
    }

    public Vector<Device> getDeviceListByType(String type) {
        Vector<Device> result = new Vector<Device>();
        for (Iterator<Device> iterator = filterList.iterator(); iterator.hasNext(); ) {
            Device element = iterator.next();
            if (element.type.equals(type)) {
                result.add(element);
            }
        }
        return result;
    }


    /**
     * Removes only the first matching entry and returns at once, so the iterator is never advanced
     * after the list changes; true means an entry was removed.
     */
    public boolean removeDevice(String type, String address) {
        for (Iterator<Device> iterator = filterList.iterator(); iterator.hasNext(); ) {
            Device element = iterator.next();
            if (element.type.equals(type) && element.address.equals(address)) {
                filterList.remove( element);
                return true;
            }
        }
        return false;
    }

    public void removeAll(String type) {
        for (Iterator<Device> iterator = filterList.iterator(); iterator.hasNext(); ) {
            Device element = iterator.next();
            if (element.type.equals(type)) {
                filterList.remove( element);
                // restart the scan after modifying the list
                iterator = filterList.iterator();
            }
        }
    }

    public void removeAll() {
        filterList.clear();
    }

    public boolean contains(String type, String address) {
        for (Iterator<Device> iterator = filterList.iterator(); iterator.hasNext(); ) {
            Device device = iterator.next();
            // Unlike get and removeDevice, the type matches regardless of case here, so
            // contains("BLE", x) finds an entry of type "ble" that get("BLE", x) would not.
            if (device.type.equalsIgnoreCase(type) && device.address.equals(address)) {
                return true;
            }
        }
        return false;
    }
}
