/*
 * Base fragment whose HideView and refreshView hooks do nothing unless a subclass overrides them.
 */
package telcel.net;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void HideView() {
		
	}
	
	public void refreshView() {
		
	}

}
