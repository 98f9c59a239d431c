/*
 * A tab page listing app names from one string array. A tap looks up the same position in a
 * second, parallel array of package names and opens the store page for that package.
 */
package telcel.net;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The operator's recommended apps. A tap opens the app's page in the store.
 */
public class ActivityTabRecommendedApps extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_recommended_apps, container, false);
		ListView list = (ListView) view.findViewById(R.id.listrecommendedapps);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.recommended_apps_names)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The two arrays must share order and length, because the tapped position indexes
				// the package array directly.
				String packageName = getResources().getStringArray(R.array.recommended_apps_packages)[position];
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
				// NEW_TASK opens the store in its own task rather than on top of this activity's
				// task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		return view;
	}
}
