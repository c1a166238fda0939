/*
 * Inflates the navigation layout and sets its title from the string resources of
 * StaticDeclarations.APP_LANGUAGE_CONTEXT. Each onCreateView stores the instance in the public
 * static navigationFragment, so code outside the class can reach the live screen and call
 * updateAppLanguage when the language changes.
 */
package ralleren.bsd.backseat.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.common.StaticDeclarations;

/**
 * The navigation screen, as far as the trip panel's language switch reaches it.
 */
public class NavigationFragment extends Fragment {
    public static String TAG = "Navigation Screen";
    public static NavigationFragment navigationFragment;
    private TextView tvNavigationTitle;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        navigationFragment = this;
        return inflater.inflate(R.layout.fragment_navigation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvNavigationTitle = view.findViewById(R.id.tvNavigationTitle);
        updateAppLanguage();
    }

    public void updateAppLanguage() {
        // The title view exists only after onViewCreated, so an earlier call does nothing;
        // onViewCreated calls this again once the view is found.
        if (tvNavigationTitle != null) {
            tvNavigationTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_navigation));
        }
    }
}
