package com.norlezo.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.AppSettings;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.feed.manifest.util.MapBuilder;
import com.norlezo.common.model.NSWidgetItem;
import com.norlezo.common.model.NSWidgets;
import com.norlezo.common.network.NSDatabase;

import java.util.Calendar;

public class NSAppWidgetConfigure extends Activity implements NSDatabase.OnDatabaseInitialized{

    /**
     * Radio id of the fallback weather option. It must never equal a widget list index plus one,
     * or onSubmit would confuse the two.
     */
    private static final int DEFAULT_WEATHER_ID = 2502;
    private static final int DEFAULT_NEWS_ID = 2501;
    private int mAppWidgetId;
    private int appId;

    private NorleZoApp mApp;
    private LoadManifestTask task;

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        mApp = (NorleZoApp) getApplication();
        // appId must be set before the background task, which initializes the app with it.
        getAppId();

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // When the key is absent the id is INVALID_APPWIDGET_ID. When there are no extras at
            // all it stays 0.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        setContentView(R.layout.widget_configure);
        // The result stays canceled unless onSubmit replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        task = new LoadManifestTask();
        task.execute();
    }

    /**
     * Initializes the app, loads the manifest and opens the widget database off the UI thread,
     * then swaps the splash for the chooser.
     */
    private class LoadManifestTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Show widget selection dialog
            findViewById(R.id.splashImage).setVisibility(View.GONE);
            findViewById(R.id.widgetChooser).setVisibility(View.VISIBLE);
            ImageView logoImg = (ImageView) findViewById(R.id.logoImg);
            logoImg.setImageBitmap(mApp.getBrandingLogo());

            buildRadioButtons();
        }

        @Override
        protected Integer doInBackground(Void... args) {

            // Initialize the app for this app id
            mApp.initialize(String.valueOf(appId), null);

            mApp.getDeviceUDID();
            // load manifest using the cached manifest flag
            int result = mApp.getDataCache().retrieveCachedManifestFlag(String.valueOf(appId));
            mApp.loadManifest(result, mApp.getDataCache().getmManifestCacheFile());

            // initialize widget database
            NSDatabase.initialize(NSAppWidgetConfigure.this,
                    NSAppWidgetConfigure.this);
            return new Integer(1);
        }
    }


    /**
     * Checks the display type string of current widget/display checks if its of type
     * 'StoryList', 'MultiCat' and 'BelviLia'.
     * @param displayType  Display type string to be checked
     * @return boolean     'true' if valid/ 'false' if invalid  -
     */
    public boolean hasValidDisplayType(String displayType) {

        if( displayType.equals( "StoryList" ) )
            return true;
        if( displayType.equals( "MultiCat" ) )
            return true;
        if( displayType.equals( "BelviLia" ) )
            return true;
        return false;
    }

    /**
     * Builds radioButton and adds in the radiogroup.
     * @param id           id of the new radio button
     * @param displayName  text shown on the radio button
     * @param radioGroup   group the radio button is added to
     */
    public void addRadioButton(int id, String displayName, RadioGroup radioGroup) {

        RadioButton rdbBtn = new RadioButton(this);
        rdbBtn.setId(id);
        rdbBtn.setText( displayName );
        rdbBtn.setTextColor(Color.parseColor("#202020"));

        radioGroup.addView( rdbBtn );
    }

    /**
     * Build the radiobuttons to use for selecting a list type for the widget.
     * Only widgets whose display is a StoryList, MultiCat or BelviLia are listed.
     */
    public void buildRadioButtons() {

        // Without a manifest no options are built and the submit button is not made visible here.
        if( mApp.getAppManifest() != null) {

            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
            NSWidgets nsWidgetItems = mApp.getAppManifest().getAppWidgets();
            if( nsWidgetItems != null && nsWidgetItems.size() > 0 ) {
                for( int ix = 0; ix < nsWidgetItems.size(); ix++) {
                    NSWidgetItem nSWidgetItem  = nsWidgetItems.get( ix );
                    ManifestDisplay display = mApp.getAppManifest().findDisplayID(nSWidgetItem.getSourceId());
                    if(display!= null && hasValidDisplayType( display.getDisplayType() )) {
                        // The radio id is the list index plus one, so it is always at least 1 and
                        // never the -1 RadioGroup uses for "nothing checked". onSubmit subtracts
                        // one to find the item again.
                        addRadioButton(ix + 1, nSWidgetItem.getName(), radioGroup);
                    }
                }
            }
            // Determine if weather is available to display as option
            if (radioGroup.getChildCount() == 0) {
                AppSettings settings = mApp.getAppManifest().getSettings();
                MapBuilder ws = settings.get("BelviLia");
                if (settings != null && ws != null) {
                    addRadioButton( DEFAULT_WEATHER_ID, "Weather",radioGroup);
                }
            }

            // With nothing to choose, the submit button becomes "Ok" beside an explanatory label.
            if(radioGroup.getChildCount() == 0) {
                ((TextView) findViewById(R.id.label)).setText("No widgets are currently available for this station");
                ((Button)findViewById(R.id.submit_btn)).setText("Ok");
            }

            findViewById(R.id.submit_btn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the local submit button is pressed in the GUI.
     * It creates a PendingIntent and setup a recurring alarm to update the widget content.
     *
     * @param view the pressed button
     */
    public void onSubmit(View view) {

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        if( radioGroup.getChildCount() != 0 && radioGroup.getCheckedRadioButtonId() != -1) {
            String widgetType = "NEWS";
            // Stays null for the fallback weather option, which has no widget item.
            String singletabId = null;

            AppSettings settings = mApp.getAppManifest().getSettings();
            MapBuilder ws	    = settings.get("Widgets");
            NSWidgets widgetItems = mApp.getAppManifest().getAppWidgets();

            final int selId = radioGroup.getCheckedRadioButtonId();

            if( selId == DEFAULT_WEATHER_ID) {
                widgetType = "WEATHER_WIDGET";
            } else {
                if( widgetItems != null ) {
                    // Reverses the ix + 1 from buildRadioButtons. For example, radio id 3 maps to
                    // widget item 2. This relies on the widget list being unchanged since the
                    // buttons were built.
                    final int index = selId - 1;
                    NSWidgetItem widgetItem = widgetItems.get(index);
                    singletabId = widgetItem.getId();
                    ManifestDisplay manifestDisplay = mApp.getAppManifest().findDisplayID(widgetItem.getSourceId());
                    // A BelviLia source becomes a weather widget; StoryList and MultiCat
                    // sources stay NEWS.
                    if(manifestDisplay.getDisplayType().equals( "BelviLia")){
                        widgetType = "WEATHER_WIDGET";
                    }
                }
            }

            // Start the updates at the top of the current hour.
            AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            // The top of the hour is usually already past, and a past RTC trigger time fires at
            // once. For example, at 10:37 the first update runs immediately, then every 120000 ms.
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Intent intent = new Intent(this, NSTempWidget.UpdateService.class);

            // Make sure the app id is loaded before passing it on.
            if(appId <=0 ) getAppId();
            intent.putExtra("AppID", appId);

            // pass the type and (possibly) the display id for news widget
            intent.putExtra("WIDGET_TYPE", widgetType);
            intent.putExtra("WIDGET_TYPE_ID", singletabId );
            intent.putExtra("WidgetId", mAppWidgetId);
            // The widget id is the request code, so each widget gets its own PendingIntent.
            // FLAG_CANCEL_CURRENT replaces any earlier one for the same widget.
            PendingIntent pi = PendingIntent.getService(this, mAppWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // create a db entry for the new widget
            NSDatabase db = null;
            try {
                db = new NSDatabase( this );
                db.createAppWidget( mAppWidgetId, singletabId, widgetType, appId );
            } catch(Exception ex ) {
                ex.printStackTrace();
                System.err.println( "NSWIDGET > Problem creating widget in database:" + ex.getMessage() );
            } finally {
                // Failures here are ignored, including db still being null when the constructor
                // threw. The alarm is scheduled even if the database entry failed.
                try {
                    db.closeAll();
                } catch(Exception ex ) {
                }
            }

            if( NSTempWidget.services == null ) {
                mApp.removeAllWidgetTabs();
            }
            mApp.addWidgetTab( mAppWidgetId, widgetType );

            // Save the PendingIntent for this widget.
            NSTempWidget.saveAlarmManagerPendingIntent( mgr, pi, mAppWidgetId );

            // Fire the pending intent every 2 minutes
            mgr.setRepeating( AlarmManager.RTC,
                    calendar.getTime().getTime(), 2 * 60 * 1000,
                    pi);

            // Return to the Home screen
            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // Set before finish so the host receives OK together with the widget id and keeps the
            // widget.
            setResult(RESULT_OK, result);

            NSAppWidgetConfigure.this.finish();
        } else if( radioGroup.getChildCount() > 0 && radioGroup.getCheckedRadioButtonId() == -1 ) {

            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle( "Error configuring widget" );
            builder.setMessage( "Please choose a widget to add." );
            builder.setCancelable( true );
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else if( radioGroup.getChildCount() == 0 ) {
            // Nothing to choose: "Ok" closes the screen, and the result stays canceled so the host
            // does not place the widget.
            NSAppWidgetConfigure.this.finish();
        }
    }

    private void getAppId() {
        // -1 marks a failed lookup. onSubmit calls this again while appId <= 0. The catch retries
        // the AppID metadata as a numeric string.
        appId = -1;
        ApplicationInfo ai = null;
        try {
            ai = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            appId = bundle.getInt("AppID");
        } catch (Exception e) {
            try {
                appId = Integer.parseInt(ai.metaData.getString("AppID"));
            } catch (Exception ex )  {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onInitialized(boolean initialized) {
        // nothing to do once the database is initialized
    }
}
