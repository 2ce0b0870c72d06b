/*
 * Shows a screen with two sections, alerts and notifications, built from the id list that
 * NotificationUtil returns. onCreate creates a receiver for the PULSENOTIFICATION action. onResume
 * redraws the screen and then registers that receiver, and onPause unregisters it, so broadcasts
 * rebuild the screen only while it is visible. updateUIComponents sorts ids by priority level and
 * calls populateNotificationInfoFromId for each matching id; that method writes shared fields
 * which the caller reads straight away, and addViewForOneAlert turns them into a row. When nothing
 * is counted and the notification option is not 1, the activity finishes instead.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.obralix.obralix.R;

public class PulseNotificationActivity extends BaseActivity
{
  /**
   * These fields hold the output of populateNotificationInfoFromId; each call resets them, and
   * updateUIComponents reads them right after the call, before the next id overwrites them.
   */
  private Intent mIntent = null;
  private String mNotificationName = "";
  private String mNotificationText = "";
  private int mAdditionalTextId = 0;
  private static String mEmail;
  boolean mIsBroadcast = false;
  /**
   * Created in onCreate, registered in onResume and unregistered in onPause, so register and
   * unregister calls stay paired across the activity lifecycle.
   */
  private BroadcastReceiver mReceiver = null; 

  /**
   * Inflates one row, writes "name - text" with only the name in bold, and makes the row clickable
   * when it has a positive id or an intent.
   */
  private void addViewForOneAlert(final int notificationId, final LinearLayout layout, 
    final int notifLayoutId, final String notifName, String notifText, final Intent intent, 
    final boolean isBroadcast)
  {      
    LinearLayout notificationItem = (LinearLayout) getLayoutInflater().inflate(notifLayoutId, null);
    
    TextView summary = (TextView) notificationItem.findViewById(R.id.notification_item_summary);

    summary.setText(notifName + " - " + notifText, TextView.BufferType.SPANNABLE);    
    // The cast works because the text was set with BufferType.SPANNABLE, so getText returns a
    // Spannable that can take spans.
    Spannable notifNameSpan = (Spannable) summary.getText(); 
    // The bold span covers characters 0 up to the name length; for the name "Alert" and the text
    // "Busy", only "Alert" in "Alert - Busy" is bold.
    notifNameSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, notifName.length(), 
                      Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

    // Every call in this file passes -1 as the id, so here the intent alone decides whether the
    // row is clickable; the placeholder rows pass null and stay non-clickable.
    if (notificationId <= 0 && intent == null)
    {
      //non clickable
      summary.setTextColor(getResources().getColor(R.color.notification_textcolor_non_clickable));        
    }
    else
    {
      //clickable
      summary.setTextColor(getResources().getColor(R.color.notification_textcolor_clickable));       
      // Keeps the outer activity for use inside the anonymous listener, where this would refer to
      // the listener.
      final Activity activity = this;
      notificationItem.setClickable(true);
      notificationItem.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {    
          if (intent != null)
          {
            // The isBroadcast flag from populateNotificationInfoFromId decides whether the intent
            // is sent as a broadcast or used to start an activity.
            if (isBroadcast)
            {
              activity.sendBroadcast(intent);
            }
            else
            {
              startActivity(intent);
            }
          }
          
          //remove the notification once it has been acted on
          if (notificationId >= 0)
          {
            // Runs for ids 0 and up; with the -1 that this file's callers pass, no notification is
            // removed.
            NotificationUtil.removePulseNotification(activity, notificationId);
          }
        }
      });         
    }
    layout.addView(notificationItem);    
  }
  
  /**
   * Clears every output field first, so an id with no match leaves them empty instead of keeping
   * the previous id's values; only id 0, the sign-out case, is mapped here.
   */
  private void populateNotificationInfoFromId(int id, int categoryId)
  {
    mNotificationName = "";
    mNotificationText = "";
    mAdditionalTextId = 0;
    mIntent = null;
    mIsBroadcast = false;
    
    
    Context context = getApplicationContext();
    
    //signout notification
    if (id == 0)
    {
      mNotificationName = context.getResources().getString(R.string.signout_notification_title);
      mNotificationText = context.getResources().getString(R.string.security_issues_detected);
      
      try
      {
        // The target class is loaded by name at run time; if it is missing, the
        // ClassNotFoundException is rethrown unchecked and ends the refresh.
        mIntent = new Intent(getApplicationContext(), Class.forName("net.obralix.pws.ui.PSActivity"));
      }
      catch (ClassNotFoundException e)
      {
        throw new RuntimeException(e);
      }
    }
    
    // All three fields empty means the id matched nothing; callers test the same condition to skip
    // such ids.
    if (   TextUtils.isEmpty(mNotificationName) 
        && TextUtils.isEmpty(mNotificationText) 
        && mIntent == null)
    {
    	Log.e("Security", "populateNotificationInfoFromId: No match for id=" + id); 
    }
  }

  /**
   * findViewById returns only the first matching descendant, so the loop removes rows with the
   * shared item id one at a time until none is found; after that, a single noline row is removed.
   */
  private void removePreviouslyAddedViews(LinearLayout layout)
  {
    for (;;)
    {
      LinearLayout item = (LinearLayout) layout.findViewById(R.id.notification_item_id);
      if (item == null)
      {
        break;
      }
      layout.removeView(item);      
    }
    LinearLayout nolineItem = (LinearLayout) layout.findViewById(R.id.notification_item_noline_id);
    if (nolineItem != null)
    {
      layout.removeView(nolineItem); 
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    // The receiver is only created here; onResume registers it.
    setContentView(R.layout.pulse_notification);
    
    //set up a receiver for all notifications
    mReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction(); 
        if (action.equals("net.jalnero.junos.pulse.android.PULSENOTIFICATION"))
        {
          // Rebuilds both sections whenever the notification broadcast arrives while the receiver
          // is registered.
          updateUIComponents();
        }
      }
    };    
  }

  public static void setEmail(String email)
  {
    mEmail = email;
  }
  
  @Override
  protected void onPause() 
  {
      super.onPause();
      unregisterReceiver(mReceiver);     
  }  
  
  @Override
  protected void onResume() 
  {
    super.onResume();

    // Redraws before the receiver is registered, so the first redraw always comes from resume, not
    // from a broadcast.
    updateUIComponents();
    
    //register to receiver all notifications
    IntentFilter intentFilter = new IntentFilter("net.jalnero.junos.pulse.android.PULSENOTIFICATION");
    registerReceiver(mReceiver, intentFilter);    
  }
  
  private void updateUIComponents()
  {
    TextView title = (TextView)findViewById(R.id.header_title);
    title.setText(getString(R.string.alerts_and_notifications, getString(R.string.app_name)));
    
    TextView summary = (TextView)findViewById(R.id.header_title_text);
    summary.setText(getString(R.string.notification_screen_summary)); 
    
    // Only idList[0] is looked at, because every loop below stops at this bound.
    final int MAX_NOTIFICATIONS = 1; 
    
    int idList[] = NotificationUtil.getListNotifications(getApplicationContext());
    int priorityLevelList[] = new int[MAX_NOTIFICATIONS];
    int numItems = 0;
    int numAlerts = 0;
    int numNotifications = 0;
    
    //first calculate number of alerts and notifications
    for (int i=0; i < MAX_NOTIFICATIONS; i++)
    {
      // A negative id marks an empty slot and is not counted.
      if (idList[i] >= 0)
      {            
        numItems++;
        priorityLevelList[i] = NotificationUtil.getPriorityLevelFromId(idList[i]);
        
        // Priority above 2 counts as an alert and 1 to 2 as a notification; 0 or below is logged
        // and counted only in numItems. For example, level 3 is an alert and level 2 a
        // notification.
        if (priorityLevelList[i] > 2 )
        {
          numAlerts++;
        }
        else if ( priorityLevelList[i] > 0 )
        {
          numNotifications++;
        }
        else
        {
          Log.e("Security", "priorityLevel=" + priorityLevelList[i] + " for id=" + idList[i]);
        }            
      }
    }
    
    Log.d("Security", "PulseNotificationActivity: numItems=" + numItems + " numAlerts=" + numAlerts + " numNotifications=" + numNotifications);
 
    // With no alert or notification counted, the screen closes unless the notification option is
    // 1; in that case both sections show their placeholder rows.
    if (numAlerts == 0 && numNotifications == 0 && 
        NotificationUtil.getNotificationOption() != 1 )
    {
      finish();
      return;
    }

    LinearLayout layout1 = (LinearLayout) findViewById(R.id.notification_section);
    // Clears rows from an earlier refresh, since a broadcast can trigger this method many times.
    removePreviouslyAddedViews(layout1);
    
    ((TextView)layout1.findViewById(R.id.subheader_title)).setText(
      getString(R.string.active_alerts, numAlerts));

    int addedAlerts = 0;
    
    for (int i = 0; addedAlerts < numAlerts && i < MAX_NOTIFICATIONS; i++)
    {
      if (idList[i] < 0)
      {
        //no more notifications
        break;
      }
      
      if (priorityLevelList[i] > 2)
      {  
        populateNotificationInfoFromId(idList[i], idList[i+1]);
        // Ids with no match are skipped but were already counted in numAlerts, so the header count
        // can exceed the rows shown, and if none are added the placeholder appears.
        if (TextUtils.isEmpty(mNotificationName) && TextUtils.isEmpty(mNotificationText) && mIntent == null)
        {
          continue;
        }
        String name = (mNotificationName == null ? "" : mNotificationName);
        String text = (mNotificationText == null ? "" : mNotificationText);
        if (mAdditionalTextId != 0)
        {
          //append additional text after a period
          text += ". " + getResources().getString(mAdditionalTextId); 
        }
        
        addedAlerts++;        
        
        // Every alert but the last uses notification_item and the last uses
        // notification_item_noline; with numAlerts 2, the first row gets the normal layout and the
        // second the noline one.
        if (addedAlerts < numAlerts)
        {
          addViewForOneAlert(-1, layout1, R.layout.notification_item, name, text, 
                             mIntent, mIsBroadcast);  
        }
        else
        {
          addViewForOneAlert(-1, layout1, R.layout.notification_item_noline, name, text, 
                             mIntent, mIsBroadcast);          
        }
      }
    }
    
    // The placeholder has no intent and id -1, so it is drawn with the non-clickable colour.
    if (addedAlerts == 0)
    {      
      String noAlertTitle = getResources().getString(R.string.no_active_alert_title);
      String noAlertText = getResources().getString(R.string.no_active_alert_text);
      addViewForOneAlert(-1, layout1, R.layout.notification_item_noline, noAlertTitle, noAlertText, null, false);
    }
    
    LinearLayout layout2 = (LinearLayout) findViewById(R.id.notification_section2);
    removePreviouslyAddedViews(layout2);
    
    ((TextView)layout2.findViewById(R.id.subheader_title)).setText(
      getString(R.string.active_notifications, numNotifications));
    
    int addedNotifications = 0;
    
    for (int i = 0; addedNotifications < numNotifications && i < MAX_NOTIFICATIONS; i++)
    {            
      if (idList[i] < 0)
      {
        //no more notifications to check
        break;
      }
      
      if (   priorityLevelList[i] > 0
          && priorityLevelList[i] <= 2)
      {   
        populateNotificationInfoFromId(idList[i], idList[i+1]);
        if (TextUtils.isEmpty(mNotificationName) && TextUtils.isEmpty(mNotificationText) && mIntent == null)
        {
          continue;
        }
        
        addedNotifications++;
        String name = (mNotificationName == null ? "" : mNotificationName);
        String text = (mNotificationText == null ? "" : mNotificationText);
        if (mAdditionalTextId != 0)
        {
          //append additional text after a period
          text += ". " + getResources().getString(mAdditionalTextId); 
        }
        // Unlike the alert section, every notification row, including the last, uses the
        // notification_item layout.
        addViewForOneAlert(-1, layout2, R.layout.notification_item, name, text, mIntent, mIsBroadcast);  

      }
    }
    
    if (addedNotifications == 0)
    {
      String noNotificationWarningTitle = getResources().getString(R.string.no_active_notification_title);
      String noNotificationWarningText = getResources().getString(R.string.no_active_notification_text);
      // The placeholder here also uses notification_item, which removePreviouslyAddedViews clears
      // in its loop on the next refresh.
      addViewForOneAlert(-1, layout2, R.layout.notification_item, noNotificationWarningTitle, noNotificationWarningText, null, false);
    }
  }
}
