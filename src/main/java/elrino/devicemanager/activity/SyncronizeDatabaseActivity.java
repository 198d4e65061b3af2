/*
 * Runs a manual two-way sync between local per-device configuration databases and a web server,
 * started from one button. Once a sync username is set, a background thread reads the server URL
 * and asks the server's protocol version, stopping if it is newer than this client's. For each of
 * five device families it then lists the devices the account may reach, opens or creates each
 * local database, and runs the device info, delete, upload (read-write devices only) and download
 * steps in that order. Every server reply is plain text framed by a "Database sync" header line
 * and a "result: ok" trailer, with the payload lines between them. Progress reaches the screen
 * through runOnUiThread, and any exception ends the whole run with a connect error.
 */
package elrino.devicemanager.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.ui.HeaderBar;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.AndroidDevice;
import elrino.devicemanager.util.BaseActivity;
import elrino.devicemanager.util.ConfigurationDatabase;
import elrino.devicemanager.util.FileUtil;
import elrino.devicemanager.util.HTTPUtil;
import elrino.devicemanager.util.onlineupdate.UpdateConfigurationFile;

/**
 * Keeps no sync state between runs apart from its views. Once a run begins the start button is
 * hidden, so this screen cannot start a second run alongside the first.
 */
public class SyncronizeDatabaseActivity extends BaseActivity {

    /**
     * Protocol version this client speaks. startSync aborts when version.php reports a higher
     * number, so a server at 3 or below proceeds and one at 4 stops with the need-update message.
     * The field is public and non-final, so other code can read or change it.
     */
    public static int SYNCVERSION=3;

    /**
     * Three panels shown as a run reaches them: actionLayout holds the current step,
     * databaseLayout the device being synced, and resultLayout the list of finished families and
     * devices. All three start hidden.
     */
    private LinearLayout databaseLayout=null;
    private LinearLayout actionLayout=null;
    private LinearLayout resultLayout=null;

    /**
     * deviceName shows the device being synced. currentAction shows the current step text and also
     * carries the error and need-update messages.
     */
    private TextView deviceName=null;
    private TextView currentAction=null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Keep-screen-on defaults to on when the setting is absent. onResume applies it again, so
        // a change made in the settings screen takes effect on return.
        if(Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON",true)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.activity_syncronizedatabase);

        databaseLayout=findViewById(R.id.databaseLayout);
        actionLayout=findViewById(R.id.actionLayout);
        resultLayout=findViewById(R.id.resultLayout);

        deviceName=findViewById(R.id.deviceName);
        currentAction=findViewById(R.id.currentAction);

        HeaderBar.setup(this,false,true,false);

        final Button btnStartSync = findViewById(R.id.btnStartSync);
        btnStartSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIElement.vibrate(SyncronizeDatabaseActivity.this);
                // A stored username is the only check before syncing. Without one the settings
                // screen opens instead and the button stays visible, so the user can press it
                // again after returning.
                if(!Settings.getInstance().getString("SYNC_USERNAME","").isEmpty()){
                    btnStartSync.setVisibility(View.GONE);
                    startSync();
                }else{
                    Intent intent=new Intent(SyncronizeDatabaseActivity.this,SettingsActivity.class);
                    startActivity(intent);
                }
            }
        });

        actionLayout.setVisibility(View.GONE);
        databaseLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);

        // Called here and again in onResume, so the remote service is pointed at this screen
        // whenever it comes to the front.
        RemoteService.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        RemoteService.getInstance().setCurrentActivity(this);

        if(Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON",true)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Shows the step panel with the connect text, then hands all work to a worker thread and
     * returns at once.
     */
    private void startSync(){
        actionLayout.setVisibility(View.VISIBLE);
        currentAction.setText(R.string.DBSYNC_ACTION_CONNECT);

        // All network and file work runs on this thread, and every view change is posted back with
        // runOnUiThread because views may only be touched from the main thread. The thread is not
        // tied to the activity lifecycle, so it keeps running if the screen is closed.
        Thread syncThread=new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The base URL comes from the update configuration under the data folder. A
                    // trailing slash is added so endpoint names can be appended directly, e.g. a
                    // base ending in "/sync" becomes "/sync/" and then "/sync/version.php".
                    String serverurl=new UpdateConfigurationFile(ApplicationData.dataPath+"data").synchronizeURL;
                    if(!serverurl.endsWith("/")){
                        serverurl=serverurl+"/";
                    }
                    String username=Settings.getInstance().getString("SYNC_USERNAME","");
                    String password=Settings.getInstance().getString("SYNC_PASSWORD","");

                    // A server version above SYNCVERSION ends the run before any local folder is
                    // created. In that case the result panel stays hidden and only the need-update
                    // text shows.
                    int serverVersion=syncVersion(serverurl);
                    if(serverVersion>SYNCVERSION){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run(){
                                currentAction.setText(R.string.DBSYNC_NEEDUPDATE);
                            }
                        });
                        return;
                    }

                    // Each family follows the same pattern: create its database folder and, only
                    // if it exists afterwards, add a heading to the result list and sync it.
                    // Families run one after another, so a failure in one skips all later ones.
                    FileUtil.mkdirs(ApplicationData.dataPath+"data/driveassistantDB/");
                    if(FileUtil.exists(ApplicationData.dataPath+"data/driveassistantDB/")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run(){
                                UIElement.addBigValue(resultLayout,"Drive Assistant");
                            }
                        });
                        processDatabase(serverurl,username,password,"DriveAssistant",ApplicationData.dataPath+"data/driveassistantDB/");
                    }
                    FileUtil.mkdirs(ApplicationData.dataPath+"data/driveilluminationDB/");
                    if(FileUtil.exists(ApplicationData.dataPath+"data/driveilluminationDB/")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run(){
                                UIElement.addBigValue(resultLayout,"Drive Illumination");
                            }
                        });
                        processDatabase(serverurl,username,password,"DriveIllumination",ApplicationData.dataPath+"data/driveilluminationDB/");
                    }
                    FileUtil.mkdirs(ApplicationData.dataPath+"data/drivesoundDB/");
                    if(FileUtil.exists(ApplicationData.dataPath+"data/drivesoundDB/")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run(){
                                UIElement.addBigValue(resultLayout,"Drive Sound");
                            }
                        });
                        processDatabase(serverurl,username,password,"DriveSound",ApplicationData.dataPath+"data/drivesoundDB/");
                    }
                    FileUtil.mkdirs(ApplicationData.dataPath+"data/wingstabiDB/");
                    if(FileUtil.exists(ApplicationData.dataPath+"data/wingstabiDB/")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run(){
                                UIElement.addBigValue(resultLayout,"Wingstabi");
                            }
                        });
                        processDatabase(serverurl,username,password,"Wingstabi",ApplicationData.dataPath+"data/wingstabiDB/");
                    }
                    FileUtil.mkdirs(ApplicationData.dataPath+"data/wingstabi_easyDB/");
                    if(FileUtil.exists(ApplicationData.dataPath+"data/wingstabi_easyDB/")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run(){
                                UIElement.addBigValue(resultLayout,"Wingstabi Easy");
                            }
                        });
                        // The type sent to the server drops the underscore and becomes
                        // "WingstabiEasy", while the local folder keeps the name
                        // "wingstabi_easyDB".
                        processDatabase(serverurl,username,password,"Wingstabi_Easy".replace("_",""),ApplicationData.dataPath+"data/wingstabi_easyDB/");
                    }

                    // Reached only when every family finished without an exception. The result
                    // list then replaces the per-device panel.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            resultLayout.setVisibility(View.VISIBLE);
                            databaseLayout.setVisibility(View.GONE);
                        }
                    });
                }catch (Exception e){
                    // Every failure ends up here whatever its cause, including a server error
                    // reply, a non-numeric version line or a file error, and it shows the same
                    // connect error text. The panels keep whatever visibility they had when the
                    // failure happened.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            currentAction.setText(R.string.DBSYNC_ERROR_CONNECT);
                        }
                    });
                }
            }
        });
        syncThread.start();
    }

    /**
     * Posts an empty form to version.php and returns the number on the payload line. With several
     * payload lines the last one wins; with none the result is -1, which passes the version check.
     * A payload line that is not an integer throws NumberFormatException and ends the run.
     */
    private int syncVersion(String serverurl) throws Exception {
        Vector<Pair<String,String>> parameters=new Vector<Pair<String,String>>();
        String result=HTTPUtil.uploadString(serverurl+"version.php",parameters);
        // The same framing check guards every reply: the text must start with "Database sync" and
        // end with "result: ok" plus a newline. A reply that lacks the final newline therefore
        // counts as an error too.
        if(!result.startsWith("Database sync") || !result.endsWith("result: ok\n")) throw new Exception("Server replys error: "+result);
        BufferedReader reader=new BufferedReader(new StringReader(result));
        String line=reader.readLine();
        int version=-1;
        while(line!=null){
            if(!line.startsWith("Database sync") && !line.startsWith("result: ok") && !line.isEmpty()){
                version=Integer.parseInt(line);
            }
            line=reader.readLine();
        }
        return version;
    }

    /**
     * Syncs each device the server lists for one family. Each entry has a two-letter access prefix
     * and one separator character before the serial, so "RW" plus any character plus "12345" gives
     * serial "12345" with write access. Any other prefix means read-only, and an entry shorter
     * than three characters throws.
     */
    private void processDatabase(String serverurl,String username,String password,String device_type,String databasePath) throws Exception {
        Vector<String> devices=syncDatabase(serverurl,username,password,device_type);
        for(String d:devices){
            final String deviceSerial=d.substring(3);
            boolean RW=d.startsWith("RW");
            ConfigurationDatabase.Database db=null;
            // A database that fails to open is handled like a missing one: it is created and
            // opened again. An exception from that second open ends the run.
            try{
                db=ConfigurationDatabase.getDatabase(databasePath,deviceSerial);
            }catch (Exception e){
                e.printStackTrace();
            }
            if(db==null){
                ConfigurationDatabase.createDatabase(databasePath,deviceSerial);
                db=ConfigurationDatabase.getDatabase(databasePath,deviceSerial);
            }
            // A new database, or one with empty device info, first fetches DeviceInfo.txt from
            // download.php and is then reopened so the info is loaded. The later device info step
            // reads this same file.
            if(db.deviceInfo.isEmpty()){
                Vector<Pair<String,String>> parameters=new Vector<Pair<String,String>>();
                parameters.add(new Pair("username",username));
                parameters.add(new Pair("password",password));
                parameters.add(new Pair("device_type",device_type));
                parameters.add(new Pair("device_serial",db.deviceSerial));
                parameters.add(new Pair("filename","DeviceInfo.txt"));
                byte[] result=HTTPUtil.downloadFile(serverurl+"download.php",parameters);
                FileUtil.writeToFile(db.path+"/DeviceInfo.txt",result);
                db=ConfigurationDatabase.getDatabase(databasePath,deviceSerial);
            }
            updateDatabase(db,serverurl,RW,username,password,device_type);
        }
    }

    /**
     * Registers this client with syncdatabase.php, sending the credentials, the family and the
     * phone's OS, hardware and name. It returns every payload line unchanged as a device entry for
     * processDatabase to split, and an empty list means the family has nothing to sync.
     */
    private Vector<String> syncDatabase(String serverurl,String username,String password,String device_type) throws Exception {
        Vector<String> deviceSerials=new Vector<String>();

        Vector<Pair<String,String>> parameters=new Vector<Pair<String,String>>();
        parameters.add(new Pair("username",username));
        parameters.add(new Pair("password",password));
        parameters.add(new Pair("device_type",device_type));
        parameters.add(new Pair("client_os","Android"));
        parameters.add(new Pair("client_type", AndroidDevice.getDeviceHardwareName()));
        parameters.add(new Pair("client_name", AndroidDevice.getDeviceName()));

        String result=HTTPUtil.uploadString(serverurl+"syncdatabase.php",parameters);
        if(!result.startsWith("Database sync") || !result.endsWith("result: ok\n")) throw new Exception("Server replys error: "+result);
        BufferedReader reader=new BufferedReader(new StringReader(result));
        String line=reader.readLine();
        while(line!=null){
            if(!line.startsWith("Database sync") && !line.startsWith("result: ok") && !line.isEmpty()){
                deviceSerials.add(line);
            }
            line=reader.readLine();
        }
        return deviceSerials;
    }

    /**
     * Runs the per-device steps in a fixed order: device info, the delete list, uploads for
     * read-write devices only, then downloads. The panel header shows the "Name" entry from the
     * device info when present, otherwise the serial.
     */
    private void updateDatabase(final ConfigurationDatabase.Database db,String serverurl,boolean RW,String username,String password,String device_type) throws Exception {
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                databaseLayout.setVisibility(View.VISIBLE);
                String deviceSerial=db.deviceSerial;
                if(db.deviceInfo.containsKey("Name")){
                    deviceSerial=db.deviceInfo.get("Name");
                }
                deviceName.setText(deviceSerial);
            }
        });

        syncDatabaseDeviceInfo(db,serverurl,username,password,device_type);
        syncDeleteFileDatabase(db,serverurl,RW,username,password,device_type);
        if(RW){
            uploadDatabaseFiles(db,serverurl,username,password,device_type);
        }
        downloadFileDatabase(db,serverurl,username,password,device_type);

        // Appends the device to the result list. Unlike the header, an empty "Name" also falls
        // back to the serial here, so no blank entry is added.
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                currentAction.setText(getResources().getString(R.string.DBSYNC_ACTION_FINISHED));
                String deviceSerial=db.deviceSerial;
                if(db.deviceInfo.containsKey("Name")){
                    deviceSerial=db.deviceInfo.get("Name");
                }
                if(deviceSerial.isEmpty()){
                    deviceSerial=db.deviceSerial;
                }
                UIElement.addValue(resultLayout,"    "+deviceSerial);
            }
        });
    }

    /**
     * Sends the local delete log and removes the files the server names. Read-only devices send an
     * empty log, so their deletions are never reported, yet their log file is still removed below.
     */
    private void syncDeleteFileDatabase(final ConfigurationDatabase.Database db,String serverurl,boolean RW,String username,String password,String device_type) throws Exception {
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                currentAction.setText(getResources().getString(R.string.DBSYNC_ACTION_SENDDELETELIST));
            }
        });
        String deletelog="";
        if(RW){
            if(new File(db.path+"/DeleteLog.txt").exists()){
                deletelog=new String(FileUtil.readFromFile(db.path+"/DeleteLog.txt"));
            }
        }
        Vector<Pair<String,String>> parameters=new Vector<Pair<String,String>>();
        parameters.add(new Pair("username",username));
        parameters.add(new Pair("password",password));
        parameters.add(new Pair("device_type",device_type));
        parameters.add(new Pair("device_serial",db.deviceSerial));
        parameters.add(new Pair("databasefiles",deletelog));
        String result=HTTPUtil.uploadString(serverurl+"syncdelete.php",parameters);
        if(!result.startsWith("Database sync") || !result.endsWith("result: ok\n")) throw new Exception("Server replys error: "+result);
        // The log is removed only after the server accepted it. A failed request throws before
        // this line, so the log is kept for the next run.
        FileUtil.deleteIfExists(db.path+"/DeleteLog.txt");
        Vector<String> filenames=new Vector<String>();
        BufferedReader reader=new BufferedReader(new StringReader(result));
        String line=reader.readLine();
        while(line!=null){
            if(!line.startsWith("Database sync") && !line.startsWith("result: ok") && !line.isEmpty()){
                filenames.add(line);
            }
            line=reader.readLine();
        }
        // Each name is relative to the database folder. A name that resolves outside it, such as
        // "../other/file", is skipped and not deleted.
        for(String f:filenames){
            if(!isInsideFolder(db.path,db.path+"/"+f)){
                continue;
            }
            FileUtil.deleteIfExists(db.path+"/"+f);
        }
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes "." and ".." and follows symbolic
     * links, then compares prefixes. The added separator keeps a sibling from matching: for folder
     * "/data/db", "/data/db2/x" fails while "/data/db/x" passes. The folder itself also fails,
     * since "/data/db" does not start with "/data/db/".
     */
    private static boolean isInsideFolder(String folder,String path) throws IOException {
        String base=new File(folder).getCanonicalPath();
        String target=new File(path).getCanonicalPath();
        if(!base.endsWith(File.separator)){
            base=base+File.separator;
        }
        return target.startsWith(base);
    }

    /**
     * Fetches the server's file list with checksums and downloads each file that is missing
     * locally or whose MD5 differs from the listed one.
     */
    private void downloadFileDatabase(final ConfigurationDatabase.Database db,String serverurl,String username,String password,String device_type) throws Exception {
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                currentAction.setText(getResources().getString(R.string.DBSYNC_ACTION_GETDOWNLOADLIST));
            }
        });
        Vector<Pair<String,String>> parameters=new Vector<Pair<String,String>>();
        parameters.add(new Pair("username",username));
        parameters.add(new Pair("password",password));
        parameters.add(new Pair("device_type",device_type));
        parameters.add(new Pair("device_serial",db.deviceSerial));
        String result=HTTPUtil.uploadString(serverurl+"syncdownload.php",parameters);
        if(!result.startsWith("Database sync") || !result.endsWith("result: ok\n")) throw new Exception("Server replys error: "+result);
        Vector<String> filenames=new Vector<String>();
        BufferedReader reader=new BufferedReader(new StringReader(result));
        String line=reader.readLine();
        while(line!=null){
            if(!line.startsWith("Database sync") && !line.startsWith("result: ok") && !line.isEmpty()){
                filenames.add(line);
            }
            line=reader.readLine();
        }
        parameters.add(new Pair("dummy",""));
        int downloadFileCount=1;
        for(String l:filenames){
            // each line: 32 character MD5, a separator, then the relative file name
            String md5=l.substring(0,32);
            // A line shorter than 33 characters throws here, and the character at index 32 is
            // skipped without being checked.
            String filename=l.substring(33);
            String filepath=db.path+"/"+filename;
            if(!isInsideFolder(db.path,filepath)){
                continue;
            }
            // A local file whose MD5 matches, compared without regard to case, is skipped, so
            // repeated runs fetch only changed files.
            if(new File(filepath).exists()){
                if(FileUtil.fileToMD5(filepath).equalsIgnoreCase(md5)){
                    continue;
                }
            }

            // The counter advances only after an actual download, so #CURRENT# counts downloaded
            // files and not list positions. The download text is given no total.
            final int showFilePosition=downloadFileCount;
            runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    String s=getResources().getString(R.string.DBSYNC_ACTION_DOWNLOADFILE);
                    s=s.replace("#CURRENT#", Integer.toString(showFilePosition));
                    currentAction.setText(s);
                }
            });

            Vector<Pair<String,String>> downloadParameters=new Vector<Pair<String,String>>();
            downloadParameters.add(new Pair("username",username));
            downloadParameters.add(new Pair("password",password));
            downloadParameters.add(new Pair("device_type",device_type));
            downloadParameters.add(new Pair("device_serial",db.deviceSerial));
            downloadParameters.add(new Pair("filename",filename));
            byte[] download=HTTPUtil.downloadFile(serverurl + "download.php",downloadParameters);
            // Error replies arrive as a normal response body. The bytes are decoded with the
            // platform charset only to test for the error header, and any other reply is written
            // out as the file content.
            String response=new String(download);
            if(response.startsWith("Database sync\nresult: error")){
                throw new Exception("Error syncing file: "+filename+" "+response);
            }else{
                FileUtil.writeToFile(filepath,download);
            }
            downloadFileCount++;
        }
    }

    /**
     * Tells syncupload.php which files exist locally and uploads the ones the server asks for.
     * Config files are listed by bare name and automatic backups with an "autobackup/" prefix, so
     * the requested entries are paths relative to the database folder.
     */
    private void uploadDatabaseFiles(final ConfigurationDatabase.Database db,String serverurl,String username,String password,String device_type) throws Exception {
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                currentAction.setText(getResources().getString(R.string.DBSYNC_ACTION_GETDOWNLOADLIST));
            }
        });
        StringBuilder fileList=new StringBuilder();
        for(String f:db.configFiles){
            String filename=new File(f).getName();
            fileList.append(filename).append("\n");
        }
        for(String f:db.autoBackupFiles){
            String filename="autobackup/"+new File(f).getName();
            fileList.append(filename).append("\n");
        }
        Vector<Pair<String,String>> parameters=new Vector<Pair<String,String>>();
        parameters.add(new Pair("username",username));
        parameters.add(new Pair("password",password));
        parameters.add(new Pair("device_type",device_type));
        parameters.add(new Pair("device_serial",db.deviceSerial));
        parameters.add(new Pair("databasefiles",fileList.toString()));
        String result=HTTPUtil.uploadString(serverurl+"syncupload.php",parameters);
        if(!result.startsWith("Database sync") || !result.endsWith("result: ok\n")) throw new Exception("Server replys error: "+result);
        final Vector<String> filenames=new Vector<String>();
        BufferedReader reader=new BufferedReader(new StringReader(result));
        String line=reader.readLine();
        while(line!=null){
            if(!line.startsWith("Database sync") && !line.startsWith("result: ok") && !line.isEmpty()){
                filenames.add(line);
            }
            line=reader.readLine();
        }
        // This counter also advances for skipped entries, so #CURRENT# stays in step with #COUNT#,
        // which is the size of the requested list.
        int uploadFileCount=1;
        for(String l:filenames){
            final int showFilePosition=uploadFileCount;
            runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    String s=getResources().getString(R.string.DBSYNC_ACTION_UPLOADFILE);
                    s=s.replace("#CURRENT#", Integer.toString(showFilePosition));
                    s=s.replace("#COUNT#", Integer.toString(filenames.size()));
                    currentAction.setText(s);
                }
            });
            String filepath=db.path+"/"+l;
            // Requested paths get the same folder check as downloads and deletes. An entry that
            // leaves the folder is skipped without being uploaded.
            if(!isInsideFolder(db.path,filepath)){
                uploadFileCount++;
                continue;
            }
            String filename=new File(filepath).getName();

            parameters=new Vector<Pair<String,String>>();
            parameters.add(new Pair("username",username));
            parameters.add(new Pair("password",password));
            parameters.add(new Pair("device_type",device_type));
            parameters.add(new Pair("device_serial",db.deviceSerial));
            // The flag says whether the file sits in a folder named autobackup, so "autobackup/x"
            // sends "true" and "x" sends "false". Only the bare file name is sent as the upload's
            // name.
            parameters.add(new Pair("autobackup",new File(filepath).getParent().endsWith("/autobackup") ? "true":"false"));
            result=HTTPUtil.uploadFile(serverurl + "upload.php", parameters, "upload", filename, filepath);
            if(!result.startsWith("Database sync") || !result.endsWith("result: ok\n")) throw new Exception("Server replys error: "+result);
            uploadFileCount++;
        }
    }

    /**
     * Sends the local device info to syncdeviceinfo.php and replaces DeviceInfo.txt with the
     * payload the server returns.
     */
    private void syncDatabaseDeviceInfo(final ConfigurationDatabase.Database db,String serverurl,String username,String password,String device_type) throws Exception {
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                currentAction.setText(getResources().getString(R.string.DBSYNC_ACTION_SYNCDEVICEINFO));
            }
        });
        String deviceinfo=new String(FileUtil.readFromFile(db.path+"/DeviceInfo.txt"), StandardCharsets.UTF_8);
        // Windows line breaks become a literal backslash followed by n, two characters long. Lone
        // "\n" breaks are left as they are.
        deviceinfo=deviceinfo.replace("\r\n","\\n");
        Vector<Pair<String,String>> parameters=new Vector<Pair<String,String>>();
        parameters.add(new Pair("username",username));
        parameters.add(new Pair("password",password));
        parameters.add(new Pair("device_type",device_type));
        parameters.add(new Pair("device_serial",db.deviceSerial));
        parameters.add(new Pair("device_info",deviceinfo));
        String result=HTTPUtil.uploadString(serverurl+"syncdeviceinfo.php",parameters);
        if(!result.startsWith("Database sync") || !result.endsWith("result: ok\n")) throw new Exception("Server replys error: "+result);
        // strip the "Database sync\n" header and the "result: ok\n" trailer
        String newinfo=result.substring(14);
        // The trailer is 11 characters, so the reply "Database sync\nA\nresult: ok\n" leaves
        // "A\n". The 14-character header cut assumes a newline follows "Database sync", which the
        // framing check does not test.
        newinfo=newinfo.substring(0,newinfo.length()-11);
        // FileWriter with append set to false truncates the file and writes in the platform's
        // default charset, while the read above used UTF-8. Closing in finally releases the file
        // even when the write fails.
        BufferedWriter writer=new BufferedWriter(new FileWriter(db.path+"/DeviceInfo.txt",false));
        try {
            writer.write(newinfo);
            writer.flush();
        } finally {
            writer.close();
        }
    }
}
