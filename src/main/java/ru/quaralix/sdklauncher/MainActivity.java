/*
 * Launcher screen that starts one of several installed apps, either from a button or automatically
 * after a delay, according to a mode number kept in a file named cbl at the external storage root.
 * readSettings loads that number into currentStartMode and updates the mode label, and startNeva,
 * run from onStart right after it, schedules a launch of the package that packageName picks for
 * that mode. Package names are found at call time by asking the package manager about fixed lists
 * of candidates, and checkPackage confirms that a package has a resolvable activity before it is
 * started. Tapping imgSts_ swaps the launch buttons for settings buttons, which rewrite the file
 * through saveSettings and swap the launch buttons back.
 */
package ru.quaralix.sdklauncher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private Button btnStartFr_;
    private Button btnStartHandy_;
    private Button btnStartRmk_;
    private Button btnStartAnoter1_;

    private Button btnAutoStartFr_;
    private Button btnAutoStartHandy_;
    private Button btnAutoStartRmk_;
    private Button btnAutoStartNone_;

    private TextView lbLoading_;
    private TextView lbCurrentState_;
    private ImageView imgSts_;

    /**
     * Set to this activity in onCreate; the helpers and click handlers reach the package manager
     * through it, so they must not run before onCreate.
     */
    private MainActivity m_instance = null;

    /**
     * Per activity instance: the first scheduled autostart waits longer than later ones.
     */
    private boolean firstStart = true;
    private int stsClickCounter = 0;

    /**
     * Start mode as read from the file: 1 selects the package in packageHandyName, 2 the
     * packageFrName result, 3 the packageRmkName result, and 0 disables autostart.
     */
    private int currentStartMode = 0;

    /**
     * Cached result of packageFrName. It is never cleared, so once a name is found it is returned
     * even when no candidate resolves on a later call.
     */
    private String packageFrName_ = "";
    private String packageFdroidName = "org.fdroid.fdroid";
    private String packageTesterName = "ru.quaralix.fnandroidtest";

    /**
     * Started as an explicit component by the handy button, and chosen by packageName for mode 1.
     */
    private String packageHandyName = "org.ru.quaralix";
    private String activityHandyName = "org.quaralix.java.MainActivity";

    /**
     * Cached result of packageRmkName; stays empty when no candidate has a launch intent.
     */
    private String packageRmkName_ = "";


    /**
     * Each candidate with a launch intent overwrites the field, so when several are installed the
     * last one in this list wins. For example, with both the 570 and the volga package present,
     * the volga name is returned.
     */
    private String packageFrName(){

        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxtouch") != null )
        {
            packageFrName_ = "ru.quaralix.cachboxtouch";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cashboxtouch570") != null )
        {
            packageFrName_ = "ru.quaralix.cashboxtouch570";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxtouchmhr02f") != null )
        {
            packageFrName_ = "ru.quaralix.cachboxtouchmhr02f";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxtouchneva570") != null )
        {
            packageFrName_ = "ru.quaralix.cachboxtouchneva570";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxtouchmhr03f") != null )
        {
            packageFrName_ = "ru.quaralix.cachboxtouchmhr03f";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cashboxtouch390") != null )
        {
            packageFrName_ = "ru.quaralix.cashboxtouch390";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxtouchneva") != null )
        {
            packageFrName_ = "ru.quaralix.cachboxtouchneva";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cashboxtouchvolga") != null )
        {
            packageFrName_ = "ru.quaralix.cashboxtouchvolga";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cashboxtouchtzpro") != null )
        {
            packageFrName_ = "ru.quaralix.cashboxtouchtzpro";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cashboxtouchxac") != null )
        {
            packageFrName_ = "ru.quaralix.cashboxtouchxac";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cashboxtouchtalpha") != null )
        {
            packageFrName_ = "ru.quaralix.cashboxtouchtalpha";
        }
        // The tester package is used only when no candidate matched on this or any earlier call,
        // because the field persists between calls.
        if( packageFrName_.length() == 0 && m_instance.getPackageManager().getLaunchIntentForPackage(packageTesterName) != null )
        {
            packageFrName_ = packageTesterName;
        }

        return packageFrName_;
    }

    /**
     * Same pattern as packageFrName: later matches overwrite earlier ones, and the cached value is
     * returned as is when nothing matches, with no fallback package.
     */
    private String packageRmkName(){

        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxtouchonly") != null )
        {
            packageRmkName_ = "ru.quaralix.cachboxtouchonly";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmk570") != null )
        {
            packageRmkName_ = "ru.quaralix.cachboxrmk570";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmk390") != null )
        {
            packageRmkName_ = "ru.quaralix.cachboxrmk390";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmkneva") != null )
        {
            packageRmkName_ = "ru.quaralix.cachboxrmkneva";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmkvolga") != null )
        {
            packageRmkName_ = "ru.quaralix.cachboxrmkvolga";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmktzpro") != null )
        {
            packageRmkName_ = "ru.quaralix.cachboxrmktzpro";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmkxac") != null )
        {
            packageRmkName_ = "ru.quaralix.cachboxrmkxac";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.quaralix.cachboxrmkalpha") != null )
        {
            packageRmkName_ = "ru.quaralix.cachboxrmkalpha";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("com.lifepay.ui") != null )
        {
            packageRmkName_ = "com.lifepay.ui";
        }
        if( m_instance.getPackageManager().getLaunchIntentForPackage("ru.android.litebox") != null )
        {
            packageRmkName_ = "ru.android.litebox";
        }


        return packageRmkName_;
    }

    /**
     * Any mode other than 1 or 3, including 0 and unknown numbers such as 7, falls through to
     * packageFrName.
     */
    private String packageName(){

     return currentStartMode == 1 ? packageHandyName : currentStartMode == 2 ? packageFrName() : currentStartMode == 3 ? packageRmkName() : packageFrName();

    }

    protected void startNeva() {

        // Mode 0 means no autostart, so nothing is scheduled. onStart reads the mode from the
        // file just before this.
        if( currentStartMode != 0) {

            // packageName is evaluated here and again inside the Runnable, so the package is
            // resolved a second time when the delay ends.
            if( checkPackage(packageName()) ) {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Re-fetching the launch intent after the delay means a null intent just
                        // skips the start instead of failing.
                        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageName());
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }, firstStart ? 9000 : 1000);

                // Cleared only after a launch is actually scheduled, so a run skipped by the mode
                // or by checkPackage keeps the 9000 ms delay for the next onStart.
                firstStart = false;
            }
        }
    }



    /**
     * Runs after onCreate and before onResume, so on a fresh launch readSettings runs here and
     * again from onResume through checkSettings.
     */
    @Override
    protected void onStart() {
        super.onStart();
        readSettings();
        startNeva();
    }

    /**
     * Loads currentStartMode from the cbl file and writes the matching text into lbCurrentState_,
     * so the views must already be looked up.
     */
    private void readSettings()
    {
        // Same path that saveSettings builds from the external storage directory plus "/cbl".
        File sdcard = Environment.getExternalStorageDirectory();
        File file = new File(sdcard,"cbl");
        if( file.exists() ) {

            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));


                String line;
                // Lines are joined with no separator: a file holding "3" then a newline yields
                // "3", while "1" and "2" on two lines yield 12, which has no label text.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
            } catch (IOException ignored) {
            }

            String strContent = text.toString();
            // An empty file leaves currentStartMode at its previous value rather than resetting it
            // to 0.
            if( strContent.length() > 0 )currentStartMode = new Integer(strContent);

        }else{

            // Проверим, установлен ли тестер
            if(checkPackage(packageTesterName)){
                // With no file yet, a present tester package makes mode 2 the default and creates
                // the file; otherwise the mode keeps its previous value.
                saveSettings("2");
                currentStartMode = 2;
            }

        }

        // Any mode outside 0 to 3 gets an empty suffix after the prefix.
        lbCurrentState_.setText("ТЕКУЩИЙ РЕЖИМ: "+(
                                    currentStartMode == 0 ? "БЕЗ АВТОСТАРТА" :
                                            currentStartMode == 1 ? "АВТОСТАРТ ТЕРМИНАЛА" :
                                                    currentStartMode == 2 ? "АВТОСТАРТ ККТ" :
                                                            currentStartMode == 3 ? "АВТОСТАРТ РМК" : ""
                ));

    }

    /**
     * True when at least one activity resolves for an intent restricted to the given package; the
     * intent has no action or category, so any activity in the package can count.
     */
    private boolean checkPackage(String packageName){

        final PackageManager pm = getPackageManager();
        Intent intent = new Intent().setPackage(packageName);
        List<ResolveInfo> acts = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);

        // A null or empty result both mean the package is treated as not startable.
        return acts != null && acts.size() >= 1;
    }

    /**
     * Static, so it uses no activity state; callers pass the mode as text such as "2".
     */
    public static void saveSettings(String currentStartMode) {

        try {

            String fileName = Environment.getExternalStorageDirectory().toString() + "/cbl";
            // The false flag truncates the file, so each call replaces the previous mode entirely.
            FileOutputStream fOut = new FileOutputStream(fileName,false);

            final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fOut));

            // Written with no trailing newline; readSettings joins lines anyway, so a single digit
            // reads back as that number.
            bw.write(currentStartMode);

            bw.close();
            fOut.close();

        } catch (Exception e) {
            // Any write failure is swallowed, leaving the old file, or none, in place.
            e.toString();
        }
    }

    /**
     * Switches to settings view: launch buttons hidden, the mode label and the four autostart
     * buttons shown. INVISIBLE keeps their layout space.
     */
    private void showSetingsButtons(){

        btnStartFr_.setVisibility(View.INVISIBLE);
        btnStartHandy_.setVisibility(View.INVISIBLE);
        btnStartRmk_.setVisibility(View.INVISIBLE);
        btnStartAnoter1_.setVisibility(View.INVISIBLE);

        lbCurrentState_.setVisibility(View.VISIBLE);
        btnAutoStartFr_.setVisibility(View.VISIBLE);
        btnAutoStartHandy_.setVisibility(View.VISIBLE);
        btnAutoStartRmk_.setVisibility(View.VISIBLE);
        btnAutoStartNone_.setVisibility(View.VISIBLE);
    }

    /**
     * Exact inverse of showSetingsButtons, restoring the launch view.
     */
    private void hideSetingsButtons(){

        btnStartFr_.setVisibility(View.VISIBLE);
        btnStartHandy_.setVisibility(View.VISIBLE);
        btnStartRmk_.setVisibility(View.VISIBLE);
        btnStartAnoter1_.setVisibility(View.VISIBLE);

        lbCurrentState_.setVisibility(View.INVISIBLE);
        btnAutoStartFr_.setVisibility(View.INVISIBLE);
        btnAutoStartHandy_.setVisibility(View.INVISIBLE);
        btnAutoStartRmk_.setVisibility(View.INVISIBLE);
        btnAutoStartNone_.setVisibility(View.INVISIBLE);

    }

    /**
     * Used on create and resume to refresh the mode and choose between the launch buttons and the
     * loading text.
     */
    private void checkSettings(){

        readSettings();
        hideSetingsButtons();
        // A nonzero mode means startNeva will launch something, so the manual buttons are hidden
        // again and the loading text is shown instead.
        if( currentStartMode != 0 ){
            btnStartFr_.setVisibility(View.INVISIBLE);
            btnStartHandy_.setVisibility(View.INVISIBLE);
            btnStartRmk_.setVisibility(View.INVISIBLE);
            btnStartAnoter1_.setVisibility(View.INVISIBLE);
            lbLoading_.setVisibility(View.VISIBLE);
        }else{
            lbLoading_.setVisibility(View.INVISIBLE);
        }

    }



    /**
     * Also runs when returning from a launched app, re-reading the file so a mode written from the
     * settings buttons takes effect on screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first: checkSettings and every click handler below rely on m_instance.
        m_instance = this;

        // Window features have to be requested before setContentView, so these two calls stay
        // above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        btnStartFr_ = findViewById(R.id.btnStartFr);
        btnStartHandy_ = findViewById(R.id.btnStartHandy);
        btnStartRmk_ = findViewById(R.id.btnStartRmk);
        btnStartAnoter1_ = findViewById(R.id.btnStartAnother1);
        btnAutoStartFr_ = findViewById(R.id.btnSetDefaultFr);
        btnAutoStartHandy_ = findViewById(R.id.btnSetDefaultHandy);
        btnAutoStartRmk_ = findViewById(R.id.btnSetDefaultRmk);
        btnAutoStartNone_ = findViewById(R.id.btnSetDefaultNone);

        lbLoading_ = findViewById(R.id.lbLoad);
        lbCurrentState_ = findViewById(R.id.lbCurrentMode);

        imgSts_ = findViewById(R.id.imgSts);


        // Placed after all findViewById calls because readSettings writes into lbCurrentState_.
        checkSettings();

        // Starts whatever packageFrName resolves to, with NEW_TASK added to the launch intent.
        btnStartFr_.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if( m_instance != null ) {

                    if (checkPackage(packageFrName())) {

                        // packageFrName runs again here; since the field is cached, it returns the
                        // same name as the check above unless a new candidate was installed in
                        // between.
                        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageFrName());
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }

            }
        });
        // Unlike the other launch buttons, this builds an explicit component from the two handy
        // names and adds no NEW_TASK flag.
        btnStartHandy_.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(checkPackage(packageHandyName)) {

                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageHandyName, activityHandyName));
                    startActivity(intent);

                }
            }
        });
        btnStartRmk_.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(m_instance != null) {

                    if (checkPackage(packageRmkName())) {

                        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageRmkName());
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }
            }
        });


        // Starts the package in packageFdroidName, but only under the condition in the comment
        // above.
        btnStartAnoter1_.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(m_instance != null) {

                    // F-Droid запускаем только если приложения ККТ нет или установлен тестер

                    if( !(packageFrName().length() == 0 || packageFrName().equals(packageTesterName)) ) return;

                    // Reached only when packageFrName returned an empty string or the tester
                    // package.
                    if (checkPackage(packageFdroidName)) {

                        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageFdroidName);
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }

            }
        });

        btnAutoStartFr_.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // This only writes the file. currentStartMode and the label keep their old values
                // until the file is read again.
                saveSettings("2");
                hideSetingsButtons();

            }
        });

        // Mode 1 makes packageName return packageHandyName; like the mode 2 button, only the file
        // changes until it is read again.
        btnAutoStartHandy_.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                saveSettings("1");
                hideSetingsButtons();

            }
        });

        btnAutoStartRmk_.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                saveSettings("3");
                hideSetingsButtons();

            }
        });

        btnAutoStartNone_.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                saveSettings("0");
                hideSetingsButtons();

            }
        });

        // Entry point to the settings view; stsClickCounter is not touched, so a single tap is
        // enough.
        imgSts_.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showSetingsButtons();

            }
        });
    }
}
