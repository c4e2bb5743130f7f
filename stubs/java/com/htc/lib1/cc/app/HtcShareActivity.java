// Stand-in for the phone maker's UI library class com.htc.lib1.cc.app.HtcShareActivity, which no
// registry serves: an activity that lists the apps able to take what its intent shares and hands
// the intent to the one picked. Its list is the ListView with the id android.R.id.list in the
// content view; a subclass may give its own layout in setContentView.
package com.htc.lib1.cc.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class HtcShareActivity extends Activity implements AdapterView.OnItemClickListener {

    private Intent m_ShareIntent;
    private final List<ResolveInfo> m_Targets = new ArrayList<ResolveInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_ShareIntent = new Intent(getIntent());
        m_ShareIntent.setComponent(null);

        // share targets, without this app
        PackageManager pm = getPackageManager();
        List<String> labels = new ArrayList<String>();
        for (ResolveInfo info : pm.queryIntentActivities(m_ShareIntent, 0)) {
            if (info.activityInfo == null || getPackageName().equals(info.activityInfo.packageName))
                continue;
            m_Targets.add(info);
            labels.add(String.valueOf(info.loadLabel(pm)));
        }

        setContentView(android.R.layout.list_content);
        ListView list = (ListView) findViewById(android.R.id.list);
        if (list != null) {
            list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
            list.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ActivityInfo target = m_Targets.get(position).activityInfo;
        Intent intent = new Intent(m_ShareIntent);
        intent.setComponent(new ComponentName(target.packageName, target.name));
        startActivity(intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }
}
