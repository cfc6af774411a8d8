package de.ixderia.nextcloudshare;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives share intents, lists the shared items, lets the user pick one configured destination
 * folder, then queues the items in ShareItemQueueDB and hands off to UploadActivity. Setup must be
 * complete before the folder buttons and item list are built.
 */
public class ShareActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "ShareActivity";

    // request codes for started activities
    private static final int REQ_SETUP_REQD = 7;
    private static final int REQ_SETUP_FOLDERS = 8;
    private static final int REQ_UPLOAD_COMPLETED = 9;

    ShareRecyclerViewAdapter adapter;
    ContentResolver resolver;
    private ShareItemQueueDB siqDB;
    private SetupPreferences prefs;
    private String curFolder;

    private Button btnUpload;
    private Button btnCancel;
    private Button btnEditFolders;

    /**
     * Projection for content Uri queries; parseUri reads only "_display_name" and "_size" by name
     * from the result.
     */
    private String[] parseUriFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // create GUI
        setContentView(R.layout.activity_share);

        btnUpload = findViewById(R.id.btnUpload);
        btnCancel = findViewById(R.id.btnCancel);
        btnEditFolders = findViewById(R.id.btnShareEditFolder);
        btnUpload.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnEditFolders.setOnClickListener(this);

        // get resolver for parsing Uris
        resolver = this.getContentResolver();
        parseUriFields = new String[]{"_id", "_data", "_size", "_display_name", "mime_type", "date_modified", "description"};

        // setup recycler view
        ArrayList<ShareRecyclerViewAdapter.SharedItem> items = new ArrayList<>();
        // Placeholder row so the list is not empty before finishCreate runs; every handler clears
        // the list before adding real items, so it stays only when nothing usable was shared.
        items.add(new ShareRecyclerViewAdapter.SharedItem("(nichts)", 0, null));
        RecyclerView shareItems = findViewById(R.id.rvShareItems);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        shareItems.setLayoutManager(layoutManager);
        shareItems.addItemDecoration(new DividerItemDecoration(shareItems.getContext(), layoutManager.getOrientation()));
        adapter = new ShareRecyclerViewAdapter(this, items);
        shareItems.setAdapter(adapter);


        // Create item queue DB
        siqDB = new ShareItemQueueDB(this);

        // setup preferences for folders
        SharedPreferences sharedPrefs = getSharedPreferences("settings.xml", MODE_PRIVATE);
        prefs = new SetupPreferences(sharedPrefs, this);


        // check if preferences are set up, if not, start setup activity
        // onActivityResult will call finishcreate for further processing
        if (!prefs.isInitialized()) {
            Intent setupIntent = new Intent(this, SetupActivity.class);
            Log.d(TAG, String.format("startActivity(SetupActivity, requestCode = %x)", REQ_SETUP_REQD));
            startActivityForResult(setupIntent, REQ_SETUP_REQD);
        }
        // finish creating activity
        else {
            finishCreate();
        }
    }

    // complete creating activity after preferences are initialized
    private void finishCreate() {

        Log.d(TAG, "finishCreate()");

        // create the folder buttons according to saved preferences
        setupFoldersRadioGroup();


        // create counter label
        final TextView tvShareItemCount = findViewById(R.id.tvShareCount);

        // initialize item list
        List<ShareRecyclerViewAdapter.SharedItem> newShareItems = adapter.getItemList();


        // decide how to handle incoming intent
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A null type skips every handler and reaches the final toast, so type.startsWith is never
        // called on null.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent, newShareItems); // Handle text being sent
            } else if (type.startsWith("image/")) {
                handleSendImage(intent, newShareItems); // Handle single image being sent
            } else if (type.startsWith("video/")) {
                handleSendVideo(intent, newShareItems);
            } else {
                Toast.makeText(this, "Don't know how to share type '" + type + "'", Toast.LENGTH_SHORT).show();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent, newShareItems); // Handle multiple images being sent
            } else if (type.startsWith("video/")) {
                handleSendMultipleVideos(intent, newShareItems);
            } else {
                Toast.makeText(this, "Don't know how to share type '" + type + "'", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Don't know how to handle action '" + action + "' of type '" + type + "'", Toast.LENGTH_SHORT).show();
        }

        // show added items
        adapter.notifyDataSetChanged();

        // update current item counter
        tvShareItemCount.setText(String.valueOf(newShareItems.size()));

    }

    /**
     * Maps folder entries onto the five fixed radio buttons in the layout by child index. A folder
     * id of 5 or more, or a layout with fewer than five children, makes getChildAt return null and
     * throws here.
     */
    private void setupFoldersRadioGroup() {

        Log.d(TAG, "setupFoldersRadioGroup()");

        // Area containing the folder buttons
        RadioGroup destFolders = findViewById(R.id.radioGroup);

        // enable buttons according to content of menu
        for (SetupPreferences.FolderListItem folder : prefs.getFolderList()) {
            RadioButton btn = (RadioButton) destFolders.getChildAt(folder.getId());
            btn.setText(folder.getLabel());
            btn.setEnabled(true);
            btn.setVisibility(View.VISIBLE);
        }

        // disable (remaining) buttons
        for (int i = prefs.getNumFolder(); i < 5; i++) {
            RadioButton btn = (RadioButton) destFolders.getChildAt(i);
            btn.setText(getString(R.string.undef_dest_label));
            btn.setEnabled(false);
            btn.setVisibility(View.INVISIBLE);
        }

        // Clearing the selection and disabling upload means a stale curFolder cannot be used after
        // the folders are rebuilt.
        destFolders.clearCheck();
        destFolders.setOnCheckedChangeListener(this);
        btnUpload.setEnabled(false);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    void handleSendText(Intent intent, List<ShareRecyclerViewAdapter.SharedItem> newShareItems) {
        Log.d(TAG, "handleSendText() called with: intent = [" + intent + "], newShareItems = [" + newShareItems + "]");

        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            newShareItems.clear();
            // For text the display size is the character count, not a byte count.
            newShareItems.add(new ShareRecyclerViewAdapter.SharedItem(sharedText, sharedText.length(), null));
        }
    }

    void handleSendImage(Intent intent, List<ShareRecyclerViewAdapter.SharedItem> newShareItems) {
        Log.d(TAG, "handleSendImage() called with: intent = [" + intent + "], newShareItems = [" + newShareItems + "]");

        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            ShareRecyclerViewAdapter.SharedItem newItem = parseUri(imageUri);
            // parseUri gives null when the query yields no row, and such an item is left out.
            newShareItems.clear();
            if (newItem != null) newShareItems.add(newItem);
        }
    }

    void handleSendMultipleImages(Intent intent, List<ShareRecyclerViewAdapter.SharedItem> newShareItems) {
        Log.d(TAG, "handleSendMultipleImages() called with: intent = [" + intent + "], newShareItems = [" + newShareItems + "]");

        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            newShareItems.clear();

            for (int i = 0; i < imageUris.size(); i++) {
                ShareRecyclerViewAdapter.SharedItem newItem = parseUri(imageUris.get(i));
                if (newItem != null) newShareItems.add(newItem);
            }
        }
    }

    void handleSendVideo(Intent intent, List<ShareRecyclerViewAdapter.SharedItem> newShareItems) {
        Log.d(TAG, "handleSendVideo() called with: intent = [" + intent + "], newShareItems = [" + newShareItems + "]");

        // Videos arrive the same way, as a single EXTRA_STREAM Uri, so the image path is reused.
        handleSendImage(intent, newShareItems);
    }

    void handleSendMultipleVideos(Intent intent, List<ShareRecyclerViewAdapter.SharedItem> newShareItems) {
        Log.d(TAG, "handleSendMultipleVideos() called with: intent = [" + intent + "], newShareItems = [" + newShareItems + "]");
        handleSendMultipleImages(intent, newShareItems);

    }

    /**
     * Queries the provider for display name and size and returns null if the cursor is null or has
     * no rows. The cursor is always closed.
     */
    ShareRecyclerViewAdapter.SharedItem parseUri(Uri uri) {

        ShareRecyclerViewAdapter.SharedItem newItem = null;
        Cursor returnCursor = resolver.query(uri, parseUriFields, null, null, null, null);

        if (returnCursor != null) {

            try {
                if (returnCursor.moveToFirst()) {

                    // Note it's called "Display Name".  This is
                    // provider-specific, and might not necessarily be the file name.
                    String name = returnCursor.getString(returnCursor.getColumnIndex("_display_name"));
                    Log.i(TAG, "Display Name: " + name);

                    int sizeIndex = returnCursor.getColumnIndex("_size");
                    // If the size is unknown, the value stored is null.  But since an
                    // int can't be null in Java, the behavior is implementation-specific,
                    // which is just a fancy term for "unpredictable".  So as
                    // a rule, check if it's null before assigning to an int.  This will
                    // happen often:  The storage API allows for remote files, whose
                    // size might not be locally known.
                    String size;
                    int sizeInt = 0;
                    if (!returnCursor.isNull(sizeIndex)) {
                        // Technically the column stores an int, but cursor.getString()
                        // will do the conversion automatically.
                        size = returnCursor.getString(sizeIndex);
                        // getInt truncates sizes above Integer.MAX_VALUE (about 2 GB), while the
                        // string keeps the full value for display.
                        sizeInt = returnCursor.getInt(sizeIndex);
                    } else {
                        size = getString(R.string.unknown);
                    }
                    Log.i(TAG, "Size: " + size);

                    // acquire permanent access to document
                    try {
                        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException se) {
                        Log.e(TAG, se.toString());
                    }

                    // create new item for display
                    newItem = new ShareRecyclerViewAdapter.SharedItem(name, size, sizeInt, uri);
                }
            } finally {
                returnCursor.close();
            }
        }

        return newItem;
    }


    @Override
    public void onClick(View v) {

        Log.d(TAG, "onClick() called with: v = [" + v + "]");

        // Items are written to the queue before the list is cleared. Upload is enabled only once
        // curFolder is non-null, so dest is set here.
        if (v.getId() == R.id.btnUpload) {

            // add all items in recyclerview to db, then clear items in recyclerview
            for (ShareRecyclerViewAdapter.SharedItem item : adapter.getItemList()) {
                if (item.getUri() != null) siqDB.addItem(item, curFolder);
            }
            adapter.clearItems();

            // start activity to upload items
            Log.d(TAG, "onClick() : starting UploadActivity");
            Intent upload = new Intent(this, UploadActivity.class);
            Log.d(TAG, String.format("startActivity(UploadActivity, requestCode = %x)", REQ_UPLOAD_COMPLETED));
            startActivityForResult(upload, REQ_UPLOAD_COMPLETED);
        }

        if (v.getId() == R.id.btnShareEditFolder) {
            Intent editFolders = new Intent(this, SetupActivity.class);
            Log.d(TAG, String.format("startActivity(SetupActivity, requestCode = %x)", REQ_SETUP_FOLDERS));
            startActivityForResult(editFolders, REQ_SETUP_FOLDERS);
        }

        if (v.getId() == R.id.btnCancel) {
            // The result intent is built with the R.string.intent_setup_result action, which the
            // caller may check.
            Intent data = new Intent(getString(R.string.intent_setup_result));
            setResult(RESULT_CANCELED, data);
            finish();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        Log.d(TAG, "onCheckedChanged()");
        // A checkedId of -1 comes from clearCheck, and then no folder is selected.
        if (checkedId != -1) {

            // Resolves the checked view id back to its folder path through the same
            // id-to-child-index mapping that setupFoldersRadioGroup uses.
            curFolder = null;
            for (SetupPreferences.FolderListItem folder : prefs.getFolderList()) {
                RadioButton tempButton = (RadioButton) group.getChildAt(folder.getId());
                if (tempButton.getId() == checkedId) {
                    curFolder = folder.getPath();
                    break;
                }
            }

            if (curFolder != null) {
                btnUpload.setEnabled(true);
            }
        } else {
            btnUpload.setEnabled(false);
            curFolder = null;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, String.format("onActivityResult(requestCode = %x, resultCode = %x, ...)", requestCode, resultCode));

        // upload was completed, either complete or cancelled
        if (requestCode == REQ_UPLOAD_COMPLETED) {
            // The upload result is forwarded unchanged, so the sharing app sees the same outcome
            // as UploadActivity.
            setResult(resultCode);
            finish();
        }
        // setup is required but not yet configured, result of setup needs processing here
        else if (requestCode == REQ_SETUP_REQD) {

            // if setup was successful, call finishcreate for further processing
            if (resultCode == RESULT_OK) {

                // reinitialize preferences because they were changed by setup
                SharedPreferences sharedPrefs = getSharedPreferences("settings.xml", MODE_PRIVATE);
                prefs = new SetupPreferences(sharedPrefs, this);

                finishCreate();
            }
            // configuration cancelled -> cancel entire operation
            else {
                Toast.makeText(this, R.string.not_configured, Toast.LENGTH_LONG).show();
                Intent result = new Intent();
                result.putExtra("errorMsg", "Not configured");
                setResult(RESULT_CANCELED, result);
                finish();
            }
        }
        // setup was only used to edit folders, refresh buttons
        else if (requestCode == REQ_SETUP_FOLDERS) {
            if (resultCode == RESULT_OK) {

                // reinitialize preferences because they were changed by setup
                SharedPreferences sharedPrefs = getSharedPreferences("settings.xml", MODE_PRIVATE);
                prefs = new SetupPreferences(sharedPrefs, this);

                setupFoldersRadioGroup();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
