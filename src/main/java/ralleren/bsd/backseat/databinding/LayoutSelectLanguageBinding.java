/*
 * Typed references to the language panel's radio group and its English and Spanish buttons, all
 * found under the panel's RelativeLayout root.
 */
package ralleren.bsd.backseat.databinding;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import ralleren.bsd.backseat.R;

/**
 * Written by hand as view binding would generate it from res/layout/layout_select_language.xml
 * (view binding is not available to this build).
 */
public final class LayoutSelectLanguageBinding {
    private final RelativeLayout rootView;
    public final RadioGroup radioGroupLanguage;
    public final RadioButton rbEnglish;
    public final RadioButton rbSpanish;
    /**
     * The same object as rootView, because the panel's root itself carries the id
     * rlChangeLanguage.
     */
    public final RelativeLayout rlChangeLanguage;

    private LayoutSelectLanguageBinding(RelativeLayout rootView, RadioGroup radioGroupLanguage, RadioButton rbEnglish,
                                        RadioButton rbSpanish, RelativeLayout rlChangeLanguage) {
        this.rootView = rootView;
        this.radioGroupLanguage = radioGroupLanguage;
        this.rbEnglish = rbEnglish;
        this.rbSpanish = rbSpanish;
        this.rlChangeLanguage = rlChangeLanguage;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static LayoutSelectLanguageBinding bind(View rootView) {
        // Throws ClassCastException when the view passed in is not a RelativeLayout.
        RelativeLayout root = (RelativeLayout) rootView;
        return new LayoutSelectLanguageBinding(root,
                FragmentTripdetailBinding.requireView(rootView, R.id.radioGroupLanguage),
                FragmentTripdetailBinding.requireView(rootView, R.id.rbEnglish),
                FragmentTripdetailBinding.requireView(rootView, R.id.rbSpanish),
                root);
    }
}
