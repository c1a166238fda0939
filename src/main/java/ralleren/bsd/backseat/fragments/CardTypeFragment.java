/*
 * Shows a grid of the payment icons held by the home fragment and turns a tap into a prepaid
 * balance read. A tap sets the shared request flags in StaticDeclarations, records the icon link
 * and status text, then asks MainActivity for decrypted track data under the card's name. The
 * close button cancels a swipe still in progress, shows the trip detail screen's card balance
 * button again and returns home. onResume and onPause keep isCardFragmentVisible and the status
 * text current in static fields.
 */
package ralleren.bsd.backseat.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.PaymentIcons;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

/**
 * The card types of a balance inquiry: the payment-type icons from the back office. A tap reads
 * that prepaid card on the reader; ivClose goes back home.
 */
public class CardTypeFragment extends Fragment {
    public static String TAG = "Card Type Screen";
    /**
     * True only between onResume and onPause.
     */
    public static boolean isCardFragmentVisible = false;
    public ImageView ivClose;
    private TextView tvCardTypeTitle;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card_type, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            ivClose = view.findViewById(R.id.ivClose);
            tvCardTypeTitle = view.findViewById(R.id.tvCardTypeTitle);
            GridView gvCardTypes = view.findViewById(R.id.gvCardTypes);
            // The adapter reads the home fragment's own list. If MainActivity or its home fragment
            // is null, the exception skips all remaining setup, including the listeners and the
            // title, and is only logged.
            final ArrayList<PaymentIcons> icons = MainActivity.getInstance().homeFragment.paymentIconInfoList;
            gvCardTypes.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return icons.size();
                }

                @Override
                public Object getItem(int position) {
                    return icons.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled cell is reused as is. The layout built below always puts the
                    // image at child 0 and the name at child 1, and the lines after the if rely on
                    // that.
                    LinearLayout item = (LinearLayout) convertView;
                    if (item == null) {
                        item = new LinearLayout(parent.getContext());
                        item.setOrientation(LinearLayout.VERTICAL);
                        // These are 8 raw pixels, not dp.
                        item.setPadding(8, 8, 8, 8);
                        ImageView icon = new ImageView(parent.getContext());
                        // Full cell width and 96 dp tall, for example 288 px at density 3.0.
                        icon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (96 * parent.getResources().getDisplayMetrics().density)));
                        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        TextView name = new TextView(parent.getContext());
                        name.setTextColor(0xFFFFFFFF);
                        name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        item.addView(icon);
                        item.addView(name);
                    }
                    PaymentIcons paymentIcon = icons.get(position);
                    // Glide follows this fragment's lifecycle, and into() cancels any earlier load
                    // on a recycled image view, so a reused cell does not end up with the previous
                    // icon. A failed load shows the fallback drawable, and ALL caches both the
                    // source and the decoded image on disk.
                    Glide.with(CardTypeFragment.this).load(paymentIcon.getIconLink()).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.ralleren).into((ImageView) item.getChildAt(0));
                    ((TextView) item.getChildAt(1)).setText(paymentIcon.getIconName());
                    return item;
                }
            });
            gvCardTypes.setOnItemClickListener((parent, itemView, position, id) -> {
                try {
                    PaymentIcons paymentIcon = icons.get(position);
                    // The chosen card's icon is the one the payment screen shows for a prepaid
                    // sale with this card.
                    StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK = paymentIcon.getIconLink();
                    // The two request flags are set as a pair, credit off and prepaid on, before
                    // the read is started.
                    StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                    StaticDeclarations.IS_PREPAID_CARD_REQUEST = true;
                    StaticDeclarations.isSessionRenewed = false;
                    // For example, an icon named "Gift" gives the status "Gift balance inquiry".
                    BackSeatStatus.statusMsg = paymentIcon.getIconName() + " balance inquiry";
                    StaticFunctions.WriteinLogFile("PaymentType", "CardTypeFragment:" + paymentIcon.getIconName() + "\n");
                    ((MainActivity) requireActivity()).decryptedTrackDataRequest(paymentIcon.getIconName());
                } catch (Exception e) {
                    // Any failure, including requireActivity on a detached fragment, is only
                    // logged, and the read is not started.
                    String err = "[Exception in CardTypeFragment:onItemClick] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("CardTypeFragment", err + "\n");
                }
            });
            ivClose.setOnClickListener(v -> {
                try {
                    // A swipe still running is cancelled through MainActivity first. Then the trip
                    // detail screen's card balance button is made visible again, and the home
                    // screen is shown.
                    if (StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                        ((MainActivity) requireActivity()).cancelCreditCardInprogressTransaction();
                    }
                    ((MainActivity) requireActivity()).tripdetailFragment.binding.btnCheckCardBalance.setVisibility(View.VISIBLE);
                    ((MainActivity) requireActivity()).showFragment(HomeFragment.TAG);
                } catch (Exception e) {
                    String err = "[Exception in CardTypeFragment:ivClose] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("CardTypeFragment", err + "\n");
                }
            });
            // Sets the title once the views exist. The method is public and can be called again
            // later, and it does nothing while the title view is null.
            updateAppLanguage();
        } catch (Exception e) {
            String err = "[Exception in CardTypeFragment:onViewCreated] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", err + "\n");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isCardFragmentVisible = true;
        // Sets the status text each time the screen returns. A tap on a card replaces it with that
        // card's inquiry text.
        BackSeatStatus.statusMsg = "Card Type Screen";
    }

    @Override
    public void onPause() {
        super.onPause();
        isCardFragmentVisible = false;
    }

    public void updateAppLanguage() {
        if (tvCardTypeTitle != null) {
            // The text comes from APP_LANGUAGE_CONTEXT's resources rather than the fragment's, so
            // it follows the locale that context holds.
            tvCardTypeTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_select_card_type));
        }
    }
}
