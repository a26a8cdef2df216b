package de.evvatro.blankmessages;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with Robolectric as its host: `mvn -B test -Dtest=StartApp`.
 * The first start shows onboarding, the next the dialog; each screen's texts are printed and its
 * picture saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BillingClient.catalogue.put("price_option_1", "1,99 €");
        BillingClient.catalogue.put("price_option_2", "3,99 €");
        BillingClient.catalogue.put("price_option_3", "7,99 €");
        // The second start sees the prefs that the first start left, so it gets the dialog, not
        // onboarding.
        show("onboarding", Robolectric.buildActivity(MainActivity.class).setup().get());
        show("dialog", Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static void show(String screen, MainActivity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A dialog draws in its own window, so its decor view replaces the activity's, and the
        // last DialogFragment wins.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                root = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
            }
        }
        System.out.println("== " + screen);
        print(root);
        // This needs the NATIVE graphics mode for real pixels, and createBitmap throws if the root
        // was never laid out and has zero size.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and PNG ignores the quality argument.
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + screen + ".png");
    }

    private static void print(View view) {
        // Hidden views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Checkable widgets are marked (x) or ( ) by their checked state, and empty texts are
            // not printed.
            String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") : "";
            System.out.println(mark + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
