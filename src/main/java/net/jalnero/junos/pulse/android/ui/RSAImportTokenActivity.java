/*
 * Imports an RSA SecurID software token using one of three methods picked with radio buttons: a
 * CTKIP URL with an activation code, an 81-character CTF string with a password, or a file with a
 * password. onCreate gets the RSASecurIDLibHelper instance, wires the widgets and copies a bundled
 * asset into app-private storage if it is not there yet. The import button checks the nickname and
 * then runs performImport on a new thread. performImport calls the helper, shows error dialogs
 * through runOnUiThread, and on success returns the token name to the caller with RESULT_OK.
 * PickFileActivity fills the first text field through onActivityResult.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.R;

public class RSAImportTokenActivity extends BaseActivity
{
  private final String TAG = RSAImportTokenActivity.class.getName();
  
  /**
   * Points to this activity; it is used for toasts and dialogs, and performImport casts it back to
   * set the result and finish.
   */
  private Context m_context;
  
  private RadioButton m_importCTF;
  private RadioButton m_importCTKIP;
  private RadioButton m_importFile;
  private CheckBox m_allowUntrustedCertCB;
  
  private EditText m_importName;
  private EditText m_importText1;
  private EditText m_importText2;
  
  private Button m_filePick;

  private RSASecurIDLibHelper m_libHelper;
  private Handler handler = new Handler();
  /**
   * Name of the asset that copySDTIDFile copies to a file of the same name in app-private storage.
   */
  private static final String SDTIDFILE_NAME = "jsmith_000119076712.sdtid";
  
  /**
   * Every click on any import-type radio button goes through updateImportUI, which relabels and
   * clears both text fields.
   */
  OnClickListener importRadioButtonListener = new OnClickListener()
  {
    public void onClick(View buttonView)
    {
      updateImportUI();
    }
  };
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.import_screen);
    TextView headerTextView = (TextView)findViewById(R.id.header_title);
    headerTextView.setText(getString(R.string.importTokenMenuText));
    
    m_context = this;
    
    try
    {
    	// If the library cannot be set up, the activity is asked to finish.
    	m_libHelper = RSASecurIDLibHelper.getInstance(this);
    }
    catch (SecurIDLibException ex)
    {
    	finish();
    }
    
    initializeUI();
    copySDTIDFile();
  }
  
  @SuppressWarnings("null")
  private void copySDTIDFile() 
  {
	InputStream input = null;
	OutputStream output = null;
    try 
    {
      File nextFile = m_context.getFileStreamPath(SDTIDFILE_NAME); 
      if (nextFile != null && !nextFile.exists()) 
      {
        AssetManager assets = m_context.getAssets();
        input = assets.open(SDTIDFILE_NAME);
        output = new FileOutputStream(nextFile);
        int nextLen;
        byte[] buffer = new byte[1024];
        // The file is copied in 1024-byte chunks; read returns -1 at end of stream, which ends the
        // loop.
        while ((nextLen = input.read(buffer)) > 0)
          output.write(buffer, 0, nextLen);
        output.flush();
      }
    }
    catch (Exception ex) 
    {
      // Any failure is only logged, so onCreate goes on even if the copy did not happen.
      Log.e("RSAImportToken", "Error copying file");
    } 
    finally 
    {
      // Each stream is closed in its own try block, so a failure closing the output does not stop
      // the input from being closed.
      if (output != null) 
      {
        try 
        {
          output.close();
        } 
        catch (Exception e) 
        {
          Log.e("RSAImportToken", "Error closing output file");
        }
      }
      if (input != null) 
      {
        try 
        {
          input.close();
        } 
        catch (Exception e) 
        {
          Log.e("RSAImportToken", "Error closing input file");
        }
      }
    }
 }
  
  private void initializeUI()
  {
    m_importCTKIP = (RadioButton)findViewById(R.id.ctkipImport);
    m_importCTKIP.setOnClickListener(importRadioButtonListener);
    
    m_allowUntrustedCertCB = (CheckBox)findViewById(R.id.allowUntrustedCertCB);
    
    m_importCTF = (RadioButton)findViewById(R.id.ctfImport);
    m_importCTF.setOnClickListener(importRadioButtonListener);
    
    m_importFile = (RadioButton)findViewById(R.id.fileImport);
    m_importFile.setOnClickListener(importRadioButtonListener);
    
    m_importName = (EditText)findViewById(R.id.importName);
    m_importText1 = (EditText)findViewById(R.id.importText1);
    m_importText2 = (EditText)findViewById(R.id.importText2);
    m_importName.setHint(R.string.tokenNameHint);
    m_importText1.setHint(R.string.ctfHint);
    m_importText2.setHint(R.string.ctfPasswrodHint);
    
    m_filePick = (Button)findViewById(R.id.pick_path);
    
    final Button importButton = (Button)findViewById(R.id.importTokenButton);
    // The button stays disabled until the first field has text; the watcher below turns it on and
    // off as that changes.
    importButton.setEnabled(false);
    importButton.setOnClickListener(new OnClickListener(){
      public void onClick(View v)
      {
        String nickname = m_importName.getText().toString().trim();
        // Only the trimmed nickname is checked here; on success the import runs on a separate
        // thread, so everything it does to the UI goes through runOnUiThread.
        if (m_libHelper.isNicknameOK(nickname, false))
        {
          Thread thread = new Thread() { public void run() { performImport(); } };
          thread.start();
        }
        else 
        {
        	Toast.makeText(m_context, "Invalid nickname", Toast.LENGTH_LONG).show();
        }
      }
    });
    
    m_importText1.addTextChangedListener(new TextWatcher(){
      public void afterTextChanged(Editable s)
      {
      }

      public void beforeTextChanged(CharSequence s, int start, int count,
          int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before,
          int count)
      {
        int totalLength = m_importText1.getText().toString().length();
        importButton.setEnabled(totalLength > 0);
      }});
    
    m_filePick.setOnClickListener(new OnClickListener(){
      public void onClick(View v)
      {
        // The file picker opens only when external storage is mounted; otherwise a toast is shown.
        if  (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
          Toast.makeText(m_context, getString(R.string.no_card), Toast.LENGTH_LONG).show();
        else
        {
          Intent i = new Intent(m_context, PickFileActivity.class);
          i.putExtra("extension", 2);
          // Extension value 2 and request code 2 go to PickFileActivity, and onActivityResult uses
          // request code 2 to know the result came from this picker.
          startActivityForResult(i, 2);
        }
      }});
    
    // Set up use password or not check box
    final CheckBox showPasswordBox = (CheckBox) findViewById(R.id.show_password);
    // Returns the text unchanged, so checking the box shows the second field in plain text;
    // passwordTransformation masks it again.
    final TransformationMethod plainTransformation = new TransformationMethod() {
      public CharSequence getTransformation(CharSequence source, View view) {
        return source;
      }
      public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        // Nothing
      }};
    final TransformationMethod passwordTransformation = PasswordTransformationMethod.getInstance();    
    showPasswordBox.setOnClickListener(new OnClickListener(){
      public void onClick(View v)
        {
          if (showPasswordBox.isChecked())
            m_importText2.setTransformationMethod(plainTransformation);
          else
            m_importText2.setTransformationMethod(passwordTransformation);
        }});
  }

  /**
   * The checked radio button picks the import path, and if neither CTKIP nor CTF is checked, the
   * file path is used; a null result from the helper means the import failed.
   */
  private void performImport()
  {
    String result = null;
    
    if (m_importCTKIP.isChecked())
    {
      String url = m_importText1.getText().toString().trim();
      String actCode = m_importText2.getText().toString().trim();
      boolean allowUntrustedCert = m_allowUntrustedCertCB.isChecked();
      result = m_libHelper.importTokenFromCTKIP(url, actCode, allowUntrustedCert);
    }
    else if (m_importCTF.isChecked())
    {
      String ctfString = m_importText1.getText().toString().trim();
      
      // A CTF string must be exactly 81 characters after trimming; an 80-character input shows the
      // error dialog and returns without calling the library.
      if (ctfString.length() != 81)
      {
        Log.d(TAG, this.getString(R.string.ctfstringerrormessage));
        runOnUiThread(new Runnable(){
          @Override
          public void run() {
            AlertDialog alert = new AlertDialog.Builder(m_context).create();
            alert.setTitle(RSAImportTokenActivity.this.getString(R.string.importerrortitle));
            alert.setMessage(RSAImportTokenActivity.this.getString(R.string.ctfstringerrormessage));
            alert.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {return;}});
            alert.show();
          }});
        return;
        
      }
        
      String password = m_importText2.getText().toString().trim();
      result = m_libHelper.importTokenFromCTF(ctfString, password);
    }
    else
    {
      String name = m_importText1.getText().toString().trim();
      String password = m_importText2.getText().toString().trim();
      result = m_libHelper.importTokenFromFile(name, password);
    }
    
    if (result == null)
    {
      Log.d(TAG, "import failed");
      runOnUiThread(new Runnable(){
        public void run()
        {
          AlertDialog alert = new AlertDialog.Builder(m_context).create();
          alert.setTitle(RSAImportTokenActivity.this.getString(R.string.softTokenErrorDialogTitle));
          alert.setMessage(RSAImportTokenActivity.this.getString(R.string.softTokenImportFailed));
          alert.setButton(DialogInterface.BUTTON_POSITIVE,
                          getString(R.string.ok),
                          new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {return;}});
          alert.show();
        }});
    }
    else
    {
      Intent intent = new Intent();
      String tokenSerialNumber = result;
      
      String userTokenName = m_importName.getText().toString().trim();
      
      String tokenName = null;
      Log.d(TAG, "import succeeded.");
      // A non-empty name typed by the user is applied with renameToken; if that fails, or no name
      // was given, the serial number is used.
      if (!TextUtils.isEmpty(userTokenName))
      {
    	// User specified a token name.  Check if can use it.
    	Log.d(TAG, "use user defined token name" + userTokenName);
        if (m_libHelper.renameToken(tokenSerialNumber, userTokenName))
        {
          tokenName = userTokenName;
        }
        else
        {
        	// Failed to set name, so default to serial number
        	Log.d(TAG, "failed to set token name. use serail number instead.");
        	tokenName = tokenSerialNumber;
        }
      }
      else
      {
    	// User did not specify a name, so default to serial number
    	Log.d(TAG, "no user defined token name.");
    	tokenName = tokenSerialNumber;
      }
      
      
      // Whenever tokenName equals the serial number, including when the user typed the serial
      // number itself, it is replaced by the nickname that the library keeps for the token.
      if (tokenName.equals(tokenSerialNumber))
      {
        // If falling back to the serial number, use the token's nickname
        String description = m_libHelper.getTokenNickname(tokenSerialNumber);
        Log.d(TAG, "use admin defined token name" + description);
        tokenName = description;
      }
      
      // The caller reads the final name from the auth_rsa_token_name extra.
      intent.putExtra("auth_rsa_token_name", tokenName);
      ((RSAImportTokenActivity)m_context).setResult(RESULT_OK, intent);
      ((RSAImportTokenActivity)m_context).finish();
      
      return;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (resultCode == RESULT_OK)
    {
      // The file name is trimmed before the request code is checked, but only request code 2
      // copies it into the first field.
      String fileName = data.getStringExtra("file_name").trim();
      if (requestCode == 2)
      {
        m_importText1.setText(fileName);
      }
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void updateImportUI()
  {
    TextView label1 = (TextView)findViewById(R.id.importLabel1);
    TextView label2 = (TextView)findViewById(R.id.importLabel2);
    
    // Clearing the first field fires the text watcher, which disables the import button until new
    // text is entered.
    m_importText1.setText("");
    m_importText2.setText("");
    
    if (m_importCTF.isChecked())
    {
      label1.setText(R.string.ctfLabel);
      m_importText1.setHint(R.string.ctfHint);
      m_importText1.setEnabled(true);
      
      label2.setText(R.string.passwordLabel);
      m_importText2.setHint(R.string.ctfPasswrodHint);
      m_importText2.setVisibility(TextView.VISIBLE);
      m_importText2.setEnabled(true);
      
      m_filePick.setVisibility(TextView.GONE);
      // INVISIBLE hides the checkbox but still reserves its space, while GONE on the file button
      // also removes its space.
      m_allowUntrustedCertCB.setVisibility(CheckBox.INVISIBLE);
    }
    else if (m_importCTKIP.isChecked())
    {
      label1.setText(R.string.ctkipURL);
      m_importText1.setHint(R.string.ctkipURLHint);
      m_importText1.setEnabled(true);
      
      label2.setText(R.string.ctkipActivationCode);
      m_importText2.setHint(R.string.ctkipActivationCodeHint);
      m_importText2.setVisibility(TextView.VISIBLE);
      m_importText2.setEnabled(true);
      
      m_filePick.setVisibility(TextView.GONE);
      m_allowUntrustedCertCB.setVisibility(CheckBox.VISIBLE);
    }
    else
    {
      // This branch leaves the first field's enabled state as the earlier branches set it and
      // shows the file picker button.
      label1.setText(R.string.fileLabel);
      m_importText1.setHint(R.string.fileHint);
      
      label2.setText(R.string.passwordLabel);
      m_importText2.setHint(R.string.filePasswordHint);
      m_importText2.setVisibility(TextView.VISIBLE);
      
      m_filePick.setVisibility(TextView.VISIBLE);
      m_allowUntrustedCertCB.setVisibility(CheckBox.INVISIBLE);
    }
  }
}
