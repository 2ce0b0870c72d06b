package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.exception.ExceptionUtil;
import net.obralix.obralix.R;

/**
 * Lists the imported soft tokens and returns the selected soft token element to the caller,
 * e.g. for a token deletion / rename operation.
 */
public class SoftTokenSelectionActivity extends BaseActivity implements OnItemClickListener {

    /**
     * These values are the request codes that SoftTokenManagementActivity switches on, so they
     * must stay distinct.
     */
    public static final int REQUEST_SOFT_TOKEN_RENAME = 1;
    public static final int REQUEST_SOFT_TOKEN_DELETE = 0;
    public static final String SHOW_IMPORT_OPTION = "show_import_option";
    private RSASecurIDLibHelper m_libHelper;

    // Create a single-entry HashMap mapping the given key to the given name.
    private HashMap<String, String> createSoftTokenRow(String key, String name) {
        HashMap<String, String> rowElement = new HashMap<String, String>();
        rowElement.put(key, name);
        return rowElement;
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than OK and CANCELED are logged and dropped.
        if (resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
            ExceptionUtil.logEvent("Soft token selection activity failed with error " + resultCode + ".", 0,
                    SoftTokenSelectionActivity.this, (JunosApplication) getApplicationContext());
            return;
        }

        if(resultCode == Activity.RESULT_OK) {
            // Send back the selected soft token element to the caller.
            final String auth_rsa_token_name = data.getStringExtra("auth_rsa_token_name");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("auth_rsa_token_name", auth_rsa_token_name);
            setResult(Activity.RESULT_OK, resultIntent);
            // A successful import is passed straight back to the caller, returning the imported
            // token's name.
            finish();
        } else {
            // super.onActivityResult has already been called above, so this second call runs it
            // twice on a cancel.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.soft_token_selection);

        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText(getResources().getString(R.string.selectToken));

        try {
            m_libHelper = RSASecurIDLibHelper.getInstance(SoftTokenSelectionActivity.this);
        } catch (SecurIDLibException e) {
            e.printStackTrace();
            finish();
            return;
        }

        // If getInstance threw, onCreate has already returned above, so m_libHelper is set
        // here.
        List<String> tokenNickNames = m_libHelper.getTokenNicknameList();
        ListView lv = (ListView) findViewById(R.id.soft_token_list);
        lv.setOnItemClickListener(this);

        List<HashMap<String, String>> softTokenList = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < tokenNickNames.size(); i++) {
            softTokenList.add(createSoftTokenRow("soft_token_element", tokenNickNames.get(i)));
        }

        // This activity can also be called for deleting a soft token, however, an "import token"
        // option is not supposed to be shown in that particular case. Hence, control its display
        // using the caller sent intent.
        Bundle extras = getIntent().getExtras();
        // getExtras() returns null when the intent has no extras, so callers must always send this
        // flag.
        boolean show_import_option = extras.getBoolean(SHOW_IMPORT_OPTION);
        if (show_import_option) {
            // The import row is appended last, so its position equals the token count; onItemClick
            // relies on this.
            softTokenList.add(createSoftTokenRow("soft_token_element", getResources().getString(R.string.importToken)));
        }

        SimpleAdapter mSchedule = new SimpleAdapter (this, softTokenList, R.layout.soft_token_list_item,
                new String[] {"soft_token_element"}, new int[] {R.id.soft_token_item});
        lv.setAdapter(mSchedule);
    }

    /**
     * @see android.widget.AdapterView.OnItemClickListener
     * #onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long lng) {
        // This activity can be called for viewing the list of soft tokens for deletion
        // or renaming purpose, or, for selecting a soft token for authentication.

        if (pos == m_libHelper.getTokenNicknameList().size()) {
            // onItemClick with import token option.
            Intent intent = new Intent(this, RSAImportTokenActivity.class);
            // The import activity is started with the delete request code, and onActivityResult
            // does not check it.
            startActivityForResult(intent, REQUEST_SOFT_TOKEN_DELETE);
            return;
        }

        @SuppressWarnings("unchecked")
        HashMap<String, String> selectedItem = (HashMap<String, String>) parent.getItemAtPosition(pos);
        // The click is ignored when no row map is found at that position.
        if (selectedItem == null || selectedItem.size() <= 0) {
            // No selected object found.
            return;
        }

        String selectedSoftTokenName = (selectedItem.get("soft_token_element")).toString();
        Intent intent = new Intent();
        intent.putExtra("auth_rsa_token_name", selectedSoftTokenName);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
