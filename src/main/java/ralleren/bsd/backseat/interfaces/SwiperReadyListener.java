package ralleren.bsd.backseat.interfaces;

/**
 * Told when the card reader becomes ready for payments or stops being ready.
 */
public interface SwiperReadyListener {
    void onSwiperReadyChanged(boolean ready);
}
