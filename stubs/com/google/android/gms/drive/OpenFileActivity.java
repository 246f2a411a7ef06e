// Local stand-in for the Google Play Services Drive client: the open-file picker. It lists the
// folder's files of the given mime types by name; choosing one returns RESULT_OK with its DriveId
// under "response_drive_id", going back returns RESULT_CANCELED.
package com.google.android.gms.drive;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OpenFileActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> types = Arrays.asList(getIntent().getStringArrayExtra("mime_types"));
        ArrayList<String> names = new ArrayList<String>();
        for (String name : DriveApi.folder(this).list()) {
            if (types.contains(URLConnection.guessContentTypeFromName(name))) names.add(name);
        }
        Collections.sort(names);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("response_drive_id",
                new DriveId((String) list.getItemAtPosition(position))));
        finish();
    }
}
