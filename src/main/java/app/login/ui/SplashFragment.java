/*
 * Shows a fixed splash layout with no logic; attachToRoot is false because the fragment manager
 * adds the returned view to the container.
 */
package app.login.ui;

import androidx.fragment.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.velteza.wps.R;

public class SplashFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_splash_screen_fragment, container, false);
    }
}
