/*
 * Collects a passenger's finger signature on a drawing view that fills the flSignaturePad frame,
 * and labels and speaks its texts from APP_LANGUAGE_CONTEXT. The static captureSignatureActivity
 * points at the open screen from onCreate until done or onDestroy clears it, so other code can
 * tell whether a signature screen is up. Done logs whether anything was drawn and finishes, then
 * asks MainActivity's payment fragment for the receipt only once PAID_AMOUNT has reached
 * TOTAL_FARE.
 */
package ralleren.bsd.backseat.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

/**
 * The passenger signs after a card payment. Done closes the screen and, once the fare is paid,
 * opens the receipt.
 */
public class CaptureSignature extends AppCompatActivity {
    /**
     * Non-null only while a signature screen is open: set in onCreate after the layout is
     * inflated, and cleared in done and onDestroy.
     */
    public static CaptureSignature captureSignatureActivity;
    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_capture_signature);
            captureSignatureActivity = this;
            BackSeatStatus.statusMsg = "Signature screen";
            signatureView = new SignatureView(this);
            ((FrameLayout) findViewById(R.id.flSignaturePad)).addView(signatureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            TextView tvSignatureTitle = findViewById(R.id.tvSignatureTitle);
            Button btnClear = findViewById(R.id.btnClearSignature);
            Button btnDone = findViewById(R.id.btnDoneSignature);
            // Labels come from APP_LANGUAGE_CONTEXT rather than this activity's resources, so they
            // follow the language saved in the app, not the device locale.
            tvSignatureTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_signature_title));
            btnClear.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_clear));
            btnDone.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_done));
            StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_signature_title));
            btnClear.setOnClickListener(v -> signatureView.clear());
            btnDone.setOnClickListener(v -> done());
        } catch (Exception e) {
            String err = "[Exception in CaptureSignature:onCreate] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CaptureSignature", err + "\n");
        }
    }

    private void done() {
        try {
            // The log names the trip's confirmation number, or "-1" with no trip, and whether the
            // pad was left empty; done reads nothing from the drawing beyond isEmpty.
            StaticFunctions.WriteinLogFile("SwiperTransactions", "Signature " + (signatureView.isEmpty() ? "left empty" : "captured") + " for " + (StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1") + "\n");
            // Cleared first: showPaymentReceipt opens the receipt only while no signature screen is
            // open.
            captureSignatureActivity = null;
            finish();
            // Example: with TOTAL_FARE 25.00 and PAID_AMOUNT 25.00 the receipt opens; after a
            // partial payment of 10.00 the pad only closes. A destroyed MainActivity also skips
            // the receipt.
            if (StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE && MainActivity.getInstance() != null) {
                MainActivity.getInstance().tripPaymentFragment.showPaymentReceipt(StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1", "");
            }
        } catch (Exception e) {
            String err = "[Exception in CaptureSignature:done] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CaptureSignature", err + "\n");
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only when it still points at this instance, so a newer signature screen created
        // before this one is destroyed keeps its reference.
        if (captureSignatureActivity == this) {
            captureSignatureActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Draws the finger's strokes as one path.
     */
    private static class SignatureView extends View {
        /**
         * Every stroke goes into this one path; each touch-down starts a new sub-path with moveTo,
         * so lifting the finger leaves a gap instead of joining the strokes.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignatureView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(6f);
        }

        boolean isEmpty() {
            return path.isEmpty();
        }

        /**
         * reset drops every stroke, and invalidate makes onDraw repaint the now blank view.
         */
        void clear() {
            path.reset();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // getAction is compared unmasked, so a second finger's events match neither branch and
            // only cause a repaint; ACTION_UP adds the stroke's last segment.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true claims the gesture, so the MOVE and UP events keep arriving after
            // DOWN.
            return true;
        }
    }
}
