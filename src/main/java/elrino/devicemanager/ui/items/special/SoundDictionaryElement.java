/*
 * Builds a fixed list of every sound in one sound-type dictionary taken from the device manager's
 * sound manager. A header row with a stop button comes first. After it comes one inflated row per
 * sound, in ascending ID order, showing a two-digit ID, a display name cut from the filename and a
 * playtime estimated from the file size. Each row's play button sends PLAYSOUND with the sound
 * type and that row's sound ID, and the header button sends STOPSOUND. All rows are built once in
 * the constructor, and update, close and setVisible do nothing. Send failures are only printed,
 * not shown to the user.
 */
package elrino.devicemanager.ui.items.special;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import elrino.devicemanager.R;
import elrino.devicemanager.communication.SoundManager;
import elrino.devicemanager.communication.factory.GenericMessage;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.ui.UIElement;

public class SoundDictionaryElement extends UIElement {
    private LinearLayout rootLayout;
    private int soundtypeid;

    public SoundDictionaryElement(LinearLayout rootLayout, String name, final int soundtypeid, float indentFactor) {
        super(name, rootLayout);
        this.rootLayout = rootLayout;
        this.soundtypeid = soundtypeid;

        LayoutInflater inflater = (LayoutInflater) rootLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View soundHeader = inflater.inflate(R.layout.element_soundheader, null);
        TextView headerName = (TextView) soundHeader.findViewById(R.id.name);
        ImageView soundStop = (ImageView) soundHeader.findViewById(R.id.soundStop);

        soundStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    GenericMessage soundMessage = MessageFactory.getInstance().getMessage("PlaySoundMessage");
                    // STOPSOUND goes out with the buffer of a PlaySoundMessage whose fields are
                    // not set here. The call runs directly in the click handler, not on a separate
                    // thread.
                    getDeviceManager().sendAndReadMessage(soundMessage.getCommandID("STOPSOUND"), soundMessage.getBuffer());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        rootLayout.addView(soundHeader);

        SoundManager.SoundDictionary soundDictionary = getDeviceManager().soundManager.dictionaries.get(soundtypeid);

        // The keys are copied and sorted, so rows appear by ascending sound ID whatever order the
        // map yields.
        ArrayList<Integer> soundIDs = new ArrayList<Integer>(soundDictionary.sounds.keySet());
        Collections.sort(soundIDs);
        boolean firstItem = true;

        for (int soundid : soundIDs) {
            final SoundManager.SoundFile sound = soundDictionary.sounds.get(soundid);

            String filename = sound.filename;
            // Example: "abcBig_Bell.wav" becomes "Big Bell" after the underscore replacement. A
            // filename shorter than seven characters makes substring throw.
            filename = filename.substring(3, filename.length() - 4);  // cut off the three-character prefix and the extension
            filename = filename.replaceAll("_", " ");

            // playtime in seconds: skip the 64 byte header, 2 bytes per sample at 22050 Hz
            int length = (int) ((float) (sound.filesize - 64) / 22050.0) / 2;

            // Worked numbers: a size of 88264 gives (88264 - 64) / 22050 = 4.0, cast to 4, then
            // halved to 2 seconds. The cast comes before the halving, so a size of 66214 gives 3,
            // then 1. A length of 3725 splits into 1 h, 2 min and 5 s.
            int hours = length / 3600;
            int minutes = (length % 3600) / 60;
            int seconds = length % 60;

            String time;
            // With hours, 3725 s is shown as "1:02:05". Below an hour the hours are dropped, so
            // 125 s is shown as "02:05".
            if (hours > 0)
                time = String.format("%d:%02d:%02d", hours, minutes, seconds);
            else
                time = String.format("%02d:%02d", minutes, seconds);

            View rowView = inflater.inflate(R.layout.item_sound, null);
            final TextView soundID = (TextView) rowView.findViewById(R.id.soundID);
            final TextView soundName = (TextView) rowView.findViewById(R.id.soundName);
            final TextView soundPlaytime = (TextView) rowView.findViewById(R.id.soundPlaytime);
            final ImageView soundPlay = (ImageView) rowView.findViewById(R.id.soundPlay);

            // IDs below 10 are zero-padded, e.g. 7 is shown as "07".
            soundID.setText(String.format("%02d",sound.id));
            soundName.setText(filename);
            soundPlaytime.setText(time);

            // The row is added before its layout params are read. A view inflated with a null
            // parent has no params until addView gives it default ones.
            rootLayout.addView(rowView);

            if (firstItem) {
                // top margin above the first row
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) rowView.getLayoutParams();
                // Only the first row gets this extra gap of 38 pixels below the header.
                params.topMargin = (int) (19 * 2.0f);

                firstItem = false;
            }

            soundPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        GenericMessage soundMessage = MessageFactory.getInstance().getMessage("PlaySoundMessage");

                        // The sound type is the constructor argument captured by the listener, and
                        // the ID is this row's SoundFile id, so each button plays its own sound.
                        soundMessage.setLongValue("soundtype", soundtypeid);
                        soundMessage.setLongValue("soundid", sound.id);

                        getDeviceManager().sendAndReadMessage(soundMessage.getCommandID("PLAYSOUND"), soundMessage.getBuffer());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }


    }

    @Override
    public void update() {

    }

    @Override
    public void close() {

    }

    @Override
    public void setVisible(boolean visible) {

    }
}
