/*
 * Holds typed references to the trip detail layout's views, found once at bind time so callers
 * read fields instead of calling findViewById. inflate always inflates without attaching, adds the
 * root itself when asked, and then hands the root to bind. bind casts the root to ScrollView and
 * finds each id through requireView, which throws on the first missing view and names it by
 * resource name. The language panel is bound by passing its root view to
 * LayoutSelectLanguageBinding.bind, which reuses the same requireView.
 */
package ralleren.bsd.backseat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ralleren.bsd.backseat.R;

/**
 * Written by hand as view binding would generate it from res/layout/fragment_tripdetail.xml
 * (view binding is not available to this build). The included language panel has no include id
 * (its root keeps the id rlChangeLanguage, an anchor the code lays out against), so
 * selectLanguages is bound from that root.
 */
public final class FragmentTripdetailBinding {
    /**
     * This is the layout's root. bind throws ClassCastException if the inflated root is not a
     * ScrollView.
     */
    private final ScrollView rootView;
    public final Button btnCheckCardBalance;
    public final Button btnEmailText;
    public final Button btnSeeMore;
    public final Button btnShareLocation;
    public final ImageView ivDriverSnap;
    public final ImageView ivLanguageConverter;
    public final ImageView ivQRC;
    public final LinearLayout llClickToPay;
    public final RelativeLayout paymentRelative;
    public final RelativeLayout rlTripDetailDriverLayout;
    public final RelativeLayout rltripSummary;
    /**
     * Bound from the rlChangeLanguage view itself, so selectLanguages.getRoot() and
     * selectLanguages.rlChangeLanguage are the same object.
     */
    public final LayoutSelectLanguageBinding selectLanguages;
    public final TextView tvPayCashAmount;
    public final TextView tvPayCreditAmount;
    public final TextView tvTripDetailAmountPaidLbl;
    public final TextView tvTripDetailAmountPaidValue;
    public final TextView tvTripDetailBalDueLbl;
    public final TextView tvTripDetailBalDueValue;
    public final TextView tvTripDetailDriverName;
    public final TextView tvTripDetailExtrasLbl;
    public final TextView tvTripDetailExtrasValue;
    public final TextView tvTripDetailFareLbl;
    public final TextView tvTripDetailFareValue;
    public final TextView tvTripDetailInquiryResponse;
    public final TextView tvTripDetailMinFlatFareLbl;
    public final TextView tvTripDetailMinFlatFareValue;
    public final TextView tvTripDetailTipLbl;
    public final TextView tvTripDetailTipValue;
    public final TextView tvTripDetailTotalLbl;
    public final TextView tvTripDetailTotalValue;
    public final TextView tvTripSummaryLbl;

    /**
     * The constructor is private, so instances come only from bind, directly or through inflate.
     * Many parameters share a type, so the argument order in bind must match this list exactly:
     * two swapped TextViews would compile but wire the wrong fields.
     */
    private FragmentTripdetailBinding(ScrollView rootView, Button btnCheckCardBalance, Button btnEmailText,
            Button btnSeeMore, Button btnShareLocation, ImageView ivDriverSnap,
            ImageView ivLanguageConverter, ImageView ivQRC, LinearLayout llClickToPay,
            RelativeLayout paymentRelative, RelativeLayout rlTripDetailDriverLayout,
            RelativeLayout rltripSummary, LayoutSelectLanguageBinding selectLanguages,
            TextView tvPayCashAmount, TextView tvPayCreditAmount, TextView tvTripDetailAmountPaidLbl,
            TextView tvTripDetailAmountPaidValue, TextView tvTripDetailBalDueLbl,
            TextView tvTripDetailBalDueValue, TextView tvTripDetailDriverName,
            TextView tvTripDetailExtrasLbl, TextView tvTripDetailExtrasValue, TextView tvTripDetailFareLbl,
            TextView tvTripDetailFareValue, TextView tvTripDetailInquiryResponse,
            TextView tvTripDetailMinFlatFareLbl, TextView tvTripDetailMinFlatFareValue,
            TextView tvTripDetailTipLbl, TextView tvTripDetailTipValue, TextView tvTripDetailTotalLbl,
            TextView tvTripDetailTotalValue, TextView tvTripSummaryLbl) {
        this.rootView = rootView;
        this.btnCheckCardBalance = btnCheckCardBalance;
        this.btnEmailText = btnEmailText;
        this.btnSeeMore = btnSeeMore;
        this.btnShareLocation = btnShareLocation;
        this.ivDriverSnap = ivDriverSnap;
        this.ivLanguageConverter = ivLanguageConverter;
        this.ivQRC = ivQRC;
        this.llClickToPay = llClickToPay;
        this.paymentRelative = paymentRelative;
        this.rlTripDetailDriverLayout = rlTripDetailDriverLayout;
        this.rltripSummary = rltripSummary;
        this.selectLanguages = selectLanguages;
        this.tvPayCashAmount = tvPayCashAmount;
        this.tvPayCreditAmount = tvPayCreditAmount;
        this.tvTripDetailAmountPaidLbl = tvTripDetailAmountPaidLbl;
        this.tvTripDetailAmountPaidValue = tvTripDetailAmountPaidValue;
        this.tvTripDetailBalDueLbl = tvTripDetailBalDueLbl;
        this.tvTripDetailBalDueValue = tvTripDetailBalDueValue;
        this.tvTripDetailDriverName = tvTripDetailDriverName;
        this.tvTripDetailExtrasLbl = tvTripDetailExtrasLbl;
        this.tvTripDetailExtrasValue = tvTripDetailExtrasValue;
        this.tvTripDetailFareLbl = tvTripDetailFareLbl;
        this.tvTripDetailFareValue = tvTripDetailFareValue;
        this.tvTripDetailInquiryResponse = tvTripDetailInquiryResponse;
        this.tvTripDetailMinFlatFareLbl = tvTripDetailMinFlatFareLbl;
        this.tvTripDetailMinFlatFareValue = tvTripDetailMinFlatFareValue;
        this.tvTripDetailTipLbl = tvTripDetailTipLbl;
        this.tvTripDetailTipValue = tvTripDetailTipValue;
        this.tvTripDetailTotalLbl = tvTripDetailTotalLbl;
        this.tvTripDetailTotalValue = tvTripDetailTotalValue;
        this.tvTripSummaryLbl = tvTripSummaryLbl;
    }

    /**
     * The ScrollView that contains every view bound here.
     */
    public ScrollView getRoot() {
        return rootView;
    }

    public static FragmentTripdetailBinding inflate(LayoutInflater inflater) {
        // With no parent, the layout_ attributes on the XML root are not resolved against any
        // container.
        return inflate(inflater, null, false);
    }

    public static FragmentTripdetailBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so that inflate returns the layout root itself rather than the
        // parent. When asked, the root is added to the parent by hand below.
        View root = inflater.inflate(R.layout.fragment_tripdetail, parent, false);
        if (attachToParent) {
            // Passing attachToParent true with a null parent throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentTripdetailBinding bind(View rootView) {
        // Lookups run in argument order, so the first missing id in this list is the one reported.
        return new FragmentTripdetailBinding((ScrollView) rootView,
                requireView(rootView, R.id.btn_check_card_balance),
                requireView(rootView, R.id.btn_email_text),
                requireView(rootView, R.id.btnSeeMore),
                requireView(rootView, R.id.btn_share_location),
                requireView(rootView, R.id.iv_driver_snap),
                requireView(rootView, R.id.ivLanguageConverter),
                requireView(rootView, R.id.ivQRC),
                requireView(rootView, R.id.llClickToPay),
                requireView(rootView, R.id.paymentRelative),
                requireView(rootView, R.id.rlTripDetailDriverLayout),
                requireView(rootView, R.id.rltripSummary),
                LayoutSelectLanguageBinding.bind(requireView(rootView, R.id.rlChangeLanguage)),
                requireView(rootView, R.id.tvPayCashAmount),
                requireView(rootView, R.id.tvPayCreditAmount),
                requireView(rootView, R.id.tvTripDetailAmountPaidLbl),
                requireView(rootView, R.id.tvTripDetailAmountPaidValue),
                requireView(rootView, R.id.tvTripDetailBalDueLbl),
                requireView(rootView, R.id.tvTripDetailBalDueValue),
                requireView(rootView, R.id.tvTripDetailDriverName),
                requireView(rootView, R.id.tvTripDetailExtrasLbl),
                requireView(rootView, R.id.tvTripDetailExtrasValue),
                requireView(rootView, R.id.tvTripDetailFareLbl),
                requireView(rootView, R.id.tvTripDetailFareValue),
                requireView(rootView, R.id.tvTripDetailInquiryResponse),
                requireView(rootView, R.id.tvTripDetailMinFlatFareLbl),
                requireView(rootView, R.id.tvTripDetailMinFlatFareValue),
                requireView(rootView, R.id.tvTripDetailTipLbl),
                requireView(rootView, R.id.tvTripDetailTipValue),
                requireView(rootView, R.id.tvTripDetailTotalLbl),
                requireView(rootView, R.id.tvTripDetailTotalValue),
                requireView(rootView, R.id.tvTripSummaryLbl));
    }

    /**
     * The view with the id under rootView; a missing one is reported by its resource name.
     */
    static <T extends View> T requireView(View rootView, int id) {
        // findViewById searches rootView and all its descendants. T is only checked where the
        // result is used, so a view of a different class from the field's type throws
        // ClassCastException in bind, not here.
        T view = rootView.findViewById(id);
        if (view == null) {
            // getResourceName gives the full name in the form package:id/name, which makes the
            // missing view easy to find in the layout.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
