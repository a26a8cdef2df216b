package de.evvatro.blankmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import de.evvatro.blankmessages.onboarding.LandingpageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LandingpageTest {
    /**
     * The stub store is static, so without this reset one test's purchases, catalogue and
     * flowResponse would carry into the next.
     */
    @Before
    public void listProducts() {
        BillingClient.resetStore();
        BillingClient.catalogue.put(LandingpageFragment.priceOption1SKU, "1,99 €");
        BillingClient.catalogue.put(LandingpageFragment.priceOption2SKU, "3,99 €");
        BillingClient.catalogue.put(LandingpageFragment.priceOption3SKU, "7,99 €");
    }

    @Test
    public void firstStartShowsTheCataloguePricesAndTheCheckedOptionsDescription() {
        View page = page(start());
        assertEquals("1,99 €", text(page, R.id.price_option1));
        assertEquals("3,99 €", text(page, R.id.price_option2));
        assertEquals("7,99 €", text(page, R.id.price_option3));
        // The description is the checked option's price, " - ", then its text, and option 1 starts
        // checked.
        assertEquals("1,99 € - " + string(R.string.price_description1), text(page, R.id.price_description));

        page.findViewById(R.id.price_option3).performClick();
        assertEquals("7,99 € - " + string(R.string.price_description3), text(page, R.id.price_description));
    }

    @Test
    public void buyingPaidOnOnboardingSetsProAndLeavesThePage() {
        // flowResponse starts as USER_CANCELED, so Buy only pays once it is set to OK.
        BillingClient.flowResponse = BillingClient.BillingResponseCode.OK;
        MainActivity activity = start();
        click(activity, R.id.btn_buy);
        assertTrue(pro());
        assertNull(page(activity));
        assertEquals(LandingpageFragment.priceOption1SKU, BillingClient.owned.get(0).getSku());
        assertTrue(BillingClient.owned.get(0).isAcknowledged());
    }

    @Test
    public void buyingPaidInTheDialogSetsProAndDismissesIt() {
        // Continue on the first start ends onboarding, so the next start shows the dialog instead.
        click(start(), R.id.btn_continue);
        MainActivity activity = start();
        assertTrue(fragment(activity) instanceof DialogFragment);
        page(activity).findViewById(R.id.price_option2).performClick();
        BillingClient.flowResponse = BillingClient.BillingResponseCode.OK;
        click(activity, R.id.btn_buy);
        assertTrue(pro());
        assertNull(page(activity));
        assertEquals(LandingpageFragment.priceOption2SKU, BillingClient.owned.get(0).getSku());
        assertTrue(BillingClient.owned.get(0).isAcknowledged());
        // With pro set, a further start shows neither page nor dialog.
        assertNull(page(start()));
    }

    @Test
    public void continueLeavesOnboardingAndDismissesTheDialogWithoutPro() {
        MainActivity onboarding = start();
        click(onboarding, R.id.btn_continue);
        assertNull(page(onboarding));

        MainActivity later = start();
        assertTrue(fragment(later) instanceof DialogFragment);
        click(later, R.id.btn_continue);
        assertNull(page(later));
        assertFalse(pro());
    }

    @Test
    public void connectingSetsTheProFlagFromTheOwnedPurchases() {
        // The flag starts true, but start recomputes it from the owned purchases, which hold only
        // another product, so it turns false.
        prefs().edit().putBoolean(LandingpageFragment.PRO_VERSION, true).apply();
        BillingClient.owned.add(new Purchase("another_product", "token1"));
        start();
        assertFalse(pro());

        BillingClient.owned.add(new Purchase(LandingpageFragment.priceOption3SKU, "token2"));
        start();
        assertTrue(pro());
        assertNull(page(start()));
    }

    // What Buy does when the flow does not end paid, or cannot start.

    @Test
    public void canceledFlowOffersToGetProAgain() {
        // flowResponse is left at USER_CANCELED here.
        MainActivity activity = start();
        click(activity, R.id.btn_buy);
        assertEquals(string(R.string.user_canceled), text(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));
        TextView action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(string(R.string.get_pro), action.getText().toString());

        // The snackbar action runs the flow again, and this time it pays.
        BillingClient.flowResponse = BillingClient.BillingResponseCode.OK;
        action.performClick();
        assertTrue(pro());
    }

    @Test
    public void failedFlowOffersToTryAgain() {
        BillingClient.flowResponse = BillingClient.BillingResponseCode.ERROR;
        MainActivity activity = start();
        click(activity, R.id.btn_buy);
        assertEquals(string(R.string.try_again), text(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action));
        assertFalse(pro());
    }

    @Test
    public void buyOnAnOptionTheCatalogueDoesNotListDoesNothing() {
        // Option 2 is missing from the catalogue, so Buy on it starts no flow and shows no
        // snackbar.
        BillingClient.catalogue.remove(LandingpageFragment.priceOption2SKU);
        BillingClient.flowResponse = BillingClient.BillingResponseCode.OK;
        MainActivity activity = start();
        page(activity).findViewById(R.id.price_option2).performClick();
        click(activity, R.id.btn_buy);
        assertTrue(BillingClient.owned.isEmpty());
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text));
        assertTrue(page(activity).isShown());
    }

    /**
     * Each call is a new activity that shares the prefs and the stub store with earlier ones, as a
     * fresh app start would.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment fragment(MainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // This assumes at most one fragment and gives null when there is none.
        return fragments.isEmpty() ? null : fragments.get(0);
    }

    private static View page(MainActivity activity) {
        Fragment fragment = fragment(activity);
        return fragment == null ? null : fragment.getView();
    }

    private static void click(MainActivity activity, int id) {
        page(activity).findViewById(id).performClick();
        // The fragment transactions are committed asynchronously, so the looper must run them
        // before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static SharedPreferences prefs() {
        // This must match the file name and mode that MainActivity reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
    }

    private static boolean pro() {
        return prefs().getBoolean(LandingpageFragment.PRO_VERSION, false);
    }
}
