package ralleren.bsd.backseat;

import android.app.Application;

import ralleren.bsd.backseat.classes.SquareReader;

/**
 * The application class. It holds the Square reader, which MainActivity creates when the
 * SDSwiperType setting picks Square.
 */
public class Backseat extends Application {
    public static SquareReader squareSdk;
}
