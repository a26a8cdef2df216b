/*
 * Shows a frameless full-screen dialog that sells one of three in-app products through Play
 * Billing and reports the outcome to the hosting activity. onCreateView writes "first_time" false,
 * binds the three radio buttons, creates a BillingClient, syncs the pro flag from purchase history
 * and asks for SKU details. Each returned SKU fills sku_priceN and priceN and redraws the labels
 * through updatePriceDescription. The buy button calls buyOption, which launches the billing flow
 * for the checked option; the result arrives in onPurchasesUpdated, which stores PRO_VERSION,
 * closes through OnDialogClose, logs analytics and acknowledges the purchase.
 */
package de.evvatro.blankmessages.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.evvatro.blankmessages.R;

import java.util.ArrayList;
import java.util.List;

public class LandingpageDialog extends DialogFragment implements PurchasesUpdatedListener {
    /**
     * Key in "my_prefs" for owning any of the three SKUs; set true on a purchase and overwritten
     * from purchase history after each successful billing setup.
     */
    public static final String PRO_VERSION = "isOpulance";


    /**
     * Host activity cast in onCreateView; closeDialog(true) comes from a completed purchase,
     * closeDialog(false) from the continue button.
     */
    private OnDialogClose mOnDialogClose;

    private View rootView;
    private SharedPreferences sp;
    private FirebaseAnalytics mFirebaseAnalytics;

    RadioButton option1, option2, option3;
    private TextView price_description;
    private RadioGroup price_selection;

    /**
     * Taken from getContext() in onCreateView; while it is null, updatePriceDescription returns
     * early and no BillingClient is built.
     */
    Context context;
    private BillingClient billingClient;
    /**
     * Product IDs used both for the details query and the history check; they must be compile-time
     * constants because the SKU switch uses them as case labels.
     */
    private  final String priceOption1SKU = "price_option_1";
    private  final String priceOption2SKU = "price_option_2";
    private  final String priceOption3SKU = "price_option_3";

    /**
     * Null until querySkuDetailsAsync returns that SKU; buyOption launches nothing for an option
     * whose details are still null.
     */
    private SkuDetails sku_price1, sku_price2, sku_price3;
    /**
     * Label text shown on the radio buttons until the store's formatted price from getPrice
     * replaces it.
     */
    private String price1 = "1$";
    private String price2 = "2$";
    private String price3 = "3$";

    /**
     * Set by buyOption from the checked button; if no known option is checked it keeps its
     * previous value.
     */
    private SkuDetails selected_sku;


    /**
     * The onDialogClose listener for the parent activity.
     */
    public interface OnDialogClose {
        /**
         * purchased is true only when called from onPurchasesUpdated after a PURCHASED state.
         */
        void closeDialog(boolean purchased);
    }

    public interface OnButtonClickListener {
        void pageSwitch(int page);
    }

    public LandingpageDialog() {
        // Empty constructor needed
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Material light theme on API 21 and above, Holo light below; STYLE_NO_FRAME lets the
        // layout fill the themed window without a dialog frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_Light);
        }
        else {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
    }

    /**
     * The title goes into the arguments Bundle so it survives fragment recreation, which
     * constructor parameters would not.
     */
    public static LandingpageDialog newInstance(String title) {
        LandingpageDialog frag = new LandingpageDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Success needs both an OK code and a non-null list; each purchase is checked separately
        // and only PURCHASED is handled, so pending purchases change nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (final Purchase purchase : purchases) {
                int purchaseState = purchase.getPurchaseState();
                switch (purchaseState) {
                    case Purchase.PurchaseState.PURCHASED:
                        // apply() updates the in-memory preferences at once, so the host sees the
                        // flag as true when closeDialog runs right after.
                        sp.edit().putBoolean(PRO_VERSION, true).apply();
                        mOnDialogClose.closeDialog(true);
                        Bundle bundle_item = new Bundle();
                        //noinspection deprecation
                        bundle_item.putString(FirebaseAnalytics.Param.ITEM_ID, purchase.getSku());
                        bundle_item.putString(FirebaseAnalytics.Param.ITEM_NAME, "Not Onboarding purchase");
                        bundle_item.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle_item);
                        // Play Billing expects in-app purchases to be acknowledged; only
                        // unacknowledged ones are sent, so a purchase reported again is not
                        // acknowledged twice.
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            final AcknowledgePurchaseResponseListener ackPurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                }
                            };
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchaseResponseListener);
                        }
                        break;
                }
            }
        } else if (getActivity() != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancelled purchase shows a snackbar on the activity's content view whose get_pro
            // action reruns buyOption; getActivity() is checked first because the snackbar needs
            // that view.
            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.user_canceled, Snackbar.LENGTH_LONG).setAction(R.string.get_pro, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyOption();
                }
            }).show();
        } else if (getActivity() != null) {
            // Handle any other error codes.
            Snackbar.make(getActivity().findViewById(android.R.id.content), "", Snackbar.LENGTH_LONG).setAction(R.string.try_again, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retries with whichever option is checked when the action is tapped, not
                    // necessarily the one that failed.
                    buyOption();
                }
            }).show();
        }
    }

    private void buyOption() {
        // Maps the checked radio id to its details, e.g. price_option2 checked gives sku_price2.
        switch (price_selection.getCheckedRadioButtonId()) {
            case R.id.price_option1:
                selected_sku = sku_price1;
                break;
            case R.id.price_option2:
                selected_sku = sku_price2;
                break;
            case R.id.price_option3:
                selected_sku = sku_price3;
                break;
        }

        // Silently does nothing if details for that option have not arrived or the fragment is
        // detached.
        if (selected_sku != null && getActivity() != null) {
            BillingFlowParams billingFlowParams =
                    BillingFlowParams.newBuilder().setSkuDetails(selected_sku).build();
            billingClient.launchBillingFlow(getActivity(), billingFlowParams);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();

        if (context != null) {
        // Writes first_time=false to "my_prefs" each time the view is created.
        SharedPreferences sharedPref = context.getSharedPreferences(
                "my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("first_time", false);
        editor.apply();
        }

        if (context != null) {
            sp = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }

        try {
            // The host activity must implement OnDialogClose, or a ClassCastException naming the
            // activity is thrown.
            mOnDialogClose = (OnDialogClose) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(((Activity) context).getLocalClassName() + " must implement OnDialogClose");
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.onboarding3_landingpage, container, false);

        option1 = rootView.findViewById(R.id.price_option1);
        option2 = rootView.findViewById(R.id.price_option2);
        option3 = rootView.findViewById(R.id.price_option3);

        price_description = rootView.findViewById(R.id.price_description);

        price_selection = rootView.findViewById(R.id.radioGroup2);
        // The listener redraws the description on every selection change; the call after it fills
        // the labels with the current prices before any SKU details arrive.
        price_selection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updatePriceDescription();
            }
        });
        updatePriceDescription();

        Button btn_buy = rootView.findViewById(R.id.btn_buy);
        btn_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyOption();
            }
        });

        Button btn_continue = rootView.findViewById(R.id.btn_continue);
        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogClose.closeDialog(false);
            }
        });

        // Without a context the view is returned with billingClient left null.
        if (context == null) {
            return rootView;
        }
        // This fragment is the purchases listener, so launchBillingFlow results land in
        // onPurchasesUpdated; enablePendingPurchases is required by the billing library to build
        // the client.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
// The BillingClient is ready. You can query purchases here.

                    final Purchase.PurchasesResult pastPurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    // queryPurchases returns the owned in-app purchases synchronously inside the
                    // setup callback.
                    final List<Purchase> pastPurchasesList = pastPurchases.getPurchasesList();
                    // True if any owned purchase matches one of the three SKUs; e.g. a history
                    // holding only price_option_2 gives true, while an empty or null list gives
                    // false.
                    boolean isPremium = false;
                    if (pastPurchasesList != null ) {
                        for (Purchase purchase : pastPurchasesList) {
                            final String sku = purchase.getSku();
                            if (priceOption1SKU.equals(sku) || priceOption2SKU.equals(sku) || priceOption3SKU.equals(sku)) {
                                isPremium = true;
                            }
                        }
                    }
                    // Overwrites the stored flag, so a false result clears a flag set earlier.
                    sp.edit().putBoolean(PRO_VERSION, isPremium).apply();

                    // All three SKUs are requested in one asynchronous call.
                    List<String> skuList = new ArrayList<>();
                    skuList.add(priceOption1SKU);
                    skuList.add(priceOption2SKU);
                    skuList.add(priceOption3SKU);

                    SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();

                    skuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    String sku = skuDetails.getSku();
                                    String price = skuDetails.getPrice();
                                    // Each returned SKU fills its slot and redraws; a SKU missing
                                    // from the response keeps its default label and null details,
                                    // and unknown SKUs are ignored.
                                    switch (sku) {
                                        case priceOption1SKU:
                                            sku_price1 = skuDetails;
                                            price1 = price;
                                            updatePriceDescription();
                                            break;
                                        case priceOption2SKU:
                                            sku_price2 = skuDetails;
                                            price2 = price;
                                            updatePriceDescription();
                                            break;
                                        case priceOption3SKU:
                                            sku_price3 = skuDetails;
                                            price3 = price;
                                            updatePriceDescription();
                                            break;
                                    }

                                }
                            }
                        }
                    };

                    // The buy button may be pressed before this returns, in which case buyOption
                    // finds null details.
                    billingClient.querySkuDetailsAsync(skuDetailsParams.build(),
                            skuDetailsResponseListener);
                }
            }

            // Reconnects with this same listener, so a successful reconnect repeats the history
            // sync and the details query.
            @Override
            public void onBillingServiceDisconnected() {
// Restart the connection right away.
                billingClient.startConnection(this);
            }
        };

        // Setup is asynchronous; no billing data is ready when onCreateView returns.
        billingClient.startConnection(billingClientStateListener);



        return rootView;
    }

    /**
     * Writes the current price strings into the three buttons and shows "price - description" for
     * the checked one; e.g. option 2 checked with price2 "2$" gives "2$ - " followed by the
     * price_description2 text. With no known option checked the description is left unchanged.
     */
    private void updatePriceDescription() {
        if (context == null) {
            return;
        }
        option1.setText(price1);
        option2.setText(price2);
        option3.setText(price3);
        switch (price_selection.getCheckedRadioButtonId()) {
            case R.id.price_option1:
                price_description.setText(String.format("%s - %s", price1, context.getString(R.string.price_description1)));
                break;
            case R.id.price_option2:
                price_description.setText(String.format("%s - %s", price2, context.getString(R.string.price_description2)));
                break;
            case R.id.price_option3:
                price_description.setText(String.format("%s - %s", price3, context.getString(R.string.price_description3)));
                break;
        }
    }


}
