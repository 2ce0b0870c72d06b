/*
 * A file browser rooted at external storage. It lists subdirectories plus files whose extension
 * fits the type in the "extension" extra: 0 or 1 for certificates, 2 for sdtid tokens, 3 for
 * pfx/p12 stores. Tapping a file returns its path as "file_name" with RESULT_OK, tapping a
 * directory descends into it, the go-up button climbs back toward the root, and Cancel returns
 * RESULT_CANCELED. The header shows session status; while signed in, an UpdateTimeTask started in
 * onResume feeds onUpdateTime, and it is stopped in onPause or when the session expires. The
 * screen works only in UI mode 0.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.adapter.EfficientFileAdapter;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeCallback;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeTask;
import net.obralix.obralix.R;

public class PickFileActivity extends BaseListActivity implements UpdateTimeCallback  {

	/**
	 * These extensions are matched against file names in filterFiles.
	 */
	public static String pkcs12Extension = ".p12";
	public static String pfxExtension = ".pfx";
	public static String pemExtension = ".pem";
	public static String derExtension = ".der";
	public static String sdtidExtension = ".sdtid";
	public static String cerExtension = ".cer";
	public static String certExtension = ".cert";
	public static String crtExtension = ".crt";
	private ListView listView;
	private File rootDirectory;
	private File currentDirectory;
	private EfficientFileAdapter adapter;
	/**
	 * The filtered listing of the current directory; the adapter shows this same array below one
	 * header row.
	 */
	private File[] entries;
	private UpdateTimeTask timerTask;
	private TextView sessionStatusView;
	private TextView usernameView;
	private ImageView juniperLogo;
	private TextView currentLocationView;
	private Button goUpButton;
	private Button cancelButton;
	/**
	 * The default -1 matches no file rule in filterFiles, so only directories are listed.
	 */
	private int extensionType = -1;
	private final String tag = PickFileActivity.class.getName();
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// finish() does not end onCreate, so the rest of the setup still runs.
		if( SettingsUtil.getUiMode() != 0) { /* This activity is available only in full ui mode */
			finish();
		}
		// The result of requestWindowFeature is passed to setupHeader, which sets the header title
		// only when it is true.
		boolean isTitleVisible = this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.intranet);
		Bundle bundle = getIntent().getExtras();
		String taskPromptStr = getString(R.string.message_prompt);
		if(bundle != null)
		{
			// Values other than 0 to 3 keep the generic prompt.
			extensionType = bundle.getInt("extension",-1);
			Log.d(tag,"" + extensionType);
			if(extensionType == 0)	{
				taskPromptStr = getString(R.string.certificate_prompt);
			}
			else if(extensionType == 1) {
				taskPromptStr = getString(R.string.key_prompt);
			}
			else if(extensionType == 2)	{
				taskPromptStr = getString(R.string.rsa_token_prompt);
			}
			else if(extensionType == 3)	{
				taskPromptStr = getString(R.string.cert_alias_prompt);
			}
		}
		rootDirectory = new File(Environment.getExternalStorageDirectory().toString());
		entries = filterFiles(rootDirectory.listFiles());
		currentDirectory = rootDirectory;
		adapter = new EfficientFileAdapter(this, entries);
		setupHeader(isTitleVisible, taskPromptStr);

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(PickFileActivity.class.getSimpleName(), "onDestroy()");
	}
	
	@Override
	protected void onListItemClick(ListView listView, View selectedView,int position, long id) {
		Log.d(tag,"onListItemClick position=" + position + " length=" + entries.length);
		// Position 0 is the header view added in setupHeader, so a row maps to
		// entries[position-1]; for example, position 1 is entries[0]. Positions past the array are
		// ignored.
		if(position > 0 && position <= entries.length) {
			File fileEntry = entries[position-1];
			if(fileEntry.isFile()) {
				// The path is built from the displayed location rather than currentDirectory; the
				// two are always updated together. For example, "/sdcard/certs" and "a.pem" give
				// "/sdcard/certs/a.pem".
				String filePath = currentLocationView.getText().toString() + "/" + fileEntry.getName();
				Intent output = new Intent();
				output.putExtra("file_name", filePath);
				PickFileActivity.this.setResult(RESULT_OK,output);
				finish();
			}
			else if(fileEntry.isDirectory()){
				entries = filterFiles(fileEntry.listFiles());
				currentDirectory = fileEntry;
				// Any directory reached by tapping lies below the root, so going up is always
				// possible from there.
				goUpButton.setVisibility(View.VISIBLE);
				currentLocationView.setText(fileEntry.getPath());
				adapter.setDirectoryEntries(entries);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(SettingsUtil.getUiMode() != 0) {/* This activity is available only in full ui mode */
			finish();
		}
		else if(getJunosApplication().getConnectionStatusManager().isSignedIn()) {
			// An existing task is reused. With no active profile the task gets -1 as its profile
			// id.
			if (timerTask == null) { /* Check if other activity has not created it */
			 timerTask = new UpdateTimeTask(this, getJunosApplication(),JunosApplication.getApplication().getActiveProfile() != null ? JunosApplication.getApplication().getActiveProfile().getDatabaseId() : -1L);
			}
			timerTask.starTimerTask();
			juniperLogo.setImageResource(R.drawable.active_burst);	
			ConnectionStatusImageView.displayConnectionStatus(getJunosApplication(), juniperLogo);
			String userName = getJunosApplication().getDisplayName();
			if(userName != null ) {
				usernameView.setText(userName);
				usernameView.setVisibility(View.VISIBLE);
			}
		}
		else {
			sessionStatusView.setText(getResources().getString(R.string.no_session));
			usernameView.setVisibility(View.GONE);
			juniperLogo.setImageResource(R.drawable.inactive_burst);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The task is dropped, so the next onResume builds a new one.
		if (timerTask != null) {
			timerTask.stopTimerTask();	    	
			timerTask = null;	
		}
	}

	@Override
	public void onSessionExpired(long profileID) {
		// For SDP profiles the application is not put into the timer-expired sign-out state.
		if (!JunosApplication.getApplication().getProfile(profileID).isSDPProfile())/* SDP Profile */
        getJunosApplication().setInSignOutState(JunosApplication.SessionEndReason.TIMER_EXPIRED);

		// The header changes are posted through the handler, so they run on the thread that
		// created the activity.
		handler.post(new Runnable() {
			public void run() {
				sessionStatusView.setText(getResources().getString(R.string.no_session));
				usernameView.setVisibility(View.GONE);
				juniperLogo.setImageResource(R.drawable.inactive_burst);
			}
		});

		if (timerTask != null) {
			timerTask.stopTimerTask();
			timerTask = null;
		}
	}

	@Override
	public void onUpdateTime(String remainingTime) {
		sessionStatusView.setText(remainingTime);
		Log.d(tag, "Updating time : " + remainingTime);
	}

	
	/**
	 * Directories are always kept. The sdtid rule uses contains, so a name like "x.sdtid.bak" also
	 * matches, while the other rules need the name to end with the extension. Types 0 and 1 share
	 * the same certificate extensions. A null listing, which listFiles gives for an unreadable
	 * directory, yields an empty array.
	 */
	private File[] filterFiles(File[] fileList) {
		final ArrayList<File> filesOfInterest = new ArrayList<File>();
		if(fileList != null) {
			for(File file: fileList) {
				if(file.isDirectory()) {
					Log.d(tag,file.getName());
					filesOfInterest.add(file);
  	
				}
				else if(extensionType == 2 && file.getName().contains(sdtidExtension))
				{
					Log.d(tag,file.getName());
					filesOfInterest.add(file);
				}						
				else if(extensionType == 3 && 
						(file.getName().endsWith(pfxExtension) || file.getName().endsWith(pkcs12Extension)))
				{
					Log.d(tag,file.getName());
					filesOfInterest.add(file);
				}						
				else if((extensionType == 0 || 
				        extensionType == 1) &&
						(file.getName().endsWith(derExtension) || file.getName().endsWith(pemExtension)
						|| file.getName().endsWith(cerExtension) || file.getName().endsWith(crtExtension) || file.getName().endsWith(certExtension)))
				{	
					Log.d(tag,file.getName());
					filesOfInterest.add(file);
				}
			}
		}
		return filesOfInterest.toArray(new File[filesOfInterest.size()]);
	}
	
	
	/**
	 * Hides the layout's own header and adds a pick-file header as the first list row. The header
	 * is added before setListAdapter, and the adapter must already exist because it is attached
	 * here.
	 */
	private void setupHeader(boolean isTitleVisible, String taskPromptStr) {
		TextView pickFileTitleTextView = (TextView)findViewById(R.id.header_title);
		if(isTitleVisible && pickFileTitleTextView != null) {
			pickFileTitleTextView.setText(getString(R.string.pick_file_title));
		}
		sessionStatusView = (TextView)findViewById(R.id.username_session);
		usernameView = (TextView)findViewById(R.id.username_view);
		juniperLogo = (ImageView) findViewById(R.id.juniper_logo_id);
		RelativeLayout headerLayout = (RelativeLayout)findViewById(R.id.intranet_header);
		headerLayout.setVisibility(View.GONE);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View headerView = layoutInflater.inflate(R.layout.pick_file_screen_header, null);
		TextView textView = (TextView)headerView.findViewById(R.id.message_prompt);
		textView.setText(taskPromptStr);
		currentLocationView = ((TextView)headerView.findViewById(R.id.current_loaction));
		currentLocationView.setText(rootDirectory.getPath());
		goUpButton = ((Button) headerView.findViewById(R.id.go_up));
		cancelButton = ((Button) headerView.findViewById(R.id.cancel));
		goUpButton.setVisibility(View.GONE);
		goUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At the filesystem root the parent is null and nothing changes. The button is
				// hidden again once the parent equals rootDirectory, so navigation normally stops
				// at the storage root.
				File parentFile = currentDirectory.getParentFile();
				if(parentFile != null) {
					if(parentFile.equals(rootDirectory))
						goUpButton.setVisibility(View.GONE);
					else
						goUpButton.setVisibility(View.VISIBLE);
					entries = filterFiles(parentFile.listFiles());
					currentDirectory = parentFile;
					currentLocationView.setText(parentFile.getPath());
					adapter.setDirectoryEntries(entries);
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PickFileActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		});
		listView = getListView();
		listView.addHeaderView(headerView);
		setListAdapter(adapter);
	}

	/**
	 * The same application object, used through the IJunosApplication interface for session status
	 * and sign-out state.
	 */
	private IJunosApplication getJunosApplication() {
		return (IJunosApplication) getApplicationContext();
	}
}
