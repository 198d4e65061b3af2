/*
 * Builds a full-screen portrait list of news entries and records that the user has now seen them.
 * onCreate loads the entries through NewsManager from the data folder for the current locale. For
 * each entry it adds a bold caption TextView and a body TextView, and highlights entries whose
 * date is later than the stored last-read value. After the loop it stores the largest entry date
 * as the new last-read value, so those entries look ordinary on the next visit. onCreate and
 * onResume both register the activity with RemoteService and apply the SCREEN_ALWAYS_ON setting,
 * which defaults to true.
 */
package elrino.devicemanager.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Vector;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.ui.HeaderBar;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.BaseActivity;
import elrino.devicemanager.util.FileUtil;
import elrino.devicemanager.util.news.NewsEntry;
import elrino.devicemanager.util.news.NewsManager;

/**
 * News Activity
 *
 * this is the screen where the news are shown
 */
public class NewsActivity extends BaseActivity
{

    /**
     * Called when the activity is starting
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView below, or Android throws because
        // content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //set keep the screen alive if setting is checked
        if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.activity_news);

        HeaderBar.setup(this, false, true, false);

        try {
            NewsManager nm = new NewsManager(FileUtil.combinePath(ApplicationData.dataPath, "data"));
            Vector<NewsEntry> news = nm.loadNews(ApplicationData.locale);
            // Reversing turns around the order that loadNews returns, so the last loaded entry is
            // shown at the top.
            Collections.reverse(news);
            // Last-read date from the previous visit; any entry with a larger date counts as
            // unread in the loop below.
            long lastread = nm.getLastRead();

            LinearLayout rootLayout = findViewById(R.id.rootLayout);
            long lastNew = 0;
            for (NewsEntry e : news) {
                String dateoutput = e.getDateString();
                String caption = dateoutput + "  " + e.title;

                TextView titlelabel = new TextView(this);
                // An unread entry gets a caption one size larger, 20 instead of 19, in the accent
                // colour; its body below follows the same one-step rule, 19 instead of 18.
                if (e.date > lastread) {
                    titlelabel.setTextSize(20);
                    titlelabel.setTextColor(titlelabel.getResources().getColor(R.color.accent));
                } else {
                    titlelabel.setTextSize(19);
                    titlelabel.setTextColor(UIElement.textColor(titlelabel));
                }
                titlelabel.setTypeface(titlelabel.getTypeface(), Typeface.BOLD);
                titlelabel.setText(caption);
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                titlelabel.setLayoutParams(lparams);
                rootLayout.addView(titlelabel);

                TextView textlabel = new TextView(this);
                if (e.date > lastread) {
                    textlabel.setTextSize(19);
                } else {
                    textlabel.setTextSize(18);
                }
                textlabel.setTextColor(UIElement.textColor(textlabel));
                textlabel.setText(e.text);
                LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                // The 25 bottom margin on the body text separates one entry from the next caption.
                lparams2.bottomMargin = 25;
                textlabel.setLayoutParams(lparams2);
                rootLayout.addView(textlabel);

                // lastNew ends as the largest date among the loaded entries, whatever their order;
                // with no entries it stays 0 and 0 is stored.
                if (e.date > lastNew) lastNew = e.date;
            }
            // Reached only if the whole loop succeeded; an exception earlier keeps the old
            // last-read value, and any views already added stay on screen.
            nm.setLastRead(lastNew);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // the current activity for interaction with remote service
        RemoteService.getInstance().setCurrentActivity(this);
    }

    /**
     * Registration is repeated because the other activities also claim the current-activity slot
     * in RemoteService, and the keep-on setting may have changed while this screen was hidden.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // the current activity for interaction with remote service
        RemoteService.getInstance().setCurrentActivity(this);

        //set keep the screen alive if setting is checked
        if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
