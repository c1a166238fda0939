/*
 * Finds its labels and fields when the view is created and fills them on every onResume through
 * updateAppLanguage. The driver, vehicle and company shown are therefore reread from saved data
 * each time the screen comes back. Labels come from APP_LANGUAGE_CONTEXT, the driver name and
 * picture from the stored heartbeat answer, and the vehicle number and company name from
 * AppSharedPreferences.
 */
package ralleren.bsd.backseat.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.HeartBeatInfo;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

/**
 * The driver (name and picture from the last heartbeat answer), the vehicle and the company.
 */
public class DriverInfoFragment extends Fragment {
    public static String TAG = "Driver Info Screen";
    private TextView tvDriverInfoTitle, tvDriverNameLbl, tvDriverName, tvVehicleLbl, tvVehicle, tvCompanyLbl, tvCompany;
    private ImageView ivDriverPicture;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_driver_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvDriverInfoTitle = view.findViewById(R.id.tvDriverInfoTitle);
        tvDriverNameLbl = view.findViewById(R.id.tvDriverNameLbl);
        tvDriverName = view.findViewById(R.id.tvDriverName);
        tvVehicleLbl = view.findViewById(R.id.tvVehicleLbl);
        tvVehicle = view.findViewById(R.id.tvVehicle);
        tvCompanyLbl = view.findViewById(R.id.tvCompanyLbl);
        tvCompany = view.findViewById(R.id.tvCompany);
        ivDriverPicture = view.findViewById(R.id.ivDriverPicture);
    }

    @Override
    public void onResume() {
        super.onResume();
        BackSeatStatus.statusMsg = "Driver Info Screen";
        // Filling the screen here rather than in onViewCreated means data saved while the screen
        // was hidden shows when it returns.
        updateAppLanguage();
    }

    /**
     * Relabels the screen and fills it again from the saved heartbeat answer and settings.
     */
    public void updateAppLanguage() {
        // Does nothing when the fragment is detached or before onViewCreated has run. tvDriverName
        // is checked because onViewCreated finds all the views together.
        if (getActivity() != null && tvDriverName != null) {
            try {
                tvDriverInfoTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_driver_info));
                tvDriverNameLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_driver));
                tvVehicleLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_vehicle));
                tvCompanyLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_company));
                HeartBeatInfo heartBeatInfo = AppSharedPreferences.getHeartBeatInfo(getActivity());
                // Without a saved heartbeat, the name and picture keep what they showed before,
                // while the vehicle and company are still refreshed.
                if (heartBeatInfo != null) {
                    tvDriverName.setText(heartBeatInfo.getDriverName());
                    // An empty picture link skips Glide, so the last image shown stays in place.
                    if (!heartBeatInfo.getDriverPicture().isEmpty()) {
                        // Glide follows this fragment's lifecycle. A failed load shows the
                        // fallback drawable, and the image is cached on disk.
                        Glide.with(this).load(heartBeatInfo.getDriverPicture()).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.ralleren).into(ivDriverPicture);
                    }
                }
                tvVehicle.setText(AppSharedPreferences.getVehicleNo(getActivity()));
                tvCompany.setText(AppSharedPreferences.getCompanyName(getActivity()));
            } catch (Exception e) {
                // A failure is only logged, and any field not yet set keeps its old text.
                String err = "[Exception in DriverInfoFragment:updateAppLanguage] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("DriverInfoFragment", err + "\n");
            }
        }
    }
}
