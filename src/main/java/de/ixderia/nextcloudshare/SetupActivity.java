/*
 * Runs the account setup screen: a server URL, user name and password, plus five destination
 * folder slots, all held in SetupPreferences. Field edits reach the preferences when a field loses
 * focus, and any change turns the test button back into a test. Pressing test checks the INTERNET
 * permission and posts the outcome to StateHandler, which calls RunValidateWithPerms. That calls
 * prefs.validate, and validateResult receives the result, directly or through the listener
 * callback. After AS_OK the same button commits and finishes with a result, folder slots open
 * SelectDirActivity with request code 6, and onPause commits the preferences.
 */
package de.ixderia.nextcloudshare;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

public class SetupActivity extends AppCompatActivity
                           implements View.OnFocusChangeListener, View.OnClickListener,
                                      SetupPreferences.ValidateResultListener,
                                      ActivityCompat.OnRequestPermissionsResultCallback,
                                      View.OnLongClickListener, PopupMenu.OnMenuItemClickListener,
                                      View.OnKeyListener
{
    private static final String TAG = "SetupActivity";
    /**
     * Menu item 0 of the open remove popup and the slot it belongs to; onLongClick sets both, and
     * onMenuItemClick clears them to null and -1.
     */
    private MenuItem activePopup;
    private int activePopupFID;

    /**
     * Callback shape taking a permission state: 1 means granted and any other value means denied,
     * as RunValidateWithPerms reads it.
     */
    public interface ValidatePermState {
        void RunValidateWithPerms(int permState);
    }

    SetupPreferences  prefs;
    Button btnCancel;
    Button btnTest;
    /**
     * True while the test button acts as a confirm button after a successful validation; any edit
     * to the account fields sets it back to false so the next press tests again.
     */
    boolean btnTestOk;

    /**
     * Last text taken from each field, empty when there is none; an empty value means the field
     * shows a placeholder string, which onFocusChange clears on focus and puts back on blur.
     */
    String etServerStr;
    String etUserNameStr;
    String etUserPassStr;

    /**
     * Parallel view-id arrays where index i is folder slot i; folder ids from the preferences
     * index them directly, so they must stay within 0..4 to match the hard-coded 5 in the loops.
     */
    int folderLabelIDs[] = new int[] {R.id.tvF1Label, R.id.tvF2Label,
                                      R.id.tvF3Label, R.id.tvF4Label, R.id.tvF5Label};
    int folderPathIDs[] =  new int[] {R.id.tvF1Path, R.id.tvF2Path,
                                      R.id.tvF3Path, R.id.tvF4Path, R.id.tvF5Path};

    /**
     * Created in onCreate on the UI thread, so posted permission results run later on that thread
     * rather than inside the permission callback.
     */
    StateHandler mStateHandler;

    public enum StateHandlerStates {
        PermResult,
    }

    class StateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what carries the PermResult ordinal and arg1 the permission state; messages with any
            // other what are ignored.
            if (msg.what == StateHandlerStates.PermResult.ordinal()) {
                RunValidateWithPerms(msg.arg1);
            }
        }
    }

    private boolean dontSave;

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter on the password field re-arms the test button, enabled only if the preferences
        // already hold account data; returning false leaves the key to the view's normal handling.
        if (v.getId() == R.id.etUserPass && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN ) {
            // User pressed Enter key
            btnTest.setEnabled(prefs.hasAccountData());
            btnTest.setText(R.string.btnTestLabel);
            btnTestOk = false;
            return false;
        }
        return false;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        setContentView(R.layout.activity_setup);

        // Private preference file shared with SetupPreferences, which wraps every read and write
        // below.
        SharedPreferences appPrefs = this.getSharedPreferences("settings.xml",
                MODE_PRIVATE);
        prefs = new SetupPreferences(appPrefs, this);

        btnTest      = this.findViewById(R.id.btnTest);
        btnCancel    = this.findViewById(R.id.btnCancel);

        EditText etServerURL = this.findViewById(R.id.etServerURL);
        EditText etUserName  = this.findViewById(R.id.etUserName);
        EditText etUserPass  = this.findViewById(R.id.etUserPass);

        // Restored state is applied before the getters run, so the fields show the restored values
        // rather than the stored ones.
        if ( savedInstanceState != null) {
            prefs.restoreState(savedInstanceState);
        }



        etServerStr   = prefs.getServerName();
        etUserNameStr = prefs.getUserName();
        etUserPassStr = prefs.getUserPass();

        // When a value is empty the field shows a placeholder string, but the matching et*Str
        // stays empty; that is how the focus handler tells a placeholder from real input.
        etServerURL.setText(  etServerStr.isEmpty()   ? getString(R.string.server_url)  : etServerStr  , TextView.BufferType.EDITABLE);
        etUserName.setText(   etUserNameStr.isEmpty() ? getString(R.string.server_user) : etUserNameStr, TextView.BufferType.EDITABLE);
        etUserPass.setText(   etUserPassStr.isEmpty() ? getString(R.string.server_pw)   : etUserPassStr, TextView.BufferType.EDITABLE);

        btnTest.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        etServerURL.setOnFocusChangeListener(this);
        etUserName.setOnFocusChangeListener(this);
        etUserPass.setOnFocusChangeListener(this);

        etUserPass.setOnKeyListener(this);

        // The label view and the path view of a slot share both handlers, so tapping either one
        // edits the slot and long-pressing either one offers removal.
        for (int i : folderLabelIDs) {
            View v = this.findViewById(i);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }
        for (int i : folderPathIDs) {
            View v = this.findViewById(i);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        redrawFolderList();

        // A previously validated account shows OK but stays disabled until a folder is added,
        // edited or removed, since those paths enable the button again.
        if (prefs.isAccountOK()) {
            btnTest.setText(R.string.ok);
            btnTest.setEnabled(false);
            btnTestOk = true;
        } else {
            btnTest.setText(R.string.btnTestLabel);
            btnTest.setEnabled(prefs.hasAccountData());
            btnTestOk = false;
        }

        mStateHandler = new StateHandler();

        dontSave = false;
    }

    /**
     * Writes each stored folder into the slot given by its id, then fills slots from
     * getNumFolder() up to 4 with the undefined texts; for example, three folders fill slots 0 to
     * 2 and leave 3 and 4 as placeholders.
     */
    private void redrawFolderList() {
        Log.d(TAG, "redrawFolderList() called");
        for (SetupPreferences.FolderListItem fItm: prefs.getFolderList()) {
            int fid = fItm.getId();
            ((TextView)(this.findViewById(folderLabelIDs[fid]))).setText(fItm.getLabel());
            ((TextView)(this.findViewById(folderPathIDs[fid]))).setText(fItm.getPath() );
        }
        for (int i = prefs.getNumFolder(); i < 5; i++ ) {
            ((TextView)(this.findViewById(folderLabelIDs[i]))).setText(R.string.undef_dest_label);
            ((TextView)(this.findViewById(folderPathIDs[i]))).setText(R.string.undef_dest_path );
        }

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.d(TAG, "onRestoreInstanceState() called with: savedInstanceState = [" + savedInstanceState + "], persistentState = [" + persistentState + "]");
        // Field texts fall back to fixed literals when a key is missing, and the preference state
        // is then restored over the current one.
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        ((EditText)(this.findViewById(R.id.etServerURL))).setText(savedInstanceState.getString("etServerURL","URL"));
        ((EditText)(this.findViewById(R.id.etUserName))).setText(savedInstanceState.getString("etUserName", "Username"));
        ((EditText)(this.findViewById(R.id.etUserPass))).setText(savedInstanceState.getString("etUserPass", "Password"));
        prefs.restoreState(savedInstanceState);
        dontSave = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        Log.d(TAG, "onSaveInstanceState() called with: outState = [" + outState + "], outPersistentState = [" + outPersistentState + "]");
        // Saves the preference state and the raw field texts, placeholders included, under the
        // keys onRestoreInstanceState reads back.
        prefs.saveState(outState);
        outState.putString("etServerURL", ((EditText) (this.findViewById(R.id.etServerURL))).getText().toString());
        outState.putString("etUserName",  ((EditText) (this.findViewById(R.id.etUserName)) ).getText().toString());
        outState.putString("etUserPass",  ((EditText) (this.findViewById(R.id.etUserPass))).getText().toString());
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus clears the field only when its stored string is empty, so a placeholder
        // disappears while a real value stays for editing.
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.etServerURL:
                    if (etServerStr.isEmpty()) {
                        ((EditText) v).setText("");
                    }
                    break;
                case R.id.etUserName:
                    if (etUserNameStr.isEmpty()) {
                        ((EditText) v).setText("");
                    }
                    break;
                case R.id.etUserPass:
                    if (etUserPassStr.isEmpty()) {
                        ((EditText) v).setText("");
                    }
                    break;
            }
        } else {
            // Losing focus compares the field with its stored string, keeps the new text, shows
            // the placeholder again if it is empty and pushes the value to the preferences only on
            // a change; if the field was cleared and left blank, "" equals "", so nothing is
            // written.
            EditText  eB;
            String    eS;
            boolean changed = false;
            switch (v.getId()) {
                case R.id.etServerURL:
                    eB = (EditText) v;
                    eS = eB.getText().toString();
                    changed = ! eS.equals(etServerStr);
                    etServerStr = eS;
                    if (etServerStr.isEmpty()) {
                        eB.setText(getString(R.string.server_url));
                    }
                    if (changed) {
                        prefs.setServerName(eS);
                    }
                    break;
                case R.id.etUserName:
                    eB = (EditText) v;
                    eS = eB.getText().toString();
                    changed = ! eS.equals(etUserNameStr);
                    etUserNameStr = eS;
                    if (etUserNameStr.isEmpty()) {
                        eB.setText(getString(R.string.server_user));
                    }
                    if (changed) {
                        prefs.setUserName(eS);
                    }
                    break;
                case R.id.etUserPass:
                    eB = (EditText) v;
                    eS = eB.getText().toString();
                    changed = ! eS.equals(etUserPassStr);
                    etUserPassStr   = eS;
                    if (etUserPassStr.isEmpty()) {
                        eB.setText(getString(R.string.server_pw));
                    }
                    if (changed) {
                        prefs.setUserPass(eS);
                    }
                    break;
            }
            // Any real change invalidates an earlier successful test: btnTestOk drops to false and
            // the button offers a new test.
            if (changed) {
                btnTest.setEnabled(prefs.hasAccountData());
                btnTest.setText(R.string.btnTestLabel);
                btnTestOk = false;
            }
        }
   }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch(vId) {
            case R.id.btnTest:
                // Confirm path: commit, then finish with RESULT_OK only if the preferences report
                // initialized, otherwise RESULT_CANCELED; both carry the setup-result action
                // intent.
                if (btnTestOk) {
                    prefs.commit();
                    Intent i = new Intent(getString(R.string.intent_setup_result));
                    if (prefs.isInitialized()) {
                        this.setResult(Activity.RESULT_OK, i);
                    } else {
                        this.setResult(Activity.RESULT_CANCELED, i);
                    }
                    finish();
                }
                else {
                    // Disabled while permission and validation run, so a second press cannot start
                    // a parallel validation; validateResult enables it again.
                    btnTest.setEnabled(false);
                    getPermissions();
                }
                break;
            case R.id.btnCancel:
                // Cancel resets the preferences and finishes with RESULT_CANCELED; onPause still
                // runs afterwards and commits.
                prefs.reset();
                dontSave = true;
                this.setResult(Activity.RESULT_CANCELED, new Intent(getString(R.string.intent_setup_result)));
                finish();
                break;
            default:
                // Request code that onActivityResult matches with the literal 6; the two must stay
                // equal.
                final int rc_add_folder = 6;

                for (int i = 0; i < 5; i++) {
                    if (vId == folderLabelIDs[i] || vId == folderPathIDs[i]) {
                        Intent intent = new Intent(this, SelectDirActivity.class);
                        // A slot below getNumFolder() is edited, so its fid, label and path are
                        // sent; any later slot sends fid -1 to add a folder. With two folders,
                        // tapping slot 4 adds a third, which redrawFolderList then shows at the
                        // slot given by its id.
                        if (i < prefs.getNumFolder()) {
                            // Edit folder
                            SetupPreferences.FolderListItem fItm = prefs.getFolder(i);
                            intent.putExtra("fid", i);
                            intent.putExtra("label", fItm.getLabel());
                            intent.putExtra("path", fItm.getPath());
                        } else {
                            // Add folder
                            intent.putExtra("fid", -1);
                        }
                        Log.d(TAG, String.format("startActivity(SelectDirActivity, requestCode = %x)", rc_add_folder));
                        startActivityForResult(intent, rc_add_folder);
                        // Only leaves the slot search loop; the outer break ends the switch.
                        break;
                    }
                }

                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int vId = v.getId();
        // Occupied slots get a remove popup and empty slots a toast; returning true for any slot
        // view consumes the long press, so no click follows.
        for (int i=0; i<5; i++) {
            if (vId == folderLabelIDs[i] || vId == folderPathIDs[i]) {
                if (i < prefs.getNumFolder()) {
                    PopupMenu popup = new PopupMenu(this, v);
                    popup.getMenuInflater().inflate(R.menu.folder_remove_popup, popup.getMenu());
                    activePopup = popup.getMenu().getItem(0);
                    activePopupFID = i;
                    popup.setOnMenuItemClickListener(this);
                    popup.show();
                } else {
                    Toast.makeText(this, R.string.msg_item_empty, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Matched by identity against the remembered remove item; after removal the slots are
        // redrawn and the button enabled, because the folder set changed.
        if (activePopup == item) {
            prefs.removeFolder(activePopupFID);
            redrawFolderList();
            activePopupFID = -1;
            activePopup = null;
            btnTest.setEnabled(true);
            return true;
        } else if (item.getItemId() == R.id.frpCancel) {
            activePopupFID = -1;
            activePopup = null;
            return true;
        } else {
            return false;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("onActivityResult(requestCode = %x, resultCode = %x, ...)", requestCode, resultCode));
        if (resultCode == RESULT_OK) {
            // On success fid -1 means a new folder and any other value is the slot that was
            // edited; the redraw then shows the change.
            if (requestCode == 6) {
                // added or edited folder
                int fid = data.getIntExtra("fid", -1);
                if (fid == -1) {
                    // added new folder
                    prefs.addFolder(data.getStringExtra("label"), data.getStringExtra("path"));
                } else {
                    // edited folder
                    prefs.updateFolder(fid, data.getStringExtra("label"), data.getStringExtra("path"));
                }
                redrawFolderList();
                btnTest.setEnabled(true);
            }
        } else if ( resultCode == RESULT_CANCELED) {
            // Leaving the browser with Back gives no intent, and then there is nothing to report.
            if (requestCode == 6 && data != null) {
                String msg = data.getStringExtra("errorMsg");
                // An empty error message is replaced by the generic unexpected-error text.
                if (msg.isEmpty()) { msg = getString(R.string.msg_unexpected_error); }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    void getPermissions() {
        Log.d(TAG, "getPermissions() called");

        // When the permission is missing it is requested with request code 1; otherwise a granted
        // message is posted at once. Both routes reach RunValidateWithPerms through the handler.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.INTERNET}, 1);
        } else {
            // Permission has already been granted
            mStateHandler.sendMessage(mStateHandler.obtainMessage(StateHandlerStates.PermResult.ordinal(),1,0));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permission[], int[] grantResults) throws SecurityException {
        Log.d(TAG, "onRequestPermissionsResult() called with: requestCode = [" + requestCode + "], permission = [" + permission + "], grantResults = [" + grantResults + "]");
        // Only a first entry of PERMISSION_GRANTED counts as granted; an empty result array is
        // treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mStateHandler.sendMessage(mStateHandler.obtainMessage(StateHandlerStates.PermResult.ordinal(),1,0));
        } else {
            mStateHandler.sendMessage(mStateHandler.obtainMessage(StateHandlerStates.PermResult.ordinal(),0,0));
        }
    }

    public void RunValidateWithPerms(int permState) {
        Log.d(TAG, "RunValidateWithPerms() called with: permState = [" + permState + "]");
        // A result other than AS_VALIDATING arrives at once and no callback follows, so it is
        // handled here. AS_VALIDATING waits for SetupPreferences to call validateResult.
        if (permState == 1) {
            // A state other than AS_VALIDATING comes at once, and no callback follows.
            SetupPreferences.AccountState state = prefs.validate(this);
            if (state != SetupPreferences.AccountState.AS_VALIDATING) validateResult(state);
        } else {
            // Without the permission, setup cannot go on: a toast explains why and the activity
            // finishes with RESULT_CANCELED.
            Toast.makeText(this, R.string.msg_missing_permission, Toast.LENGTH_LONG).show();
            dontSave = true;
            this.setResult(Activity.RESULT_CANCELED, new Intent(getString(R.string.intent_setup_result)));
            finish();
        }
    }

    @Override
    public void validateResult(SetupPreferences.AccountState accRc) {
        Log.d(TAG, "validateResult: " + accRc.toString());
        // Every result enables the button again: after a success it confirms, after a failure it
        // tests again.
        btnTest.setEnabled(true);
        switch (accRc) {
            // A successful test makes the button a confirm button.
            case AS_OK:
                btnTest.setText(R.string.ok);
                btnTestOk = true;
                dontSave = false;
                Toast.makeText(this, R.string.msg_auth_ok, Toast.LENGTH_LONG).show();
                break;
            case AS_NO_SERVER:
                Toast.makeText(this, R.string.msg_no_server, Toast.LENGTH_LONG).show();
                break;
            case AS_NO_USER:
                Toast.makeText(this, R.string.msg_no_user, Toast.LENGTH_LONG).show();
                break;
            case AS_NO_PASS:
                Toast.makeText(this, R.string.msg_no_password, Toast.LENGTH_LONG).show();
                break;
            case AS_NETWORK:
                Toast.makeText(this, R.string.msg_no_network, Toast.LENGTH_LONG).show();
                break;
            case AS_CANCELLED:
                Toast.makeText(this, R.string.msg_cancelled, Toast.LENGTH_LONG).show();
                break;
            case AS_AUTH_ERROR:
                Toast.makeText(this, R.string.msg_wrong_login, Toast.LENGTH_LONG).show();
                break;
            case AS_UNEXPECTED_ERROR:
                Toast.makeText(this, R.string.msg_unexpected_error, Toast.LENGTH_LONG).show();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed() [ state: " + prefs.isInitialized() + " ]");
        Intent i = new Intent(getString(R.string.intent_setup_result));
        // Uses the same result rule as the confirm button, but does not commit here; the onPause
        // that follows does.
        if ( prefs.isInitialized() ) {
            this.setResult(RESULT_OK,       i);
        } else {
            this.setResult(RESULT_CANCELED, i);
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause() [ state: " + prefs.isInitialized() + " ]");
        // Commits on every pause, so values already passed to the preferences persist even when
        // the activity is left through Back or is stopped by the system.
        prefs.commit();
        super.onPause();
    }

}
